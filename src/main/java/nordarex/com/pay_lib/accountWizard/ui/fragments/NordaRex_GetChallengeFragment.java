/*
 * Drives the wizard step where the user types a six-digit SMS code, either to finish a login or to
 * confirm a phone number during sign-up. Six one-character boxes pass focus forward and back
 * through text watchers and key listeners, and filling the last box submits the code.
 * validateChallenge joins the boxes, stores the code in NordaRex_TempUser, then either sends a
 * completeLogin request or asks the server to validate the code. Replies arrive in onSuccess and
 * onFailure, which chain a login through card-list and account-data fetches before advancing the
 * wizard through the base class. alreadyClicked blocks a second submission until a reply arrives.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_Device;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.accountWizard.model.pages.NordaRex_InsertChallenge;
import nordarex.com.pay_lib.accountWizard.ui.NordaRex_PageFragmentCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.base.NordaRex_FragmentBase;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_ServerCode;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * The host activity must be both a NordaRex_WizardAccount and a NordaRex_PageFragmentCallbacks;
 * the casts used throughout throw ClassCastException otherwise.
 */
public class NordaRex_GetChallengeFragment extends NordaRex_FragmentBase {

    /**
     * Bundle keys written by create and read back in onCreate, so instances must come from create
     * for both values to be present.
     */
    private static final String ARG_KEY = "key";

    private static final String ARG_IS_LOGIN = "is_login";

    /**
     * The six code boxes in reading order; each is trimmed to one character, and their texts are
     * joined in this order to form the code.
     */
    private EditText mEditText1;
    private EditText mEditText2;
    private EditText mEditText3;
    private EditText mEditText4;
    private EditText mEditText5;
    private EditText mEditText6;

    /**
     * Selects the action bar title, the mode passed to the resend call, and whether
     * validateChallenge completes a login or validates a sign-up code.
     */
    private boolean isLogin;

    /**
     * Last assembled code; setChoice stores it again in NordaRex_TempUser after the server accepts
     * it.
     */
    private String challenge;

    private NordaRex_PageFragmentCallbacks mCallbacks;

    private NordaRex_InsertChallenge mPage;

    private View rootView;
    /**
     * Stops the code being sent twice, for example by the sixth box's auto-submit followed by a
     * tap on confirm; it is set in onClickNextButton and cleared on every network reply and
     * whenever the view is rebuilt.
     */
    private boolean alreadyClicked;

    /**
     * Packs the page key and mode into the arguments so they survive fragment recreation.
     */
    public static NordaRex_GetChallengeFragment create(String key, boolean isLogin) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putBoolean(ARG_IS_LOGIN, isLogin);

        NordaRex_GetChallengeFragment fragment = new NordaRex_GetChallengeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onAttach runs before onCreate, so mCallbacks is already set when the page is looked up here;
     * the key must name a NordaRex_InsertChallenge page or the cast fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String key = args.getString(ARG_KEY);
        isLogin = args.getBoolean(ARG_IS_LOGIN);

        mPage = (NordaRex_InsertChallenge) mCallbacks.onGetPage(key);

        // Records this page once in the activity's addedPages map, using the map's current size as
        // its order index; with two pages already recorded it gets 2, and recreating the fragment
        // keeps that index.
        if (!(((NordaRex_WizardAccount) getActivity()).addedPages.containsKey(NordaRex_WizardAccount.PageAdded.GetChallengePage))) {
            ((NordaRex_WizardAccount) getActivity()).addedPages.put(NordaRex_WizardAccount.PageAdded.GetChallengePage, ((NordaRex_WizardAccount) getActivity()).addedPages.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_four_all_get_challenge, container, false);

        if(isLogin) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Entrar");
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Cadastro");
        }
        createBottomBar(rootView);

        mEditText1 = (EditText) rootView.findViewById(R.id.challenge1);
        mEditText2 = (EditText) rootView.findViewById(R.id.challenge2);
        mEditText3 = (EditText) rootView.findViewById(R.id.challenge3);
        mEditText4 = (EditText) rootView.findViewById(R.id.challenge4);
        mEditText5 = (EditText) rootView.findViewById(R.id.challenge5);
        mEditText6 = (EditText) rootView.findViewById(R.id.challenge6);

