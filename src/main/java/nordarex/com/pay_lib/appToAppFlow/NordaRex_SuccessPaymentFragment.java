/*
 * Receipt screen shown after a payment or a cancellation. newInstance packs the payment details
 * into the arguments Bundle and onCreate copies them into fields. onCreateView inflates the layout
 * and loads the merchant logo, and onViewCreated fills the texts; onStart then plays the success
 * animation once per instance. Amounts and discount arrive as integer cents and are shown divided
 * by 100. The host must implement OnFragmentInteractionListener, which the close button notifies.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Date;
import java.util.Locale;

public class NordaRex_SuccessPaymentFragment extends Fragment {
    private static final String ARG_URL_LOGO = "url_logo";
    private static final String ARG_CURRENT_INSTALLMENT = "current_installment";
    private static final String ARG_PAYMENT_DATE = "payment_date";
    private static final String ARG_AMOUNT = "amount_paid";
    private static final String ARG_MERCHANT_NAME = "merchant_name";
    private static final String ARG_INSTALLMENT = "installment";
    private static final String ARG_ISCANCEL = "is_cancel";
    private static final String ARG_DISCOUNT = "discount";
    private static final String ARG_CODE = "code";
    /**
     * Assigned in onCreateView, which runs before onStart, so setAnimation finds it set.
     */
    ImageView animationSucess;
    /**
     * Kept only in this instance and not saved to the Bundle. Returning to onStart does not replay
     * the animation, but a recreated fragment plays it again.
     */
    private boolean hasShowAnimation = false;
    private NordaRex_Installment currentInstallment;
    private String url_logo;
    private String merchantName;
    private Date payDate;
    private int amount;
    private int installment;
    private int discount;
    private boolean iscancel;
    private String code;
    private OnFragmentInteractionListener mListener;

    public NordaRex_SuccessPaymentFragment() {
        // Required empty public constructor
    }

    private void setAnimation() {
        // The drawable must be an animation-list, since the background is cast to
        // AnimationDrawable below. setBackgroundTintList needs API level 21.
        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.animation_nordarex_success_xml);
        animationSucess.setBackground(d);
        animationSucess.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.nordaRexPrimaryColor));
        AnimationDrawable a = (AnimationDrawable) animationSucess.getBackground();
        a.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!hasShowAnimation) {
            setAnimation();
            hasShowAnimation = true;
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NordaRex_SuccessPaymentFragment.
     */
    public static NordaRex_SuccessPaymentFragment newInstance(NordaRex_Installment currentInstallment, String merchantName, Date payDate, int amount, int installment, boolean iscancel, int discount, String code, String logo) {
        // Date and installment travel as Serializable values that onCreate casts back. Keeping
        // everything in the arguments Bundle lets a fragment recreated through the empty
        // constructor get the same values.
        NordaRex_SuccessPaymentFragment fragment = new NordaRex_SuccessPaymentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_INSTALLMENT, currentInstallment);
        args.putString(ARG_MERCHANT_NAME, merchantName);
        args.putSerializable(ARG_PAYMENT_DATE, payDate);
        args.putInt(ARG_AMOUNT, amount);
        args.putInt(ARG_INSTALLMENT, installment);
        args.putBoolean(ARG_ISCANCEL, iscancel);
        args.putInt(ARG_DISCOUNT, discount);
        args.putString(ARG_CODE, code);
        args.putString(ARG_URL_LOGO, logo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default: zero amounts, false iscancel, and null
        // strings and date.
        if (getArguments() != null) {
            this.currentInstallment = (NordaRex_Installment) getArguments().getSerializable(ARG_CURRENT_INSTALLMENT);
            this.merchantName = getArguments().getString(ARG_MERCHANT_NAME);
            this.payDate = (Date) getArguments().getSerializable(ARG_PAYMENT_DATE);
            this.amount = getArguments().getInt(ARG_AMOUNT);
            this.installment = getArguments().getInt(ARG_INSTALLMENT);
            this.iscancel = getArguments().getBoolean(ARG_ISCANCEL);
            this.discount = getArguments().getInt(ARG_DISCOUNT);
            this.code = getArguments().getString(ARG_CODE);
            this.url_logo = getArguments().getString(ARG_URL_LOGO);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NordaRex_SystemUtils.freeMemory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.nordarex_fragment_success_payment_new, container, false);

        animationSucess = (ImageView) rootView.findViewById(R.id.iv_sucess);

        // The title is set only when hosted by NordaRex_PaymentActivity.
        if (((AppCompatActivity) getActivity()) instanceof NordaRex_PaymentActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Comprovante");
        }

        ImageView img_logo = (ImageView) rootView.findViewById(R.id.img_logo);

        // The logo view becomes visible only when a URL was given; otherwise it keeps the
        // visibility set in the layout. Picasso shows nordarex_ic_loading until the image arrives.
        // resize takes pixels, so the logo is 70 by 70 pixels at any density.
        if (url_logo != null) {
            Picasso.with(getContext()).load(url_logo)
                    .placeholder(R.drawable.nordarex_ic_loading)
                    .resize(70, 70)
                    .into(img_logo);

            img_logo.setVisibility(View.VISIBLE);

        }
        return rootView;
    }

    public static float pxFromDp(final Context context, final float dp) {
        // Example: at density 2.0, 70 dp gives 140 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A cancellation reuses the receipt layout and only swaps the headline text.
        if (iscancel) {
            TextView cancelTextView = (TextView) view.findViewById(R.id.text_view_success);
            cancelTextView.setText("Transação cancelada com sucesso.");
        }

        // The button forwards to closeFragment, which notifies the host listener.
        view.findViewById(R.id.button_success_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(v);
            }
        });

        // Locals and views below shadow the fields code, merchantName and installment, which is
        // why this. is used to reach the fields.
        String code = this.code;
        TextView payDetailsMerchantNameV1 = (TextView) view.findViewById(R.id.textview_paydetails_merchantName);
        payDetailsMerchantNameV1.setText(merchantName);
        // Example: amount 12345 cents gives "123.45", or "123,45" in a locale with a decimal
        // comma, before paydetails_value wraps it.
        String amountStr = getResources().getString(R.string.paydetails_value, String.format(Locale.getDefault(), "%.2f", amount / 100.0));
        String subtotalStr;
        // With a promo code the total is amount minus discount, so 10000 - 1500 gives 85.00.
        // Without a code the subtotal and promo rows are hidden and the total equals the amount.
        if (code != null) {
            subtotalStr = getResources().getString(R.string.paydetails_value, String.format(Locale.getDefault(), "%.2f", (amount - discount) / 100.0));
        } else {
            view.findViewById(R.id.ll_subtotal).setVisibility(View.GONE);
            view.findViewById(R.id.ll_promocode_detail).setVisibility(View.GONE);

            subtotalStr = getResources().getString(R.string.paydetails_value, String.format(Locale.getDefault(), "%.2f", (double) amount / 100));
        }

        String dateStr = getDate(payDate);
        TextView merchantName = (TextView) view.findViewById(R.id.tv_paydetails_merchantName);
        merchantName.setText(this.merchantName);

        //inserir dados do pagamento nos textsview.
        TextView date = (TextView) view.findViewById(R.id.tv_paydetails_date);
        date.setText(dateStr);

        TextView textViewAmount = (TextView) view.findViewById(R.id.textview_payDetails_amount);
        textViewAmount.setText(amountStr);

        TextView textViewAmountMainCategory = (TextView) view.findViewById(R.id.labelCouponValue);
        // The discount is shown as a bare number, without the paydetails_value wrapper.
        textViewAmountMainCategory.setText(String.format(Locale.getDefault(), "%.2f", (double) discount / 100));

        TextView textViewAmountTotal = (TextView) view.findViewById(R.id.textview_payDetails_amount_total);
        textViewAmountTotal.setText(subtotalStr);

        // Installments are shown only above one. The branch depends on whether an installment
        // object was passed, and both branches raise ll_total_value to 70 dp.
        if (installment > 1) {
            if (currentInstallment != null) {
                // Reads the displayed total back as a number after turning commas into dots, so
                // this relies on subtotalStr holding only the number. Example: "85,00" over 3
                // installments gives 28.333..., shown as 28.33.
                double totalValue = Double.valueOf(subtotalStr.replaceAll(",", "."));

                totalValue = totalValue / installment;
                LinearLayout totalValueLayout = (LinearLayout) view.findViewById(R.id.ll_total_value);

                ViewGroup.LayoutParams layoutParams = totalValueLayout.getLayoutParams();
                layoutParams.height = Math.round(pxFromDp(getActivity(), 70.0f));
                totalValueLayout.setLayoutParams(layoutParams);


                TextView installmentsNumber = (TextView) view.findViewById(R.id.textview_payDetails_installments_number);
                TextView installmentsValue = (TextView) view.findViewById(R.id.textview_payDetails_installments_value);

                LinearLayout ll_installments = (LinearLayout) view.findViewById(R.id.ll_installt_detail);
                ll_installments.setVisibility(View.VISIBLE);
                String installmentsValueStr = String.format(Locale.getDefault(), "%dx de R$ ", installment);
                String installmentsTotalValueStr = String.format(Locale.getDefault(), "%.2f", totalValue);

                installmentsNumber.setText(installmentsValueStr);
                installmentsValue.setText(installmentsTotalValueStr);
            } else {
                LinearLayout totalValueLayout = (LinearLayout) view.findViewById(R.id.ll_total_value);

                ViewGroup.LayoutParams layoutParams = totalValueLayout.getLayoutParams();
                layoutParams.height = Math.round(pxFromDp(getActivity(), 70.0f));
                totalValueLayout.setLayoutParams(layoutParams);

                TextView installment = (TextView) view.findViewById(R.id.textview_paymentActivity_instalmentValue);
                installment.setVisibility(View.VISIBLE);
                // Without an installment object only the count is shown, formatted into the
                // installment_value resource.
                installment.setText(String.format(getResources().getString(R.string.installment_value), String.valueOf(this.installment)));
            }
        }

        TextView dateV1 = (TextView) view.findViewById(R.id.textview_paydetails_date);
        dateV1.setText(NordaRex_DateUtils.getDateSimpleFormated(payDate));

        TextView dateTimeV1 = (TextView) view.findViewById(R.id.textview_paydetails_dateTime);
        dateTimeV1.setText(NordaRex_DateUtils.getDateTimeFormated(payDate));

        TextView payValueV1 = (TextView) view.findViewById(R.id.textview_paydetails_payValue);
        payValueV1.setText(amountStr);

        String textOnScreenInstallmentSituationValue = getResources().getString(R.string.installment_value);
        // When installment is 1 or less, the XValue view keeps the text from the layout.
        if (installment > 1) {
            TextView instalmentSituationV1 = (TextView) view.findViewById(R.id.textview_paydetails_XValue);
            instalmentSituationV1.setText(String.format(textOnScreenInstallmentSituationValue, String.valueOf(installment)));
        }
    }

    private String getDate(Date payDate) {

        // The quoted 'de' is literal text. MMMM gives the full month name in the device locale,
        // between the two-digit day and the four-digit year.
        return String.valueOf(DateFormat.format("dd 'de' MMMM 'de' yyyy", payDate));
    }

    public void closeFragment(View v) {
        // The listener is null between onDetach and the next onAttach, so a late click does
        // nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the host.
        mListener = null;
    }

    /**
     * Implemented by the host and called when the close button is pressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }
}
