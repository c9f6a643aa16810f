/*
 * Shows one card shared inside a family profile: who provides it, who benefits, the masked card
 * number, a brand logo and the available, spent and monthly-limit amounts. newInstance packs the
 * initial card into arguments, and onCreate unpacks them so that onCreateView can bind the views
 * and fill them through updateUI. Later, onResume reloads the card from the family-profile
 * edit-mode slot and the saved-card store and refreshes the screen. The buttons open the advanced
 * or change-limit screens on the host activity, or delete the card remotely and then locally. The
 * host must implement OnRemoveSharedCard, and the button handlers also cast it to
 * NordaRex_ConfigManagerActivity.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import retrofit2.Response;

import rx.functions.Action1;

public class NordaRex_SharedCardDetailsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARCELABLE_CARD = "arg_parcelable_card";
    private static final String ARG_STRING_LASTDIGIT = "arg_string_last_digit";
    /**
     * Holds the most recent instance built by newInstance, shared across the whole process;
     * getInstance returns it, or null before the first newInstance call.
     */
    private static NordaRex_SharedCardDetailsFragment fragment;
    private static final String ARG_BYTE_BRANDID = "arg_byte_brandid";
    private NordaRex_CreditCardSharedDetails sharedCard;
    private byte brandId;
    private OnRemoveSharedCard mListener;
    private TextView inputEditText;
    private TextView tvProviderName;
    private TextView tvBenefictedName;
    private TextView tvCardLastDigits;
    private DatePickerDialog fromDatePickerDialog;
    private ImageView imgBrand;
    private TextView tvAvailableAmount;
    private TextView tvSpentAmount;
    private TextView tvMonthlyLimit;

    private RadioButton radioButtonSeg;
    private View view;
    /**
     * Placeholder pattern; onCreateView replaces it with a pt-BR currency formatter before
     * updateUI first runs.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    private String lastDigit;
    private String testeArg;
    private boolean isAddSharedCard;
    private String alertTitle;
    private String alertMessage;
    private NordaRex_LoadingAnimation load;

	public static NordaRex_SharedCardDetailsFragment getInstance() {
		return fragment;
	}

	/**
	 * Stores the values in the argument Bundle rather than in fields, so onCreate can read them
	 * back after the framework recreates the fragment.
	 */
	public static NordaRex_SharedCardDetailsFragment newInstance(NordaRex_CreditCardSharedDetails sharedCard, String lastDigit, byte brandId) {
		fragment = new NordaRex_SharedCardDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARCELABLE_CARD, sharedCard);
		args.putString(ARG_STRING_LASTDIGIT, lastDigit);
		args.putByte(ARG_BYTE_BRANDID, brandId);
		fragment.setArguments(args);
		return fragment;
	}

	public NordaRex_SharedCardDetailsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, sharedCard stays null and the isProvider check in onCreateView
		// throws.
		if (getArguments() != null) {
			sharedCard = getArguments().getParcelable(ARG_PARCELABLE_CARD);
			lastDigit = getArguments().getString(ARG_STRING_LASTDIGIT);
			brandId = getArguments().getByte(ARG_BYTE_BRANDID);
			testeArg = getArguments().getString("limitValue");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The edit-mode card replaces the one from the arguments, so changes saved on the
			// advanced or limit screens appear when the user returns here. lastDigit and brandId
			// are then taken from the locally saved card with the same id.
			sharedCard = NordaRex_FamilyProfilePersistance.getInstance().getSharedCardInEditMode();
			NordaRex_CreditCard persistedCard = NordaRex_CreditCardPersistence.getInstance().getSavedCreditCard(sharedCard.getCardId());
			lastDigit = persistedCard.getCreditCardNumber();
			brandId = persistedCard.getBrandId();
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Detalhes");
			((AppCompatActivity) getActivity()).getSupportActionBar().show();
			updateUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs outside the try so fonts are applied even when the reload fails; it uses the view
		// inflated in onCreateView.
		overrideFonts(getContext(), view);
	}

	/**
	 * Requires the views bound in onCreateView and a non-null sharedCard. It also sets alertTitle
	 * and alertMessage, which the delete dialog reads, so that dialog shows whatever this method
	 * last set.
	 */
	private void updateUI() {
		String phone = "";
		String beneficiary = "";
		try {
			// If the JSON lookup fails, beneficiary stays empty and phone stays "", which
			// formatStringAsPhoneNumber turns into null.
			beneficiary = NordaRexPayment.getPersistedUser().getString("fullName");
			NordaRexPayment.getPersistedUser().getString("email");
			phone = NordaRexPayment.getPersistedUser().getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        phone = formatStringAsPhoneNumber(phone);
        String beneficiaryForUI = beneficiary;
        String provider = "";
        // When the current user is the provider, the card's identifier names the other person, so
        // it fills the beneficiary field and the user's own name fills the provider field.
        // Otherwise the identifier is the provider, and it is named in the delete message.
        if(sharedCard.isProvider()){
            alertTitle = "Atenção";
            alertMessage = "Realmente deseja excluir?";
            beneficiaryForUI = sharedCard.getIdentifier();
            provider = beneficiary;
        } else {
			provider = sharedCard.getIdentifier();
            alertTitle = "Excluir cartão";
            alertMessage = "Você deseja mesmo excluir este cartão compartilhado por " + provider;
        }

		this.tvProviderName.setText(provider);
		this.tvBenefictedName.setText(beneficiaryForUI);
        this.tvCardLastDigits.setText("**** **** **** " + lastDigit);
		// Brand ids 1 to 9 each select one logo; any other id leaves the layout's default image in
		// place.
		if (brandId == (byte) 1) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
		}
		if (brandId == (byte) 2) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
		}
		if (brandId == (byte) 3) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
		}
		if (brandId == (byte) 4) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
		}
		if (brandId == (byte) 5) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
		}
		if (brandId == (byte) 6) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
		}
		if (brandId == (byte) 7) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
		}
		if (brandId == (byte) 8) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
		}
		if (brandId == (byte) 9) {
			imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
		}

        // Amounts are stored in cents. A balance of 12345 becomes 123.45 and is formatted by the
        // pt-BR currency formatter; the replace inserts a space after each "R$".
        String availableAmount = df.format(sharedCard.getBalance()/100.0).replace("R$","R$ ");
        this.tvAvailableAmount.setText(availableAmount);

        // Spent equals the monthly limit minus the remaining balance. For example, 50000 and 12345
        // give 37655 cents, shown as 376.55. With no last recurring date, the spent figure is
        // formatted as 0 instead, without the extra space.
        String spentAmount = df.format((sharedCard.getRecurringBalance() - sharedCard.getBalance())/100.0).replace("R$","R$ ");
        if(sharedCard.getLastRecurringDate() == null || sharedCard.getLastRecurringDate().isEmpty()){
            spentAmount = df.format(0);
        }
        this.tvSpentAmount.setText(spentAmount);

        String monthlyLimit = df.format(sharedCard.getRecurringBalance()/100.0).replace("R$","R$ ");
        this.tvMonthlyLimit.setText(monthlyLimit);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.view = inflater.inflate(R.layout.nordarex_fragment_shared_card_details, container, false);
		NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		formatter.setCurrency(Currency.getInstance(new Locale("pt", "BR")));
		df = (DecimalFormat) formatter;

		this.tvProviderName = view.findViewById(R.id.text_sharedetails_providername);
		this.tvBenefictedName = view.findViewById(R.id.text_sharedetails_benefitedname);
        this.tvCardLastDigits = view.findViewById(R.id.text_sharedetails_sharedcard);
        this.imgBrand = view.findViewById(R.id.img_card);
        this.tvAvailableAmount = view.findViewById(R.id.text_sharedetails_available);
        this.tvSpentAmount = view.findViewById(R.id.text_sharedetails_spent);
        this.tvMonthlyLimit = view.findViewById(R.id.text_sharedetails_monthlylimit);
		updateUI();

        isAddSharedCard =  false;

        // Only the provider side gets the advanced-options button; a beneficiary sees it hidden.
        if(!sharedCard.isProvider()){
            view.findViewById(R.id.layout_button_advanced_options).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.layout_button_advanced_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the card as the edit-mode card so the advanced screen, and this
                    // fragment's onResume on return, work on the same object.
                    NordaRex_FamilyProfilePersistance.getInstance().setSharedCardInEditMode(sharedCard);
                    ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsAdvancedFragment(isAddSharedCard, sharedCard, lastDigit, brandId);
                }
            });
        }
            view.findViewById(R.id.button_sharedetails_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(alertTitle)
                            .setMessage(alertMessage)
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // The loading animation is attached to the window's decor view
                                    // so it covers the whole activity while the delete request
                                    // runs.
                                    load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) ((getActivity()).getWindow().getDecorView()));
                                    load.start();
                                    NordaRex_FamilyProfileManager.getSharedInstance().deleteSharedCard(sharedCard.getCustomerId(), sharedCard.getCardId(), new Action1<Response<Void>>() {
                                                @Override
                                                public void call(Response<Void> response) {
                                                    // After the server confirms, the first local entry
                                                    // matching both card id and identifier (ignoring
                                                    // case) is removed. The loop stops there, so at most
                                                    // one entry is removed.
                                                    List<NordaRex_CreditCardSharedDetails> sharedCards = NordaRex_FamilyProfilePersistance.getInstance().getSharedCards();
                                                    for (NordaRex_CreditCardSharedDetails card : sharedCards) {
                                                        if(card.getCardId().equalsIgnoreCase(sharedCard.getCardId()) && card.getIdentifier().equalsIgnoreCase(sharedCard.getIdentifier())) {
                                                            NordaRex_FamilyProfilePersistance.getInstance().removeSharedCard(card);
                                                            break;
                                                        }
                                                    }
                                                    // The animation is stopped before the attachment
                                                    // check so it never stays on screen. Once detached,
                                                    // there is no activity to pop and mListener has been
                                                    // cleared by onDetach.
                                                    load.stop();
                                                    if (getActivity() == null) return;
                                                    Toast.makeText(getContext(), "Cartão removido com sucesso.", Toast.LENGTH_SHORT).show();
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                    mListener.onSharedCardRemoved();
                                                }
                                            },
                                            new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    // On failure the confirmation dialog is closed, and
                                                    // the card stays both on the server and in the local
                                                    // list, so the user can retry.
                                                    dialog.dismiss();
                                                    load.stop();
                                                    if (getActivity() == null) return;
                                                    Toast.makeText(getContext(), "Não foi possível remover o cartão, verifique sua conexão e tente novamente.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                    );
                                }
                            })
                            .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                }
            });

            // Only the ids are passed; the limit screen works from the customer and card ids
            // rather than from this card object.
            view.findViewById(R.id.button_sharedetails_changelimit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NordaRex_ConfigManagerActivity) getActivity()).showChangeMonthlyLimitFragment(sharedCard.getCustomerId(), sharedCard.getCardId());
                }
            });
		return view;
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnRemoveSharedCard fails immediately, so
        // mListener is non-null while the fragment is attached.
        if (context instanceof OnRemoveSharedCard) {
            mListener = (OnRemoveSharedCard) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity; it is called once a delete succeeds and the back stack has
     * been popped.
     */
    public interface OnRemoveSharedCard {
        void onSharedCardRemoved();
    }

	/**
	 * Splits a digit string by its length alone; lengths other than 7, 10, 11 and 13 return null,
	 * and a null input throws when its length is read. Example for 13: "5511987654321" gives "+55
	 * (11) 8765-4321".
	 */
	public static String formatStringAsPhoneNumber(String string) {
		String phoneNumber = null;
		switch (string.length()) {

			case 7: {
				// 0000000
				// 000-0000
				phoneNumber = String.format("%s-%s",
						string.substring(0, 3),
						string.substring(3, 7));
				break;
			}
			case 10: {
				// 0000000000
				// (000) 000-0000
				phoneNumber = String.format("(%s) %s-%s",
						string.substring(0, 3),
						string.substring(3, 6),
						string.substring(6, 10));
				break;
			}
			case 11: {
				// 00000000000
				// 0 (000) 000-0000
				phoneNumber = String.format("%s (%s) %s-%s",
						string.substring(0, 1),
						string.substring(1, 4),
						string.substring(4, 7),
						string.substring(7, 11));
				break;
			}
			case 13: {
				// 5500000000000
				// +55 (00) 0000-0000, the fifth digit is left out
				phoneNumber = String.format("+%s (%s) %s-%s",
						string.substring(0, 2),
						string.substring(2, 4),
						string.substring(5, 9),
						string.substring(9, 13));
				break;
			}
			default: {
				return null;
			}
		}
		return phoneNumber;
	}

	/**
	 * Walks the view tree depth-first and gives every TextView, including subclasses such as
	 * buttons, the bundled font. Each call has its own try, so an error on one view is printed and
	 * its siblings are still processed.
	 */
	private void overrideFonts(final Context context, final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView ) {
				((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
