/*
 * Builds the form's field list from three boolean extras, in the fixed order full name, CPF, birth
 * date, with a missing extra counting as false. Each field carries a data key, labels, an input
 * type, a clean-up step and a validity check, and NordaRex_InsertDataFragment shows the list with
 * the current session token. The fragment reports the entered values to onFragmentAddedData, which
 * saves each known key in NordaRex_UserPersistence. onFragmentFinishedAdding then closes this
 * screen and starts the purchase again.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;

import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InsertDataFragment;
import nordarex.com.pay_lib.accountWizardAuxFlow.NordaRex_InsertedAdditionalData;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Opened by NordaRex_Lib4all.startPurchase when the account lacks data a purchase needs. The
 * boolean extras user_fullName, user_cpf and user_birthdate name the fields to ask for; each one
 * is sent to the server and stored, and then the purchase starts again.
 */
public class NordaRex_AdditionalDataActivity extends AppCompatActivity implements NordaRex_InsertDataFragment.OnFragmentInteractionListener {

    /**
     * Callers must put these keys with boolean values; an extra stored under another type reads as
     * false.
     */
    public static final String EXTRA_CPF = "user_cpf";
    public static final String EXTRA_FULL_NAME = "user_fullName";
    public static final String EXTRA_BIRTHDATE = "user_birthdate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_additional_data);

        // Under a theme without an action bar, no up arrow or title is set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.nordarex_additionaldata_title);
        }

        // The list order is the order of the fields on the form; with no extra set, the list is
        // empty.
        LinkedList<NordaRex_InsertedAdditionalData> required = new LinkedList<>();
        if (getIntent().getBooleanExtra(EXTRA_FULL_NAME, false)) {
            required.add(fullNameItem());
        }
        if (getIntent().getBooleanExtra(EXTRA_CPF, false)) {
            required.add(cpfItem());
        }
        if (getIntent().getBooleanExtra(EXTRA_BIRTHDATE, false)) {
            required.add(birthdateItem());
        }

        // The form keeps its list of fields only in memory, so a fresh one replaces any form the
        // system restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.framelayout_additionaldata_container,
                        NordaRex_InsertDataFragment.newInstance(required, NordaRex_SessionToken.getSessionToken()))
                .commit();
    }

    private NordaRex_InsertedAdditionalData fullNameItem() {
        return new NordaRex_InsertedAdditionalData.AddDataBuilder()
                .setDataKey("fullName")
                .setHeaderLabel(getString(R.string.nordarex_additionaldata_name_header))
                .inputTextHint(getString(R.string.nordarex_additionaldata_name_hint))
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                    @Override
                    public String onCleanField(String s) {
                        // Trims the text and collapses runs of whitespace to one space, so "
                        // first   last " becomes "first last".
                        return s.trim().replaceAll("\\s+", " ");
                    }
                })
                .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                    // Counts words by splitting on single spaces, which fits text whose spaces the
                    // clean-up above has collapsed: "first last" gives 2 parts and passes, "first"
                    // gives 1 and fails.
                    @Override
                    public boolean isValid(String formData) {
                        // First name and surname.
                        return formData.split(" ").length >= 2;
                    }
                })
                .create();
    }

    private NordaRex_InsertedAdditionalData cpfItem() {
        return new NordaRex_InsertedAdditionalData.AddDataBuilder()
                .setDataKey("cpf")
                .setHeaderLabel(getString(R.string.nordarex_additionaldata_cpf_header))
                .inputTextHint(getString(R.string.nordarex_additionaldata_cpf_hint))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                    @Override
                    public String onCleanField(String s) {
                        return NordaRex_CpfCnpjUtil.unmask(s);
                    }
                })
                .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                    @Override
                    public boolean isValid(String formData) {
                        // A company's CNPJ is accepted as well as a person's CPF, both under the
                        // one "cpf" key.
                        return NordaRex_CpfCnpjUtil.isValidCPF(formData) || NordaRex_CpfCnpjUtil.isValidCNPJ(formData);
                    }
                })
                .create();
    }

    /**
     * Typed as dd/MM/yyyy and sent as yyyy-MM-dd, the form the account data uses.
     */
    private NordaRex_InsertedAdditionalData birthdateItem() {
        return new NordaRex_InsertedAdditionalData.AddDataBuilder()
                .setDataKey("birthdate")
                .setHeaderLabel(getString(R.string.nordarex_additionaldata_birthdate_header))
                .inputTextHint(getString(R.string.nordarex_additionaldata_birthdate_hint))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                    @Override
                    public String onCleanField(String s) {
                        // For example, "31/12/1990" becomes "1990-12-31"; text without exactly two
                        // slashes is returned as typed, for the check to judge.
                        String[] parts = s.split("/");
                        if (parts.length != 3) {
                            return s;
                        }
                        return parts[2] + "-" + parts[1] + "-" + parts[0];
                    }
                })
                .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                    @Override
                    public boolean isValid(String formData) {
                        // Checks only the shape; "1990-02-30" passes here and is rejected by the
                        // strict parse below.
                        if (!formData.matches("\\d{4}-\\d{2}-\\d{2}")) {
                            return false;
                        }
                        // A new formatter is made on each call, since SimpleDateFormat keeps state
                        // while parsing and is not thread-safe.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        // Strict parsing rejects out-of-range days and months instead of rolling
                        // them over into the next month or year.
                        format.setLenient(false);
                        try {
                            // Only dates before now pass. Today's date parses to its midnight and
                            // still passes, while any later day fails.
                            return format.parse(formData).before(new Date());
                        } catch (ParseException e) {
                            return false;
                        }
                    }
                })
                .create();
    }

    @Override
    public void onFragmentAddedData(HashMap<String, String> data) {
        // Keys match the data keys of the fields built above; any key not listed here is not
        // saved.
        if (data.containsKey("fullName")) {
            NordaRex_UserPersistence.getInstance().setFullName(data.get("fullName"));
        }
        if (data.containsKey("cpf")) {
            NordaRex_UserPersistence.getInstance().setCPF(data.get("cpf"));
        }
        if (data.containsKey("birthdate")) {
            NordaRex_UserPersistence.getInstance().setBirthdate(data.get("birthdate"));
        }
    }

    @Override
    public void onFragmentFinishedAdding() {
        // finish() only schedules the close, so the purchase below starts while this activity is
        // still running. The purchase is started from the component context the library keeps, not
        // from this finishing activity.
        finish();

        NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext(), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the form without restarting the purchase; values already saved
        // through onFragmentAddedData stay saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
