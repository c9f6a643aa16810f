/*
 * Shows a screen offering to continue with an account already known on the device, using the name,
 * e-mail and phone passed as intent extras. Choosing that account starts a login by e-mail through
 * NordaRex_AccountCore; on success the response's token and masked contacts are stored in the
 * NordaRex_TempUser singleton and its flags are forwarded as extras to NordaRex_WizardAccount,
 * while failures show an error dialog. Choosing another account opens onboarding instead.
 * Successful login and the other-account choice both finish this activity, and the screen view and
 * each button press are reported through NordaRex_Analytics.
 */
package nordarex.com.pay_lib.accountWizard;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public class NordaRex_SharedSessionActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate; a caller must supply the phone, since getMaskedPhone
     * needs it.
     */
    public static String EXTRA_NAME = "extra_name";
    public static String EXTRA_EMAIL = "extra_email";
    public static String EXTRA_PHONE = "extra_phone";

    private TextView welcome;
    private TextView userData;
    private Button useThisAccount;
    private TextView useAnotherAccount;
    public NordaRex_LoadingAnimation loader;
    private ImageView logo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_four_all_shared_session);

        NordaRex_Analytics analytics = new NordaRex_Analytics(this);
        // The screen view is reported on every onCreate, so also when the activity is recreated.
        analytics.sendDataScreen("compartilhamento_sessao");

        welcome = (TextView) findViewById(R.id.tv_title);
        userData = (TextView) findViewById(R.id.tv_info);
        useThisAccount = (Button) findViewById(R.id.use_same_account);
        useAnotherAccount = (TextView) findViewById(R.id.use_different_account);
        logo = (ImageView) findViewById(R.id.iv_logo);

        int logoResId = NordaRex_Lib4all.getInstance().getAppLogoResourceId();
        // A resource id of 0 or less keeps the layout's default logo.
        if (logoResId > 0)
            logo.setImageResource(logoResId);

        loader = new NordaRex_LoadingAnimation(this, (ViewGroup) getWindow().getDecorView());

        final String name = getIntent().getStringExtra(EXTRA_NAME);
        final String email = getIntent().getStringExtra(EXTRA_EMAIL);
        final String phone = getIntent().getStringExtra(EXTRA_PHONE);
        final String title = "Bem vindo, " + name;
        // E-mail and masked phone go into the HTML unescaped, and Html.fromHtml renders the bold
        // label and line breaks.
        final String info = "Vimos que você já possui uma <b>Conta " + NordaRex_Lib4all.getInstance().getBalanceTypeFriendlyName() + ".</b><br>"
                + email + "<br>"
                + getMaskedPhone(phone);

        welcome.setText(title);
        userData.setText(Html.fromHtml(info));

        useThisAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRex_Analytics analytics = new NordaRex_Analytics(NordaRex_SharedSessionActivity.this);
                analytics.sendEvent("account", "login", "login with same account");
                // The loader covers the whole window through the decor view and is stopped in both
                // callbacks.
                loader.start();
                // Logs in with the e-mail extra as identifier; isOnlyLogin comes from the library
                // singleton.
                NordaRex_AccountCore.getNetwork().startLogin(getBaseContext(), NordaRex_Lib4all.getInstance().isOnlyLogin(), email, new NordaRex_ConsumerService.OnTaskCompleted() {
                    @Override
                    public void onSuccess(Object result, int statusCode, int type) {
                        loader.stop();
                        Intent intent = new Intent(NordaRex_SharedSessionActivity.this, NordaRex_WizardAccount.class);
                        // Type 2 is not one of the cases in
                        // NordaRex_BuildWizard.onNewRootPageList, whose default is the sign-in
                        // tree.
                        intent.putExtra("type", 2);

                        intent.putExtra("is_shared_session_login", true);

                        // The cast and the get calls below expect a JsonObject holding loginToken,
                        // maskedEmailAddress, maskedPhone, lackingAccountData, hasPassword and
                        // isPasswordBlocked; Gson's get returns null for an absent key, so each
                        // must be present.
                        JsonObject response = (JsonObject) result;
                        // Token and masked contacts are stored on the shared NordaRex_TempUser
                        // singleton before the wizard is started.
                        NordaRex_TempUser.getInstance().setTempToken(response.get("loginToken").getAsString());
                        NordaRex_TempUser.getInstance().setMaskedEmail(response.get("maskedEmailAddress").getAsString());
                        NordaRex_TempUser.getInstance().setMaskedPhone(response.get("maskedPhone").getAsString());

                        JsonArray lackingData = response.get("lackingAccountData").getAsJsonArray();
                        // Only fullName, cpf and birthdate, matched ignoring case, set extras;
                        // other entries are ignored and repeats set the same true value. An empty
                        // array sets none of these extras.
                        for (int i = 0; i < lackingData.size(); i++) {
                            if (lackingData.get(i).getAsString().equalsIgnoreCase("fullName"))
                                intent.putExtra("needsNameInLogin", true);
                            if (lackingData.get(i).getAsString().equalsIgnoreCase("cpf"))
                                intent.putExtra("needsCpfInLogin", true);
                            if (lackingData.get(i).getAsString().equalsIgnoreCase("birthdate"))
                                intent.putExtra("needsBirthdateInLogin", true);
                        }

                        boolean hasPassword = response.get("hasPassword").getAsBoolean();
                        intent.putExtra("sharedSessionHasPassword", hasPassword);

                        boolean isPasswordBlocked = response.get("isPasswordBlocked").getAsBoolean();
                        intent.putExtra("sharedSessionPasswordIsBlocked", isPasswordBlocked);

                        // The identifier passed on is the phone extra, although the login request
                        // used the e-mail.
                        intent.putExtra("identifier", phone);

                        startActivity(intent);
                        // Finishing removes this screen from the back stack once the wizard
                        // starts.
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable t, int statusCode) {
                        loader.stop();
                        // Only HTTP errors have their body parsed, and the server's error.message
                        // is shown when present. If the body cannot be read or parsed, the
                        // exception is printed and the generic error dialog appears.
                        if (t instanceof HttpException) {
                            try {
                                // errorBody().string() reads the body once; a body with an error
                                // object that has a message shows that message with an Entendi
                                // button.
                                JSONObject responseError = new JSONObject(((HttpException) t).response().errorBody().string());
                                if (responseError.has("error")) {
                                    showCustomDialog("Atenção", responseError.getJSONObject("error").getString("message"), "Entendi", true);
                                } else {
                                    showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                            }
                        } else {
                            showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                        }
                    }
                });

            }
        });

        useAnotherAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRex_Analytics analytics = new NordaRex_Analytics(NordaRex_SharedSessionActivity.this);
                analytics.sendEvent("account", "login", "login with another account");
                // finish() only marks the activity to close, so starting onboarding afterwards
                // still takes effect.
                finish();
                Intent onBoarding = new Intent(NordaRex_SharedSessionActivity.this, NordaRex_OnBoardingActivity.class);
                startActivity(onBoarding);
            }
        });

        // Runs last so the font override reaches every view already inflated under the decor view.
        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());
    }

    /**
     * Makes a mask to the phone number
     * @param phone The phone number to mask
     */
    private String getMaskedPhone(String phone) {
        // Drops the first two characters, then keeps four, adds four asterisks and the last two:
        // 5511912345678 becomes 11912345678 and then 1191****78. The phone needs at least six
        // characters, and a null phone fails.
        String phoneCut = phone.substring(2);
        phoneCut = phoneCut.substring(0, 4) + "****" + phoneCut.substring(phoneCut.length() - 2);
        return phoneCut;
    }


    /**
     * Shows a custom msg dialog
     * @param message
     */
    public void showCustomDialog(final String title, final String message, final String confirmButton, final boolean isError) {
        // Full-screen light-theme dialog with a transparent window background; isError chooses the
        // error or check icon, and the close button only dismisses it, so callers get no callback.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.nordarex_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView imgView = (ImageView) dialog.findViewById(R.id.imageView);
        TextView text = (TextView) dialog.findViewById(R.id.title);
        TextView info = (TextView) dialog.findViewById(R.id.message);
        TextView buttonText = (TextView) dialog.findViewById(R.id.btn_close_modal_text);
        if (isError) {
            imgView.setImageResource(R.drawable.nordarex_wizard_icon_error);
        } else {
            imgView.setImageResource(R.drawable.nordarex_wizard_icon_check);
        }
        text.setText(title);
        info.setText(message);
        buttonText.setText(confirmButton);
        FrameLayout button = (FrameLayout) dialog.findViewById(R.id.btn_close_modal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
