/*
 * Lets the user name a family member by phone and choose a card to share with them, then moves the
 * host to the monthly limit step. A number comes either from the typed, masked input or from the
 * system contact picker, which needs the contacts permission. Both paths go through
 * managePhoneNumber, which normalizes the number to a 55 prefixed form and writes it back into the
 * input. The card button validates the typed number, opens the card list activity and, in the
 * callback, loads the card details. It checks sharing ownership, seeds the shared card persistence
 * singleton with default rules and hands everything to NordaRex_ConfigManagerActivity.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dalraro.masks.InputMask;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardListManager;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * A simple {@link Fragment} subclass.
 */
public class NordaRex_AddParentChooseContactFragment extends Fragment  {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CONTACTS_PERMISSION = 3;

    /**
     * Loading overlay shown on the window decor view while card details are fetched; created anew
     * for each card callback.
     */
    private NordaRex_LoadingAnimation load;

    private View view;

    /**
     * Set true just before moving on to the monthly limit step, and reset each time the view is
     * created.
     */
    private boolean isFragmentAdvanced;
    private boolean isCreditCardSelected = false;

    /**
     * Request code for the contact picker activity, checked in onActivityResult.
     */
    private final int REQUEST_GET_CONTACT = 1;
    /**
     * Values collected for the next step; the contact name is only assigned when a contact is
     * picked from the phone's contacts.
     */
    private String selectedPhoneNumber, selectedContactName;
    private String selectedCardNumber, selectedCardId;
    private EditText phoneInput;
    /**
     * Card brand read from the card details response with getAsByte.
     */
    private byte brandId;

    public NordaRex_AddParentChooseContactFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle, so getArguments never returns null for this instance.
     */
    public static NordaRex_AddParentChooseContactFragment newInstance() {
        NordaRex_AddParentChooseContactFragment fragment = new NordaRex_AddParentChooseContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.nordarex_fragment_add_parent_choose_contact, container, false);

        phoneInput = (EditText) view.findViewById(R.id.edittext_addparent_insertphone_phone);
        // The mask shapes input as two area code digits plus nine digits, for example "(51)
        // 98765-4321". managePhoneNumber strips those mask characters again.
        phoneInput.addTextChangedListener(new InputMask(phoneInput, "(##) #####-####"));

        view.findViewById(R.id.button_addparent_selectcontact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS);

