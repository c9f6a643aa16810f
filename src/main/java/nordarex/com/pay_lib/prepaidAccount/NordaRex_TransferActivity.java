/*
 * Hosts a multi-step transfer screen that asks for contacts permission, lists the device's phone
 * contacts in a fragment and then runs peer-to-peer transfers, funded either from the account
 * balance or from a card, through an Rx-wrapped service. Fee tiers come from the launching intent
 * or from a balance request, and fragments read them back through the fee and maximum-amount
 * helpers. Fragments drive the flow by calling the public loader, dialog, fragment-stacking and
 * transfer methods. Each transfer posts a JSON body and, on success, stacks a success fragment.
 * That fragment's callback sets a flag that changes how the home button behaves.
 */
package nordarex.com.pay_lib.prepaidAccount;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferContacts;
import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferSuccessFragment;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_CardCashInFees;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_Contact;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the success fragment's callback so it can tell this activity a transfer has
 * completed.
 */
public class NordaRex_TransferActivity extends AppCompatActivity implements NordaRex_TransferSuccessFragment.OnFinishedTransfer {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the contacts permission
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 200;
    public String identifier = "";
    /**
     * Filled by displayContacts before it hands the list to the contacts fragment.
     */
    ArrayList<NordaRex_Statement_Contact> contacts;
    /**
     * Set only by onFinishTransfer; once true, the home button closes the activity instead of
     * stepping back.
     */
    private boolean finishTransfer;
    /**
     * Read from the intent and exposed through isOpenByAnotherSource() for fragments to query.
     */
    private boolean isOpenByAnotherSource;
    private NordaRex_LoadingAnimation loader;

    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;

    /**
     * Fee tiers, each with a min, a max and a fee; null until they come from the intent or from
     * loadCardCashInFees.
     */
    private ArrayList<NordaRex_CardCashInFees> cardCashInFees;

    public boolean isOpenByAnotherSource() {
        return isOpenByAnotherSource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nordarex_activity_prepaid_transfer);

        // Defaults to false when the launching intent omits the extra.
        isOpenByAnotherSource = getIntent().getBooleanExtra("isOpenByAnotherSource", false);

        this.finishTransfer = false;

        contacts = new ArrayList<>();

        if (getIntent().hasExtra("cardCashInFees")) {
            cardCashInFees = (ArrayList<NordaRex_CardCashInFees>) getIntent().getSerializableExtra("cardCashInFees");
        }