        TextView tvTips = (TextView) rootView.findViewById(R.id.tv_tips);
        TextView ask = (TextView) rootView.findViewById(R.id.tv_ask);

        // With no question text on the page, the prompt, tip and boxes become INVISIBLE rather
        // than GONE, so the layout keeps their space.
        if (mPage.getAsk() == null) {

            tvTips.setVisibility(View.INVISIBLE);
            ask.setVisibility(View.INVISIBLE);

            mEditText1.setVisibility(View.INVISIBLE);
            mEditText2.setVisibility(View.INVISIBLE);
            mEditText3.setVisibility(View.INVISIBLE);
            mEditText4.setVisibility(View.INVISIBLE);
            mEditText5.setVisibility(View.INVISIBLE);
            mEditText6.setVisibility(View.INVISIBLE);
        } else {
            // Question and tip pass through translateStringWizard before HTML parsing, so markup
            // tags in them are rendered as formatting.
            ask.setText(Html.fromHtml(translateStringWizard(mPage.getAsk())));

            tvTips.setText(Html.fromHtml(translateStringWizard(mPage.getTip())));

            mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText2.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText3.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText4.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText5.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText6.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        RelativeLayout resendChallenge = (RelativeLayout) rootView.findViewById(R.id.resend_challenge);
        resendChallenge.setVisibility(View.VISIBLE);
        // Resend starts the loader and logs an analytics event; the reply comes back to onSuccess
        // as SEND_SMS_CHALLENGE, or to onFailure, which stops the loader.
        resendChallenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((NordaRex_WizardAccount) getActivity()).startLoader();

                NordaRex_Analytics analytics = new NordaRex_Analytics(getActivity());
                analytics.sendEvent("account", "resend", "resend sms token");

                NordaRex_AccountCore.getNetwork().sendLoginSms(isLogin, NordaRex_GetChallengeFragment.this);
            }
        });

        ((Button) rootView.findViewById(R.id.next_button)).setText("Confirmar");

        // A freshly built view starts unlocked, so a code can be submitted again after the view is
        // recreated.
        alreadyClicked = false;

        return rootView;
    }

    /**
     * A host lacking NordaRex_PageFragmentCallbacks is rejected at attach time instead of failing
     * on first use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof NordaRex_PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (NordaRex_PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the old activity.
        mCallbacks = null;
    }

    /**
     * Moves focus back one box when delete is pressed in a box that is already empty; box 1 has no
     * earlier box. Returning false lets the box still handle the key itself.
     */
    private View.OnKeyListener backFocusOnKeyListener(final EditText editText) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete key pressed
                if ((keyCode == KeyEvent.KEYCODE_DEL)) {
                    // If the edittext is empty, focus on the previous
                    if (editText.getText().toString().isEmpty()) {
                        if (v.getId() == mEditText2.getId()) {
                            mEditText1.requestFocus();
                        } else if (v.getId() == mEditText3.getId()) {
                            mEditText2.requestFocus();
                        } else if (v.getId() == mEditText4.getId()) {
                            mEditText3.requestFocus();
                        } else if (v.getId() == mEditText5.getId()) {
                            mEditText4.requestFocus();
                        } else if (v.getId() == mEditText6.getId()) {
                            mEditText5.requestFocus();
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Keeps a box to one character and moves focus: a non-empty box hands focus to nextView, an
     * emptied box to previousView, which is null only for the first box.
     */
    private TextWatcher getAutoChangeFocusWatcher(final View previousView, final EditText editText, final View nextView) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A second character typed into a filled box keeps only the newest, so "3"
                // followed by "7" becomes "7". This setText runs the watcher again with one
                // character, which then moves focus on.
                if (s.length() > 1) {
                    editText.setText(s.toString().substring(s.length() - 1));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0) {
                    nextView.requestFocus();
                } else {
                    if(previousView != null) {
                        previousView.requestFocus();
                    }
                }
            }
        };
    }

    /**
     * Puts the caret after the existing character on focus, so new input is appended and the
     * one-character trim keeps the new digit.
     */
    private View.OnFocusChangeListener getOnFocusListener(final EditText editText) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setSelection(editText.getText().length());
                }
            }
        };
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs rootView from onCreateView, so it runs here once the view exists.
        updateContentTextView();

        // Every box gets the delete listener; boxes 1 to 5 get the shared watcher linking each to
        // its neighbours, with no previous box for box 1.
        mEditText1.setOnKeyListener(backFocusOnKeyListener(mEditText1));
        mEditText2.setOnKeyListener(backFocusOnKeyListener(mEditText2));
        mEditText3.setOnKeyListener(backFocusOnKeyListener(mEditText3));
        mEditText4.setOnKeyListener(backFocusOnKeyListener(mEditText4));
        mEditText5.setOnKeyListener(backFocusOnKeyListener(mEditText5));
        mEditText6.setOnKeyListener(backFocusOnKeyListener(mEditText6));

        mEditText1.addTextChangedListener(getAutoChangeFocusWatcher(null, mEditText1, mEditText2));
        mEditText1.setOnFocusChangeListener(getOnFocusListener(mEditText1));

        mEditText2.addTextChangedListener(getAutoChangeFocusWatcher(mEditText1, mEditText2, mEditText3));
        mEditText2.setOnFocusChangeListener(getOnFocusListener(mEditText2));

        mEditText3.addTextChangedListener(getAutoChangeFocusWatcher(mEditText2, mEditText3, mEditText4));
        mEditText3.setOnFocusChangeListener(getOnFocusListener(mEditText3));

        mEditText4.addTextChangedListener(getAutoChangeFocusWatcher(mEditText3, mEditText4, mEditText5));
        mEditText4.setOnFocusChangeListener(getOnFocusListener(mEditText4));

        mEditText5.addTextChangedListener(getAutoChangeFocusWatcher(mEditText4, mEditText5, mEditText6));
        mEditText5.setOnFocusChangeListener(getOnFocusListener(mEditText5));

        // The last box has its own watcher because it has no next box: a digit submits through
        // onClickNextButton, and clearing it moves focus back to box 5. updateView runs first on
        // every change.
        mEditText6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 1) {
                    mEditText6.setText(s.toString().substring(s.length() - 1));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateView();

                if(s.toString().length() > 0) {
                    onClickNextButton();
                } else {
                    mEditText5.requestFocus();
                }
            }
        });
        mEditText6.setOnFocusChangeListener(getOnFocusListener(mEditText6));
    }

    /**
     * When hidden, the keyboard is closed; when the wizard's current fragment is this type, the
     * instruction is refreshed and box 1 focused. Each block catches any exception, such as a null
     * activity or view, so this never throws.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        try {
            // mEditText6 is null until onCreateView has run, so the keyboard is only touched once
            // the view has been built.
            if(mEditText6 != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (((NordaRex_WizardAccount)getActivity()).getCurrentFragment() instanceof NordaRex_GetChallengeFragment) {
                updateContentTextView();

                requestFocusToView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The soft keyboard is shown only if box 1 actually took focus.
     */
    public void requestFocusToView() {
        if (mEditText1.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText1, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Applies the library fonts to the whole view and writes the instruction into
     * android.R.id.title; it reads rootView, so it only works after onCreateView.
     */
    public void updateContentTextView() {
        NordaRex_SystemUtils.overrideFonts(getContext(), rootView);

        TextView tvContent = (TextView) rootView.findViewById(android.R.id.title);

        String htmlString = translateStringWizard("Insira o código que enviamos por <destaque>SMS</destaque> para confirmar as informações");

        tvContent.setText(Html.fromHtml(htmlString));
    }

    /**
     * The first call locks and submits; later calls do nothing until onSuccess or onFailure clears
     * alreadyClicked.
     */
    @Override
    public void onClickNextButton() {
        if(!alreadyClicked){
            alreadyClicked = true;

            NordaRex_SystemUtils.hideKeyboard(getActivity());

            validateChallenge();
        }
    }

    public void validateChallenge() {
        ((NordaRex_WizardAccount) getActivity()).startLoader();

        // Each box holds at most one character, so boxes "1" to "6" give "123456"; an empty box
        // shortens the code rather than leaving a gap.
        challenge = mEditText1.getText().toString() + mEditText2.getText().toString() + mEditText3.getText().toString() +
                mEditText4.getText().toString() + mEditText5.getText().toString() + mEditText6.getText().toString();

        // Stored before branching because completeLoginWithChallenge reads the code back from
        // NordaRex_TempUser.
        NordaRex_TempUser.getInstance().setChallenge(challenge);

        if(isLogin) {
            completeLoginWithChallenge();
        } else {
            // Sign-up path: the server's verdict comes back as VALIDATE_CHALLENGE.
            NordaRex_AccountCore.getNetwork().validateSmsOrEmailChallenge(challenge, this, getContext());
        }
    }

    /**
     * Builds the completeLogin body from NordaRex_TempUser: device info, login token and the
     * stored code, plus optional accountData, geolocation and third-party fields. The reply
     * arrives as COMPLETE_LOGIN.
     */
    private void completeLoginWithChallenge() {
        JsonObject accountData = new JsonObject();
        // Each accountData field is added only when the activity's flag asks for it and the value
        // is set; the name must also be non-empty.
        if(((NordaRex_WizardAccount)getActivity()).needsNameInLogin && NordaRex_TempUser.getInstance().getFullName() != null && !NordaRex_TempUser.getInstance().getFullName().isEmpty()) {
            accountData.addProperty("fullName", NordaRex_TempUser.getInstance().getFullName());
        }
        if(((NordaRex_WizardAccount)getActivity()).needsCpfInLogin && NordaRex_TempUser.getInstance().getUserCPF() != null) {
            // Strips every non-digit, so "123.456.789-09" is sent as "12345678909".
            accountData.addProperty("cpf", NordaRex_TempUser.getInstance().getUserCPF().replaceAll("[^\\d]", ""));
        }
        if(((NordaRex_WizardAccount)getActivity()).needsBirthdateInLogin && NordaRex_TempUser.getInstance().getFormattedBirthdate() != null) {
            accountData.addProperty("birthdate", NordaRex_TempUser.getInstance().getFormattedBirthdate());
        }

        JsonObject loginData = new JsonObject();
        NordaRex_Device nordaRexDevice = new NordaRex_Device();
        loginData.add("device", nordaRexDevice.getDeviceGson(getContext()));
        loginData.addProperty("loginToken", NordaRex_TempUser.getInstance().getTempToken());
        loginData.addProperty("challenge", NordaRex_TempUser.getInstance().getChallenge());

        // accountData is left out entirely when no field was added, rather than sent as an empty
        // object.
        if (accountData.size() > 0) {
            loginData.add("accountData", accountData);
        }

        JsonObject location = NordaRex_SystemUtils.getLocation();
        // Geolocation is included only when a location is available.
        if (location != null) {
            loginData.add("geolocation", location);
        }

        String packageName = getActivity().getApplicationContext().getPackageName();

        // Third-party fields are added only for social login with a stored social token. nativeSDK
        // is true only when the host package is exactly "com.nordarex.marketplace".
        if(((NordaRex_WizardAccount)getActivity()).isSocialLogin() && NordaRex_TempUser.getInstance().getSocialToken() != null) {
            loginData.addProperty("thirdPartyAccount", NordaRex_Lib4all.getInstance().getThirdPartyLoginAppName());
            loginData.addProperty("thirdPartyToken", NordaRex_TempUser.getInstance().getSocialToken());
            loginData.addProperty("thirdPartyType", NordaRex_TempUser.getInstance().getSocialType());
            loginData.addProperty("nativeSDK", packageName.equals("com.nordarex.marketplace"));
        }

        NordaRex_AccountCore.getNetwork().completeLogin(loginData, this);
    }

    /**
     * Runs after a sign-up code is accepted: clears all six boxes, which fires their watchers and
     * box 6's updateView, stores the choice under the "_" key of the page data, saves the code
     * again and advances through the base class's onClickNextButton, bypassing this class's
     * alreadyClicked guard.
     */
    private void setChoice(String choice) {
        mEditText1.setText("");
        mEditText2.setText("");
        mEditText3.setText("");
        mEditText4.setText("");
        mEditText5.setText("");
        mEditText6.setText("");
        mPage.getData().putString("_", choice);
        NordaRex_TempUser.getInstance().setChallenge(challenge);

        super.onClickNextButton();
    }

    @Override
    public void onSuccess(Object data, int code, int idService) {
        // Cleared first so any reply, success or not, allows a new submission.
        alreadyClicked = false;

        switch (NordaRex_ConsumerService.TAG.getType(idService)) {
            case SEND_SMS_CHALLENGE:
                ((NordaRex_WizardAccount) getActivity()).stopLoader();

                // A resend shows the confirmation dialog only for NO_CONTENT; any other code just
                // stops the loader.
                if (NordaRex_ServerCode.getType(code) == NordaRex_ServerCode.NO_CONTENT) {
                  ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Código reenviado por SMS.", "Em instantes você receberá um SMS contendo um código.", "Ok", false);
                }
          	    break;
            case VALIDATE_CHALLENGE:
                // A rejected code only shows a toast, leaving the user on this step to retry.
                if (NordaRex_ServerCode.getType(code) == NordaRex_ServerCode.SUCCESS) {
                    ((NordaRex_WizardAccount) getActivity()).stopLoader();

                    NordaRex_TempUser.getInstance().setPhoneValidated(true);

                    setChoice("new");
                } else {
                    Toast.makeText(getActivity(), "Código de validação inválido.", Toast.LENGTH_SHORT).show();
                }
                break;
            // Login chain: the session token is saved for later calls, then the card list is
            // requested, then account data; each step starts the next only on SUCCESS.
            case COMPLETE_LOGIN:
                if (NordaRex_ServerCode.getType(code) == NordaRex_ServerCode.SUCCESS) {
                    JsonObject jsonObject = (JsonObject) data;

                    String sessionToken = jsonObject.get("sessionToken").getAsString();
                    NordaRex_SessionToken.setSessionToken(sessionToken);

                    NordaRex_AccountCore.getNetwork().getUserCardList(getContext(), this);
                } else {
                    JsonObject jsonObject = (JsonObject) data;
                    if(jsonObject.has("error")) {
                        JsonObject errorObject = jsonObject.get("error").getAsJsonObject();
                        // A failed login shows a fixed message for error code "4.36" and the raw
                        // error object for any other code; a reply without "error" shows nothing.
                        if(errorObject.get("code").getAsString().equalsIgnoreCase("4.36")) {
                            Toast.makeText(getActivity(), "Senha inválida", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), errorObject.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GETTING_ACCOUNT_CARD_LIST:
                if (NordaRex_ServerCode.getType(code) == NordaRex_ServerCode.SUCCESS) {
                    NordaRex_AccountCore.getNetwork().getAccountData(this);
                }
                break;
            case GETTING_ACCOUNT_DATA:
                if (NordaRex_ServerCode.getType(code) == NordaRex_ServerCode.SUCCESS) {
                    ((NordaRex_WizardAccount) getActivity()).stopLoader();
                    // Only at the end of the login chain does the loader stop and the wizard
                    // advance.
                    super.onClickNextButton();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The three login-chain services fail silently beyond stopping the loader; every other service
     * shows a dialog.
     */
    @Override
    public void onFailure(Throwable reason, int idService) {
        alreadyClicked = false;

        ((NordaRex_WizardAccount) getActivity()).stopLoader();

        switch (NordaRex_ConsumerService.TAG.getType(idService)) {
            case COMPLETE_LOGIN:
                break;
            case GETTING_ACCOUNT_CARD_LIST:
                break;
            case GETTING_ACCOUNT_DATA:
                break;
            default:
                // For HTTP errors the body is parsed as JSON and its error.message is shown; a
                // body without "error" gets the generic text, and a read or parse failure is
                // printed with no dialog.
                if (reason instanceof HttpException) {
                    try {
                        HttpException error = (HttpException) reason;
                        String errorResponse = error.response().errorBody().string();
                        JSONObject errorObject = new JSONObject(errorResponse);
                        if(errorObject.has("error")) {
                            String message = errorObject.getJSONObject("error").getString("message");
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", message, "Ok", true);
                        } else {
                            ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ((NordaRex_WizardAccount) getActivity()).showCustomDialog("Atenção", "Erro ao se comunicar com o servidor.", "Ok", true);
                }
                break;
        }
    }
}
