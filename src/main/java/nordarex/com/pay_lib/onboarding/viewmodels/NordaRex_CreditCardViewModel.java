/*
 * Drives a four-stage card entry form (number, holder name, expiry and security code), showing one
 * stage at a time. The fragment forwards text edits and button presses here, and onClick checks
 * the field of the current stage. If the field is valid the observable stage advances; if not, the
 * field turns red and an error snackbar appears. Once the last stage passes, three requests run as
 * a chain, each started from the previous success: fetch an access key, exchange the card data for
 * a nonce, then register that nonce as a card. Each stage change goes through setTitleByState,
 * which rebuilds the bound title and turns the card face to match.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_CreditCardFragment;
import nordarex.com.pay_lib.onboarding.util.NordaRex_OnBoardingUtils;
import nordarex.com.pay_lib.utils.NordaRex_CustomDialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

public class NordaRex_CreditCardViewModel {

    private NordaRex_ConsumerService service;
    private String cardNumber;
    private String cardName;
    private String cardDate;
    private String cardCvv;
    private boolean isLogin;
    /**
     * True while the card is shown turned over for the security-code stage; manageFlip compares it
     * with the stage so the flip animation only runs when the face has to change.
     */
    private boolean isFliped;

    /**
     * Current stage from 1 to 4. It is public and observable so the bound layout can react, and
     * nothing in this class moves it outside that range.
     */
    public ObservableInt stage;
    /**
     * Prompt for the current stage as styled text, rebuilt by setTitleByState.
     */
    public ObservableField<Spanned> title;

    private NordaRex_LoadingAnimation loader;
    private NordaRex_CreditCardFragment fragment;

    public NordaRex_CreditCardViewModel(NordaRex_CreditCardFragment fragment, boolean isLogin) {
        // The session token is read once here, so every request made by this instance uses the
        // token current at construction.
        service = new NordaRex_ConsumerService(NordaRexPayment.getUserSessionToken());
        cardNumber = "";
        cardName = "";
        cardDate = "";
        cardCvv = "";

        stage = new ObservableInt();
        title = new ObservableField<>();
        this.fragment = fragment;
        this.isLogin = isLogin;

        // The loading overlay is attached to the activity's decor view so it covers the whole
        // window while requests run.
        this.loader = new NordaRex_LoadingAnimation(fragment.getActivity(), (ViewGroup) fragment.getActivity().getWindow().getDecorView());

        stage.set(1);
        setTitleByState();
    }

    public void onClick(View view) {
        if (stage.get() == 1) {
            // Only the character count after stripping separators is checked: "4111 1111 1111"
            // unmasks to 12 characters and passes, while 11 characters fail.
            if (unmask(cardNumber).length() >= 12) {
                stage.set(stage.get() + 1);
                setTitleByState();
            } else {
                showErrorSnackBar("Número incorreto", "Digite novamente");
                fragment.changeColor(1, true);
            }
        } else if (stage.get() == 2) {
            if (isValidName(cardName)) {
                stage.set(stage.get() + 1);
                setTitleByState();
            } else {
                showErrorSnackBar("Nome inválido", "Digite novamente");
                fragment.changeColor(2, true);
            }
        } else if (stage.get() == 3) {
            // Day 31 is prefixed so the month/year entry can be parsed as a full date; isValidDate
            // explains how that day rolls into the next month.
            if (isValidDate("31/" + cardDate)) {
                stage.set(stage.get() + 1);
                setTitleByState();
            } else {
                showErrorSnackBar("Data inválida", "Digite novamente");
                fragment.changeColor(3, true);
            }
        } else if (stage.get() == 4) {
            if (isValidCvv(cardCvv)) {
                // A valid code starts the request chain instead of advancing, so the stage stays
                // at 4 unless a server validation error moves it back.
                requestVaultKey();
            } else {
                showErrorSnackBar("Código inválido", "Digite novamente");
                fragment.changeColor(4, true);
            }
        }
    }

    private void requestVaultKey() {
        // The loader started here stays up across all three requests. It is stopped only by a
        // failure callback or by the answer to the final card registration.
        loader.start();
        service.requestVaultKey(new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                String vaultKey = jsonObject.get("accessKey").getAsString();
                prepareCard(vaultKey);
            }

            @Override
            public void onFailure(Throwable t) {
                loader.stop();
                NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            }
        });
    }

    private void prepareCard(String vaultKey) {
        // Number and expiry are sent unmasked, for example "12/27" becomes "1227"; the name and
        // the code are sent as typed.
        service.prepareCard(vaultKey, 1, unmask(cardNumber), cardName, unmask(cardDate), cardCvv, new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                // The nonce, not the raw card data, is what the final registration call receives.
                String cardNonce = jsonObject.get("cardNonce").getAsString();
                addCard(cardNonce);
            }

            @Override
            public void onFailure(Throwable t) {

                try {
                    // Stopped before any parsing, so the overlay goes away even if reading the
                    // error body fails and the catch below takes over.
                    loader.stop();
                    // The cast and the body read can throw, including for a non-HTTP failure; any
                    // such exception lands in the catch and falls back to manageErrorResponse.
                    JSONObject error = new JSONObject(((HttpException) t).response().errorBody().string()).getJSONObject("error");

                    // Field validation error: go back to the stage of each rejected field
                    if (error.has("code") && error.getInt("code") == 58508736) {

                        JSONArray jsonArray = error.getJSONArray("data");
                        List<String> data = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            data.add(jsonArray.getString(i));
                        }

                        // The checks run in stage order, so the last match sets the stage: data
                        // ["cardNumber", "securityCode"] marks fields 1 and 4 red and leaves the
                        // stage at 4.
                        if (data.contains("cardNumber")) {
                            stage.set(1);
                            fragment.changeColor(1, true);
                        }

                        if (data.contains("cardholderName")) {
                            stage.set(2);
                            fragment.changeColor(2, true);
                        }

                        if (data.contains("expirationDate")) {
                            stage.set(3);
                            fragment.changeColor(3, true);
                        }

                        if (data.contains("securityCode")) {
                            stage.set(4);
                            fragment.changeColor(4, true);
                        }

                        // Run once after all checks so the title and the card face match the final
                        // stage.
                        setTitleByState();
                    } else {
                        // Any other error code shows the server's message, or a generic one when
                        // the error has no message.
                        NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Atenção", error.optString("message", "Erro ao se comunicar com o servidor."), "Entendi", true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    manageErrorResponse(t);
                }
            }
        });
    }

    private void addCard(String cardNonce) {

        NordaRex_ServiceCallback callback = new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                loader.stop();
                // Statuses 1 and 98 are handled as success. Status 0 only closes the loader, and
                // any other value shows the server's message in a dialog.
                int status = jsonObject.get("status").getAsInt();

                if (status != 0 && status != 1 && status != 98) {
                    ((NordaRex_WizardAccount)fragment.getActivity()).showCustomDialog("Atenção",
                            jsonObject.get("message").getAsString(), "Ok", true);
                }
                else if (status == 1 || status == 98) {
                    String cardId = jsonObject.get("cardId").getAsString();
                    // The record that is stored gets only the card id returned by the server.
                    NordaRex_CreditCard creditCard = new NordaRex_CreditCard();
                    creditCard.setCreditCardId(cardId);

                    NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(creditCard);

                    jsonObject.get("subscriptionInOtherCard").getAsBoolean();

                    ((NordaRex_OnBoardingActivity) fragment.getActivity()).onCreditCardAdded(isLogin);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                loader.stop();
                manageErrorResponse(t);
            }
        };

        service.addCard(cardNonce, true, false, callback);
    }

    /**
     * Removes dots, hyphens, slashes, parentheses and spaces and keeps every other character, so
     * "4111.1111 1111-1111" becomes "4111111111111111".
     */
    public static String unmask(String text) {
        text = text.replaceAll("[.]", "");
        text = text.replaceAll("[-]", "");
        text = text.replaceAll("[/]", "");
        text = text.replaceAll("[(]", "");
        text = text.replaceAll("[)]", "");
        text = text.replaceAll("[ ]", "");
        return text;
    }

    public void onBackPressed() {

        // At the first stage, back leaves the form. At any later stage it steps back one stage,
        // and setTitleByState turns the card to its front when leaving stage 4.
        if (stage.get() == 1)
            fragment.finishFragment();
        else {
            manageFlip();
            stage.set(stage.get() - 1);
            setTitleByState();
        }
    }

    private void setTitleByState() {

        // Drops the alpha byte of the theme color and formats six hex digits, for example
        // 0xFF1E88E5 gives "1e88e5" for the font tag.
        String color = String.format("%06x", ContextCompat.getColor(fragment.getActivity(), R.color.nordaRexPrimaryColor) & 0xffffff);
        // Synced here so every title refresh also brings the card face in line with the stage.
        manageFlip();

        String text;
        switch (stage.get()) {
            case 1:
                text = "<b><font color=\"#" + color + "\">número</font></b>";
                // Each title string resource holds a # placeholder that is replaced by the bold,
                // colored keyword; Html.fromHtml then turns the markup into styled text.
                text = fragment.getResources().getString(R.string.card_title_number).replace("#", text);
                title.set(Html.fromHtml(text));
                break;
            case 2:
                text = "<b><font color=\"#" + color + "\">nome</font></b>";
                text = fragment.getResources().getString(R.string.card_title_name).replace("#", text);
                title.set(Html.fromHtml(text));
                break;
            case 3:
                text = "<b><font color=\"#" + color + "\">data de vencimento</font></b>";
                text = fragment.getResources().getString(R.string.card_title_date).replace("#", text);
                title.set(Html.fromHtml(text));
                break;
            case 4:
                text = "<b><font color=\"#" + color + "\">código de segurança</font></b>";
                text = fragment.getResources().getString(R.string.card_title_cvv).replace("#", text);
                title.set(Html.fromHtml(text));
                break;
        }
    }

    private void manageFlip() {

        // Turns to the back on entering stage 4 and to the front on any lower stage; repeated
        // calls at the same stage do nothing.
        if (stage.get() == 4 && !isFliped) {
            isFliped = true;
            fragment.flipAnimation();
        }
        else if (stage.get() < 4 && isFliped) {
            isFliped = false;
            fragment.flipAnimation();
        }
    }

    private void showErrorSnackBar(String title, String message) {
        NordaRex_OnBoardingUtils.generateSnackBar(fragment.getActivity(), fragment.getView(), title, message, R.color.colorDarkRed);
    }

    private boolean isValidName(String name) {

        // Rejects empty or blank input, then any character outside letters, the listed accented
        // letters and spaces.
        if (name.isEmpty())
            return false;

        if (name.trim().isEmpty())
            return false;

        boolean b = name.matches("^[a-zA-Z àáâãäåÀÁÂÃÄçÇêéëèêẽÊËÉÈẼÊïíîìÍÌÎÏñÑöòõóôÓÔÕÖÒšŠúüûùÙÚÜÛÿŸýÝžŽ]+$");

        if (!b)
            return false;

        // At least two words are required: a single word splits into one piece and fails, while
        // two space-separated words pass.
        if (name.split(" ").length <= 1)
            return false;

        return true;
    }

    private boolean isValidDate(String text) {

        if (text.isEmpty())
            return false;

        try {
            // Month and year are first parsed strictly on their own, so a month such as 13 or 00
            // is rejected instead of being rolled over.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MM/yy");
            monthFormat.setLenient(false);
            monthFormat.parse(text.substring(3));
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            // The full date is then parsed leniently so day 31 rolls past shorter months:
            // "31/02/27" becomes 3 March 2027 and "31/04/27" becomes 1 May 2027, which keeps a
            // card valid through the end of its expiry month.
            format.setLenient(true);
            Date date = format.parse(text);
            return !date.before(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure counts as invalid; an empty entry leaves "" after the prefix,
            // which cannot be parsed.
            return false;
        }
    }

    private void manageErrorResponse(Throwable t) {

        // For an HTTP error whose body holds an "error" object, its message is shown. A body
        // without it, an unreadable body or any other throwable gets the generic server message.
        if (t instanceof HttpException) {
            try {
                JSONObject error = new JSONObject(((HttpException) t).response().errorBody().string());
                if (error.has("error"))
                    NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Atenção", error.getJSONObject("error").getString("message"), "Entendi", true);
                else
                    NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);

            } catch (Exception e) {
                e.printStackTrace();
                NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
            }
        } else
            NordaRex_CustomDialogUtil.getInstance(fragment.getActivity()).show("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
    }

    private boolean isValidCvv(String candidate) {
        // Accepts any value of three or more characters; the content is not inspected.
        return candidate.length() >= 3;
    }

    public void afterCardNumberTextChanged(Editable s) {
        // Compared before the field is updated, so the red state clears only when the text grows
        // as the user types; deleting characters keeps it.
        if (cardNumber.length() < s.length())
            fragment.changeColor(1, false);
        cardNumber = s.toString();
    }

    public void afterCardNameTextChanged(Editable s) {
        // For name, expiry and code the red state clears only once the field is emptied.
        if (s.length() == 0)
            fragment.changeColor(2, false);
        cardName = s.toString();
    }

    public void afterCardDateTextChanged(Editable s) {
        if (s.length() == 0)
            fragment.changeColor(3, false);
        cardDate = s.toString();
    }

    public void afterCardCvvTextChanged(Editable s) {
        if (s.length() == 0)
            fragment.changeColor(4, false);
        cardCvv = s.toString();
    }
}
