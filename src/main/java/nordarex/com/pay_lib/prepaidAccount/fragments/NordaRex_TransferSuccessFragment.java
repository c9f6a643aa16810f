package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_PrepaidAccountActivity;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_TransferActivity;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shows the result of a finished transfer, namely the recipient name, amount and transfer id, and
 * offers two ways on: back to the start of the transfer flow, or on to the statement. Arguments
 * from newInstance are read in onCreate and rendered in onCreateView. onViewCreated then notifies
 * the host through OnFinishedTransfer, which onAttach requires the host to implement.
 */
public class NordaRex_TransferSuccessFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_NAME = "name";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_TRANSFERID = "transferId";
    /**
     * Brazilian-real currency formatter applied to the amount taken from the arguments.
     */
    NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    private String name;
    /**
     * Amount in cents as a decimal string, e.g. "12345".
     */
    private String amount;
    private String transferId;

    private OnFinishedTransfer mListener;

    public NordaRex_TransferSuccessFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param name Name User.
     * @param amount User amount.
     * @return A new instance of fragment NordaRex_TransferSuccessFragment.
     */
    public static NordaRex_TransferSuccessFragment newInstance(String name, String amount,
                                                               String transferId) {
        NordaRex_TransferSuccessFragment fragment = new NordaRex_TransferSuccessFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_AMOUNT, amount);
        args.putString(ARG_TRANSFERID, transferId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave the fields null, and a null amount makes parseDouble in
        // onCreateView throw.
        if (getArguments() != null) {
            name = getArguments().getString(ARG_NAME);
            amount = getArguments().getString(ARG_AMOUNT);
            transferId = getArguments().getString(ARG_TRANSFERID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_four_all__transfer_success,
                container, false);

        TextView tvName = (TextView) view.findViewById(R.id.answer1);
        tvName.setText(name);
        // The cents are divided by 100, so "12345" becomes 123.45. If the formatter yields
        // R$123,45, the replace inserts a space after the symbol, giving "R$ 123,45".
        double amountD = Double.parseDouble(amount) / 100;
        String amountStr = currency.format(amountD).replace("R$", "R$ ");
        TextView tvAmount = (TextView) view.findViewById(R.id.answer2);
        tvAmount.setText(amountStr);
        TextView tvTransferId = (TextView) view.findViewById(R.id.answer3);
        tvTransferId.setText(transferId);

        view.findViewById(R.id.button_new_tranfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 1 is POP_BACK_STACK_INCLUSIVE: entries above the one named "transfer" are
                // popped, and that entry too.
                getFragmentManager().popBackStack("transfer", 1);
            }
        });
        view.findViewById(R.id.button_check_extract).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_TransferActivity activity = (NordaRex_TransferActivity) getActivity();
                // When another source opened the transfer, the prepaid account screen is started
                // before this activity finishes. Otherwise finishing returns to whatever started
                // it.
                boolean isOpenByExternalApp = activity.isOpenByAnotherSource();
                if(isOpenByExternalApp){
                    Intent intent = new Intent(getActivity(), NordaRex_PrepaidAccountActivity.class);
                    startActivity(intent);
                }
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getActivity(), view);
        // Runs on every view creation, so the host is notified again if the view is rebuilt;
        // mListener was set earlier in onAttach.
        mListener.onFinishTransfer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home acts as back, and the item still goes to super, whose result is returned.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFinishedTransfer fails at attach time rather than later
        // in onViewCreated.
        if (context instanceof OnFinishedTransfer) {
            mListener = (OnFinishedTransfer) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFinishedTransfer");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Any view this fragment is set as click listener on behaves like the back key.
        getActivity().onBackPressed();
    }

    public interface OnFinishedTransfer {
        void onFinishTransfer();
    }
}