        // Fetches the tiers only when the intent supplied none, or supplied null, so a caller can
        // pass them in and skip the network call.
        if (cardCashInFees == null) {
            loadCardCashInFees();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        int color = getResources().getColor(android.R.color.white);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setElevation(0f);

        getSupportActionBar().setTitle("Transferir");
        getSupportActionBar().show();

        // The contacts list is shown only after the permission answer arrives in
        // onRequestPermissionsResult, so the request is made on every creation.
        getPermission();

        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());


    }

    /**
     * Fetches the balance and keeps only its cardCashInFees array; until the response arrives, the
     * fee helpers see null and return -1 and 0.
     */
    private void loadCardCashInFees() {

        JsonObject location = NordaRex_SystemUtils.getLocation();

        // Without a location, all three values go to getBalance as null.
        String latitude = null, longitude = null, accuracy = null;

        if (location != null) {
            latitude = location.get("latitude").getAsString();
            longitude = location.get("longitude").getAsString();
            accuracy = location.get("accuracy").getAsString();
        }

        // Work is subscribed on the IO scheduler and observed on the main thread, so onNext
        // assigns the field on the UI thread.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .getBalance(latitude, longitude, accuracy, NordaRex_Lib4all.getInstance().getBalanceType())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(JsonObject response) {

                        // When success is false or the array is absent, cardCashInFees stays null.
                        if (response.get("success").getAsBoolean()) {

                            if (response.has("cardCashInFees")) {
                                Gson gson = new Gson();

                                // A TypeToken carries the generic element type so Gson builds
                                // NordaRex_CardCashInFees objects instead of untyped maps.
                                cardCashInFees = gson.fromJson(response.get("cardCashInFees").getAsJsonArray(), new TypeToken<List<NordaRex_CardCashInFees>>() {
                                }.getType());

                            }

                        }
                    }
                });

    }

    /**
     * Handles only the contacts request code; other codes fall through and do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If the permission is denied or the dialog is dismissed with an empty result, no
                // contacts are read and no contacts fragment is added.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The contacts query runs on a new thread so the content provider read stays
                    // off the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            displayContacts();
                        }
                    });
                    thread.start();
                }
                return;
            }
        }
    }

    /**
     * Returns the fee of the tier whose range (min, max] contains the amount, or -1 if no tier
     * matches or none are loaded. For tiers (0,1000] fee 50 and (1000,5000] fee 100, an amount of
     * 1000 gives 50, 1001 gives 100, and 0 gives -1, because the lower bound is exclusive.
     */
    public int getFeeForTransferAmount(int amount) {
        int fee = -1;
        if (cardCashInFees != null) {
            for (NordaRex_CardCashInFees fees : cardCashInFees) {
                // The loop does not stop at the first match, so if tiers overlap, the last
                // matching tier in list order sets the fee.
                if (amount > fees.getMin() && amount <= fees.getMax())
                    fee = fees.getFee();
            }
        }

        return fee;
    }


    /**
     * Gives the largest max across all tiers; with tiers of max 1000 and 5000 it returns 5000, and
     * it returns 0 when the tiers are null or empty.
     */
    public int getMaxTransferAmountAvailable() {

        int maxAmount = 0;

        if (cardCashInFees != null) {
            for (NordaRex_CardCashInFees fees : cardCashInFees) {
                if (maxAmount < fees.getMax())
                    maxAmount = fees.getMax();
            }
        }

        return maxAmount;
    }

    /**
     * Reads each phone number with its display name into contacts, then adds the contacts fragment
     * on top of the layout container.
     */
    private void displayContacts() {
        ContentResolver cr = getContentResolver(); //Content resolver opens up the ability to query the contacts
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Rows come back sorted by display name, one row per phone number, so a contact with two
        // numbers yields two rows.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME); //Runs a query on the Contentresolver
        if (cur.getCount() > 0) {
            // Holds the previous row's number so that a row repeating it is skipped.
            String primeiroContato = "";
            while (cur.moveToNext()) {
                String num = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); //extracts phone numbers
                String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); //extracts contact display names

                NordaRex_Statement_Contact contact = new NordaRex_Statement_Contact(name, num);

                // Only consecutive rows are compared, so the same number appearing under different
                // names further apart is kept each time.
                if (!num.equals(primeiroContato)) {
                    addContacts(contact);
                    primeiroContato = num;
                }
            }
        }
        cur.close();

        try {
            // The fragment receives the accumulated list, so it must be built after the cursor
            // loop has finished.
            NordaRex_TransferContacts transferContacts = NordaRex_TransferContacts.newInstance(contacts);

            // The contacts fragment is the first back-stack entry; onBackPressed closes the
            // activity when only this entry remains.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.ll_fragment_transfer, transferContacts, "transferContacts")
                    .addToBackStack("transferContacts")
                    .commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the shared contacts list that displayContacts passes to the fragment.
     */
    private void addContacts(NordaRex_Statement_Contact contact) {
        contacts.add(contact);
    }

    private void getPermission() {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    /**
     * Each call creates a new loader over the decor view and replaces the reference that
     * stopLoader later stops.
     */
    public void startLoader() {
        loader = new NordaRex_LoadingAnimation(this, (ViewGroup) getWindow().getDecorView());
        loader.start();
    }

    /**
     * Stops the loader created by the most recent startLoader call.
     */
    public void stopLoader() {
        loader.stop();
    }

    /**
     * Replaces the container's content and pushes a back-stack entry named by TAG, so back
     * navigation returns to the previous fragment.
     */
    public void addFragmentOnTop(Fragment fragment, String TAG) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_fragment_transfer, fragment, TAG)
                .addToBackStack(TAG)
                .commit();
    }

    /**
     * Dialog display goes through the shared dialog utility bound to this activity.
     */
    public void showCustomDialog(String title, String message, String button, boolean isOneButtonDialog) {
        NordaRex_CustomDialogUtil.getInstance(this).show(title, message, button, isOneButtonDialog);
    }

    /**
     * Pops one fragment while more than one entry is stacked; with one entry (the contacts list)
     * or none, the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // With exactly five entries, back closes the whole activity instead of returning to
            // the fourth screen.
            if (getSupportFragmentManager().getBackStackEntryCount() == 5) {
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            finish();
        }
    }

    /**
     * Home either closes the screen once a transfer has finished or behaves like back, then still
     * passes the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (finishTransfer) {
                finish();
            } else {
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /*
    * KeyStore Functions
    * */

    public void createKey(String alias, boolean invalidatedByBiometricEnrollment) {
        // Generates a key in the Android KeyStore that requires user authentication for every use.
        try {
            // Loading with a null parameter opens the platform key store without a password.
            // mKeyStore and mKeyGenerator are obtained from the Android KeyStore on first use.
            if (mKeyStore == null) {
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            }
            // The generator is created once and reused; each call re-initialises it with a new
            // spec for the given alias.
            if (mKeyGenerator == null) {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate to authorize every use of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // generateKey stores the key in the Android KeyStore under the alias.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException
                | KeyStoreException | NoSuchProviderException exc) {
            // All checked key-store errors are rethrown unchecked, so the caller receives a
            // RuntimeException that carries the cause.
            throw new RuntimeException(exc);
        }
    }

    /*
    * Transfer functions
    * */

    public void doP2pTransferWithCheckinAccount(String name, String identifierOfRecipient, int amount, String description, String cpf, String password) {
        // The loader stays up until onNext or onError stops it.
        startLoader();

        // Balance transfer body: destination identifier, amount, optional description, password
        // and document, optional geolocation, and the same balance type for both origin and
        // destination.
        JsonObject p2pTransferBody = new JsonObject();

        p2pTransferBody.addProperty("destinationIdentifier", identifierOfRecipient);
        p2pTransferBody.addProperty("amount", amount);

        // An empty description is left out of the body; a null one throws here, before the request
        // is sent.
        if (!description.isEmpty()) {
            p2pTransferBody.addProperty("description", description);
        }
        if (password != null) {
            p2pTransferBody.addProperty("password", password);
        }

        if (cpf != null) {
            p2pTransferBody.addProperty("destinationDocument", cpf);
        }

        // Uses the library's saved location rather than querying the device, and sends no
        // geolocation object when it is null.
        Location currentLocation = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (currentLocation != null) {
            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", currentLocation.getLatitude());
            geolocation.addProperty("longitude", currentLocation.getLongitude());
            geolocation.addProperty("accuracy", currentLocation.getAccuracy());
            p2pTransferBody.add("geolocation", geolocation);
        }

        p2pTransferBody.addProperty("originBalanceType", NordaRex_Lib4all.getInstance().getBalanceType());
        p2pTransferBody.addProperty("destinationBalanceType", NordaRex_Lib4all.getInstance().getBalanceType());

        // The request runs on the IO scheduler and its callbacks run on the main thread, where
        // stopping the loader and adding fragments take place.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .p2pTransfer(p2pTransferBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        stopLoader();
                        NordaRex_CustomDialogUtil.getInstance(NordaRex_TransferActivity.this).showConnectionError();
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        stopLoader();
                        // On success, the response must carry transferId, which the success
                        // fragment displays.
                        if (response.get("success").getAsBoolean()) {

                            String transferId = response.get("transferId").getAsString();

                            // The recipient label is the identifier when a document was sent,
                            // otherwise the contact name; for example, a call with cpf "123" shows
                            // identifierOfRecipient.
                            NordaRex_TransferSuccessFragment successFragment =
                                    NordaRex_TransferSuccessFragment.newInstance(cpf != null ? identifierOfRecipient : name, String.valueOf(amount), transferId);

                            addFragmentOnTop(successFragment, "transfer");

                        } else if (response.has("errorMessage")) {
                            // A server-supplied errorMessage is shown in a one-button dialog;
                            // without it, the generic connection error is shown instead.
                            NordaRex_CustomDialogUtil.getInstance(NordaRex_TransferActivity.this)
                                    .show("Atenção", response.get("errorMessage").getAsString(), "Entendi", true);
                        } else {
                            NordaRex_CustomDialogUtil.getInstance(NordaRex_TransferActivity.this).showConnectionError();
                        }
                    }
                });
    }

    /**
     * Card-funded transfer built as a cash-in payment: amount, mode, card and balance type at the
     * top level, with the recipient nested under receiver.
     */
    public void doP2pTransferWithCreditCard(String name, String identifierOfRecipient, int amount, String description, String cpfOrCnpj, String password, String cardId, String paymentMode) {
        startLoader();

        JsonObject p2pCreditCardTransferBody = new JsonObject();

        // Unlike the balance transfer, the balance type here is a single balanceType field,
        // repeated inside receiver.
        p2pCreditCardTransferBody.addProperty("amount", amount);
        p2pCreditCardTransferBody.addProperty("paymentMode", paymentMode);
        p2pCreditCardTransferBody.addProperty("cardId", cardId);
        p2pCreditCardTransferBody.addProperty("balanceType", NordaRex_Lib4all.getInstance().getBalanceType());

        if (!description.isEmpty()) {
            p2pCreditCardTransferBody.addProperty("description", description);
        }
        if (password != null) {
            p2pCreditCardTransferBody.addProperty("password", password);
        }

        // The receiver object holds the identifier, the optional document as customerDocument and
        // the balance type.
        JsonObject receiver = new JsonObject();
        receiver.addProperty("identifier", identifierOfRecipient);
        if (cpfOrCnpj != null) {
            receiver.addProperty("customerDocument", cpfOrCnpj);
        }

        receiver.addProperty("balanceType", NordaRex_Lib4all.getInstance().getBalanceType());

        p2pCreditCardTransferBody.add("receiver", receiver);


        Location currentLocation = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (currentLocation != null) {
            JsonObject geolocation = new JsonObject();
            geolocation.addProperty("latitude", currentLocation.getLatitude());
            geolocation.addProperty("longitude", currentLocation.getLongitude());
            geolocation.addProperty("accuracy", currentLocation.getAccuracy());
            p2pCreditCardTransferBody.add("geolocation", geolocation);
        }

        // Uses the paymentCashIn endpoint instead of p2pTransfer; the scheduling and loader
        // handling match the balance transfer.
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken())
                .paymentCashIn(p2pCreditCardTransferBody)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        stopLoader();
                        NordaRex_CustomDialogUtil.getInstance(NordaRex_TransferActivity.this).showConnectionError();
                    }

                    @Override
                    public void onNext(JsonObject response) {
                        stopLoader();
                        if (response.get("success").getAsBoolean()) {

                            // Success alone is not enough; the success fragment is shown only when
                            // paymentCashIn.status is 1, and any other status just stops the
                            // loader without a message.
                            if (response.get("paymentCashIn").getAsJsonObject().get("status").getAsInt() == 1) {

                                // transferId is read from the top level of the response, not from
                                // inside paymentCashIn.
                                String transferId = response.get("transferId").getAsString();

                                NordaRex_TransferSuccessFragment successFragment =
                                        NordaRex_TransferSuccessFragment.newInstance(cpfOrCnpj != null ? identifierOfRecipient : name, String.valueOf(amount), transferId);

                                addFragmentOnTop(successFragment, "transfer");

                            }

                        } else {
                            // Failure handling matches the balance transfer: the server message if
                            // present, otherwise the connection error dialog.
                            if (response.has("errorMessage")) {
                                NordaRex_CustomDialogUtil.getInstance(NordaRex_TransferActivity.this)
                                        .show("Atenção", response.get("errorMessage").getAsString(), "Entendi", true);
                            } else {
                                NordaRex_CustomDialogUtil.getInstance(NordaRex_TransferActivity.this).showConnectionError();
                            }
                        }
                    }
                });
    }

    /**
     * Called by the success fragment; it changes only how the home button behaves, not the back
     * key.
     */
    @Override
    public void onFinishTransfer() {
        this.finishTransfer = true;
    }
}