                // Without the permission the picker is not opened here; onRequestPermissionsResult
                // opens it once the user grants access.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_CONTACTS_PERMISSION);
                } else {
                    openContacts();
                }
            }
        });

        view.findViewById(R.id.button_addparent_selectcc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means validation failed and a toast was already shown, so the card
                // picker is not opened.
                String phoneNumber = managePhoneNumber(phoneInput.getText().toString());

                if (null != phoneNumber) {
                    callCardPicker(phoneNumber);
                }
            }
        });

        // Flags are reset whenever the view is rebuilt, for example on returning from the back
        // stack.
        isCreditCardSelected = false;
        isFragmentAdvanced = false;

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CONTACTS_PERMISSION:
                // An empty result array, as happens when the request is interrupted, is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openContacts();
                else
                    Toast.makeText(getContext(), "Sem permissão para acessar os contatos", Toast.LENGTH_SHORT).show();
        }
    }

    private void openContacts() {
        // Picks from phone data rows, so the returned URI points at one phone entry whose number
        // and display name can be read directly.
        Intent pickContact = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContact, REQUEST_GET_CONTACT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host may not be an AppCompatActivity or may have no action bar; either failure is
        // logged and the rest of onResume still runs.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Membro");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NordaRex_SystemUtils.hideKeyboard(getActivity());
        FragmentManager fm = getActivity().getSupportFragmentManager();
        String fragmentTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

        // Fonts are reapplied on each resume, covering text views in the stored root view.
        overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check whether the result is ok
        if (requestCode == REQUEST_GET_CONTACT && resultCode == Activity.RESULT_OK) {
            Cursor c = null;
            try {
                Uri contactUriResult = data.getData();

                // Query the content uri
                c = getActivity().getContentResolver().query(contactUriResult, null, null, null, null);
                // Only the first row of the picked entry is read.
                c.moveToFirst();

                // column index of the phone number
                int phoneNumberIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                // column index of the contact name
                int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                String phoneNumber = c.getString(phoneNumberIndex);
                selectedContactName = c.getString(nameIndex);

                // The returned value is discarded here; the call is made for its side effect of
                // writing the normalized, formatted number into the phone input. An invalid number
                // only shows a toast.
                managePhoneNumber(phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed in finally so it is released even when reading a column
                // throws.
                if (c != null) c.close();
            }

        }
    }

    /**
     * Opens the card list activity in pick mode with filters taken from the arguments. The
     * callback is stored on the library singleton before the activity starts, and the chosen card
     * identifier is delivered through it.
     */
    public static void pickCreditCard(Context appContext, boolean showProvidedCards, boolean showOnlyCreditCardType,
                                      String notShowPat, NordaRex_PickCardCallback cardCallback) {
        Intent intent = new Intent(appContext, NordaRex_CreditCardListManager.class);
        intent.putExtra("pickCard_extra", true);
        intent.putExtra("show_default_card", false);
        intent.putExtra("must_show_provided_cards_from_third_party", showProvidedCards);
        intent.putExtra("show_only_credit_card_type", showOnlyCreditCardType);
        intent.putExtra("extra_not_show_pat", notShowPat);

        // Seta recebedor do callback
        NordaRex_Lib4all.getInstance().setCallback(cardCallback);

        appContext.startActivity(intent);
    }

    /**
     * Chooses only credit-type cards, hides third-party provided cards and passes the
     * "not_show_pat" filter value, then continues the flow in the callback once a card is picked.
     */
    private void callCardPicker(String phoneNumber) {
        pickCreditCard(getContext(), false, true, "not_show_pat",
                new NordaRex_PickCardCallback() {

                    @Override
                    public void callBack(final String cardIdentifier) {
                        // The overlay is attached to the activity's decor view so it covers the
                        // whole window during the request.
                        load = new NordaRex_LoadingAnimation(getContext(),
                                (ViewGroup) getActivity().getWindow().getDecorView());
                        load.start();

                        final NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();

                        // Success and failure arrive through the two Action1 callbacks; both stop
                        // the loading overlay.
                        NordaRex_CreditCardManager.getSharedInstance().getCardDetails(cardIdentifier, new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject cardResponse) {
                                try {
                                    load.stop();

                                    // For a shared card only the first sharedDetails entry is
                                    // inspected. An unshared card skips this block and goes
                                    // forward with an empty sharedDetails object.
                                    if (cardResponse.get("shared").getAsBoolean()) {
                                        JsonObject infoObj = cardResponse.getAsJsonArray("sharedDetails").get(0).getAsJsonObject();
                                        // Only the provider of a shared card may share it on;
                                        // otherwise the flow stops with a toast before any
                                        // selection is stored.
                                        if (infoObj.get("provider").getAsBoolean()) {

                                            sharedDetails.setProvider(infoObj.get("provider").getAsBoolean());
                                            sharedDetails.setCardId(cardResponse.get("cardId").getAsString());
                                            sharedDetails.setCustomerId(infoObj.get("customerId").getAsString());
                                            sharedDetails.setIdentifier(infoObj.get("identifier").getAsString());
                                            sharedDetails.setIntervalType(infoObj.get("intervalType").getAsInt());
                                            sharedDetails.setIntervalValue(infoObj.get("intervalValue").getAsInt());

                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIdentifier(sharedDetails.getIdentifier());
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setCustomerId(sharedDetails.getCustomerId());

                                            // Defaults for the new member: every day of the week,
                                            // values 0 through 6.
                                            ArrayList<Integer> weekdays = new ArrayList<>();
                                            weekdays.add(0);
                                            weekdays.add(1);
                                            weekdays.add(2);
                                            weekdays.add(3);
                                            weekdays.add(4);
                                            weekdays.add(5);
                                            weekdays.add(6);
                                            sharedDetails.setWeekDays(weekdays);

                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(weekdays);

                                            ArrayList<Schedules> schedules = new ArrayList<>();
                                            // A single window covering the whole day, from
                                            // 00:00:00 to 23:59:59.
                                            Schedules schedule = new Schedules("00:00:00", "23:59:59");
                                            schedules.add(schedule);
                                            sharedDetails.setSchedules(schedules);
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(schedules);

                                            // Both limits start at zero and the expiration date at
                                            // an empty string. The interval type and value are
                                            // carried over from the existing share.
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(0);
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(0);
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate("");
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalType(sharedDetails.getIntervalType());
                                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalValue(sharedDetails.getIntervalValue());
                                        } else {
                                            Toast.makeText(getContext(), "Não é possível compartilhar um cartão que não é seu", Toast.LENGTH_SHORT).show();
                                            isCreditCardSelected = false;
                                            return;
                                        }
                                    }

                                    // These fields are only filled once the card passes the
                                    // ownership check, so a rejected card leaves the previous
                                    // selection untouched.
                                    selectedPhoneNumber = phoneNumber;
                                    selectedCardId = cardIdentifier;
                                    selectedCardNumber = cardResponse.get("lastDigits").getAsString();
                                    brandId = cardResponse.get("brandId").getAsByte();

                                    // Any exception while reading the response, such as a missing
                                    // key, is logged and the overlay stopped without navigating.
                                    isFragmentAdvanced = true;
                                    callChooseMonthlyLimit(sharedDetails, brandId, selectedPhoneNumber,
                                            selectedContactName, selectedCardId, selectedCardNumber);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    load.stop();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                load.stop();
                            }
                        });
                    }
                });
    }

    /**
     * The host must be NordaRex_ConfigManagerActivity, or the cast throws ClassCastException.
     */
    private void callChooseMonthlyLimit(NordaRex_CreditCardSharedDetails sharedDetails, byte brandId,
                                        String selectedPhoneNumber, String selectedContactName,
                                        String selectedCardId, String selectedCardNumber) {
        ((NordaRex_ConfigManagerActivity) getActivity()).showChooseMonthlyLimitFragment(sharedDetails, brandId,
                selectedPhoneNumber, selectedContactName, selectedCardId, selectedCardNumber);
    }

    /**
     * Normalizes a typed or picked phone number to digits with country code 55. For a 13-digit
     * result it also rewrites the input as "(AA) NNNNN-NNNN". It returns null after showing a
     * toast when the number is shorter than 8 characters, starts with 0800, has an unsupported
     * length or the user's area code cannot be read.
     */
    private String managePhoneNumber(String phoneNumber) {
        phoneNumber = phoneNumber.replace("-", "");
        phoneNumber = phoneNumber.replace(" ", "");
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace(")", "");

        // Checked after the mask characters are removed, which also guarantees the four-character
        // substring below exists.
        if (phoneNumber.length() < 8) {
            Toast.makeText(getContext(), "Telefone em formato inválido", Toast.LENGTH_SHORT).show();
            return null;
        }

        if (phoneNumber.substring(0, 4).equals("0800")) {
            Toast.makeText(getContext(), "Telefone em formato inválido", Toast.LENGTH_SHORT).show();
            return null;
        }

        // A single leading zero is dropped, for example "051987654321" becomes "51987654321",
        // which then takes the 11-digit branch.
        if (phoneNumber.charAt(0) == '0')
            phoneNumber = phoneNumber.substring(1);

        try {
            JSONObject customer = NordaRexPayment.getPersistedUser();
            // The persisted user's phone is read as country code then area code, so characters 2
            // and 3 give the default area code, for example "5551..." gives "51".
            String ddd = customer.getString("phone").substring(2, 4);

            if (phoneNumber.contains("+55")) {
                phoneNumber = phoneNumber.replace("+", "");
                // A 12-digit number after the country code, for example "555187654321", gets a 9
                // after the area code and becomes "5551987654321".
                if (phoneNumber.length() == 12) {
                    phoneNumber = phoneNumber.substring(0, 4) + "9" + phoneNumber.substring(4);
                }
            } else if (phoneNumber.length() == 11) {
                // Eleven digits are area code plus a nine-digit number, for example "51987654321"
                // becomes "5551987654321".
                phoneNumber = "55" + phoneNumber;
            } else if (phoneNumber.length() == 10) {
                // Ten digits are area code plus eight digits. 55 is prefixed and a 9 is inserted
                // after the area code.
                phoneNumber = "55" + phoneNumber.substring(0, 2) + "9" + phoneNumber.substring(2);
            } else if (phoneNumber.length() == 9) {
                // Nine digits lack an area code, so the user's own is used: "987654321" with area
                // code 51 becomes "5551987654321".
                phoneNumber = "55" + ddd + phoneNumber;
            } else if (phoneNumber.length() == 8) {
                // Eight digits get the user's area code and a leading 9: "87654321" becomes
                // "5551987654321".
                phoneNumber = "55" + ddd + "9" + phoneNumber;
            } else {
                Toast.makeText(getContext(), "Telefone em formato inválido", Toast.LENGTH_SHORT).show();
                return null;
            }

            // The field is cleared before the formatted text is set, so the mask watcher sees the
            // new text starting from an empty field.
            phoneInput.setText("");
            // Skips the first two characters (the country code) when formatting: "5551987654321"
            // is shown as "(51) 98765-4321".
            phoneInput.setText("(" + phoneNumber.substring(2, 4) + ") " + phoneNumber.substring(4, 9) + "-" + phoneNumber.substring(9));

            return phoneNumber;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Não foi possível validar o telefone, tente novamente", Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * Walks the view tree recursively and gives each TextView, including its subclasses such as
     * EditText and Button, the regular font from assets. Each level has its own try, so an
     * exception on one view is logged and its siblings are still visited.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                // The typeface is loaded from assets again for each text view visited.
                Typeface regularFace = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf");
                ((TextView) v).setTypeface(regularFace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
