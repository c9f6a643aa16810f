/*
 * Shows a settings screen where the signed-in user toggles payment e-mails, fingerprint use and
 * push notifications, opens the terms, website and contact links, and signs out. onCreate reads
 * the export and sign-out flags from the arguments, onCreateView inflates the layout and hides the
 * fingerprint row when no sensor is found, and onStart loads all three switches from the stored
 * active user and attaches the listeners. The e-mail switch is synced with the server through the
 * user manager, while turning fingerprint on runs passwordDialog, then checkPassword, then a
 * server password check before anything is persisted. switchedEMail, settingEmailFromServer and
 * resultCheckPassword are shared flags that stop switch changes made in code from being handled as
 * user actions.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NordaRex_ChangeNotificationsFragment extends Fragment {

    /**
     * Argument keys, written as Serializable booleans by instanceToExport and read back with
     * getBoolean in onCreate.
     */
    private static final String ARG_SHOW_LOGOUT = "showLogout";
    private static final String ARG_IS_EXPORT = "isExport";
    private RelativeLayout userTerms;
    private RelativeLayout signOut;
    private RelativeLayout website;
    private RelativeLayout contact;
    private SwitchCompat changeNotifications;
    private SwitchCompat switchTouchId;
    private SwitchCompat switchPushNotification;
    private NordaRex_LoadingAnimation loader;
    /**
     * Set once the user flips the e-mail switch; from then on the server's preference reply is
     * ignored so it cannot overwrite that choice.
     */
    private boolean switchedEMail = false;
    /**
     * True only while the server value is being applied to the e-mail switch, so its change
     * listener does not send the value back to the server.
     */
    private boolean settingEmailFromServer = false;
    /**
     * When true, the action bar is left alone and sign-out does not finish the host activity.
     */
    private Boolean isFragmentExported = false;
    private Boolean showLogout = false;
    /**
     * Holds for a single fingerprint listener call and is cleared at the end of that call.
     */
    private Boolean resultCheckPassword = false;


    /**
     * Builds an instance with the export flag set to true and the sign-out row visibility chosen
     * by the caller.
     */
    public static NordaRex_ChangeNotificationsFragment instanceToExport(Boolean showLogout){

        NordaRex_ChangeNotificationsFragment frag = new NordaRex_ChangeNotificationsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_IS_EXPORT,true);
        args.putSerializable(ARG_SHOW_LOGOUT, showLogout);
        frag.setArguments(args);
        return frag;

    }

    /**
     * A fragment created without arguments keeps this default and shows the sign-out row; with
     * arguments, onCreate overwrites it.
     */
    public NordaRex_ChangeNotificationsFragment() { showLogout = true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key falls back to false, so an argument bundle without the sign-out key hides
        // the row even though the constructor set it to true.
        if(getArguments() != null){
            isFragmentExported = getArguments().getBoolean(ARG_IS_EXPORT,false);
            showLogout = getArguments().getBoolean(ARG_SHOW_LOGOUT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordarex_fragment_change_notifications, container, false);

        TextView aboutVersionTextView = (TextView) view.findViewById(R.id.about_version);
            String version = "1.24.49";
            // The version is inserted into the about_version format string.
            aboutVersionTextView.setText(String.format(getString(R.string.about_version),version));

        // Only a non-exported fragment touches the action bar; the cast requires the host to be an
        // AppCompatActivity.
        if(!isFragmentExported) {
            if ((((AppCompatActivity) getActivity()).getSupportActionBar() != null)) {
                (((AppCompatActivity) getActivity()).getSupportActionBar()).show();
                (((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle("Configurações");
            }
        }

        // FingerprintManager is only available from API 23, so on older devices the row keeps the
        // visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkFingerPrintHardware(view);
        }

        return view;
    }

    private void checkFingerPrintHardware(View view){

        RelativeLayout touchIdLayout = (RelativeLayout) view.findViewById(R.id.rl_touchid);

        FingerprintManager fingerprintManager = (FingerprintManager)getContext().getSystemService(Context.FINGERPRINT_SERVICE);

        // The row is hidden only when the manager exists and reports no hardware; a null manager
        // leaves the row visible.
        if(fingerprintManager != null && !fingerprintManager.isHardwareDetected()){
            touchIdLayout.setVisibility(View.GONE);
        }
        else{
            touchIdLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every start, so the views are looked up again, the switches reloaded from the cached
     * user and the listeners reattached.
     */
    @Override
    public void onStart() {
        super.onStart();

        NordaRex_SystemUtils.overrideFonts(getContext(),getView());

        changeNotifications = (SwitchCompat) getView().findViewById(R.id.switch_notifications_receive);
        // Starts from the locally cached value; the server reply requested below may replace it.
        changeNotifications.setChecked(NordaRex_UserPersistence.getInstance().getActiveUser().isGetEmailExtracts());


        switchTouchId = (SwitchCompat) getView().findViewById(R.id.switch_touchid);
        switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getActiveUser().isUseTouchId());

        switchPushNotification = (SwitchCompat) getView().findViewById(R.id.switch_push_notification);
        switchPushNotification.setChecked(NordaRex_UserPersistence.getInstance().getActiveUser().isReceivePushNotification());

        userTerms = (RelativeLayout) getView().findViewById(R.id.rl_use_terms);

        userTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(NordaRex_Lib4all.getTermsURL()));
                startActivity(i);
            }
        });

        signOut = (RelativeLayout) getView().findViewById(R.id.rl_sign_out);

        signOut.setVisibility(showLogout?  View.VISIBLE: View.GONE);

        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out first; an exported fragment leaves its host activity open.
                NordaRexPayment.logout(getActivity());
                if(!isFragmentExported) {
                    getActivity().finish();
                }
            }
        });

        final String appWebsiteUrl = NordaRex_Lib4all.getInstance().getAppWebsiteUrl();
        final String appContactUrl = NordaRex_Lib4all.getInstance().getAppContactUrl();

        // The website row is shown and wired only when a URL is configured; otherwise it keeps its
        // layout visibility, and the same rule applies to the contact row.
        if (appWebsiteUrl != null) {
            website = (RelativeLayout) getView().findViewById(R.id.rl_website);
            website.setVisibility(View.VISIBLE);
            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(appWebsiteUrl));
                    startActivity(i);
                }
            });
        }

        if(appContactUrl != null) {
            contact = (RelativeLayout) getView().findViewById(R.id.rl_contact);
            contact.setVisibility(View.VISIBLE);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(appContactUrl));
                    startActivity(i);
                }
            });
        }

        // Requests only receivePaymentEmails; a reply updates both the switch and the cached user.
        String[] keys = {"receivePaymentEmails"};
        NordaRex_UserManager.getInstance().getUserPreferences(keys, new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                // If the user already toggled the switch, the late server value is dropped.
                if(switchedEMail) {
                    return;
                }
                // The flag wraps setChecked so the change listener sees it and skips sending an
                // update.
                settingEmailFromServer = true;
                changeNotifications.setChecked(jsonObject.get("receivePaymentEmails").getAsBoolean());
                settingEmailFromServer = false;
                NordaRex_UserPersistence.getInstance().setEmailExtracts(jsonObject.get("receivePaymentEmails").getAsBoolean());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                // Failures are only logged; for HTTP errors the body is parsed as JSON for the log
                // and any parse error is swallowed, so the switch keeps its cached value.
                if (throwable instanceof HttpException) {
                    try {
                        JSONObject jError = new JSONObject(((HttpException) throwable).response().errorBody().string());
                        Log.d("erro c servidor", jError.toString());
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        });

        changeNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                if(settingEmailFromServer) {
                    return;
                }
                // Marks the switch as user-changed so a pending server reply is ignored.
                switchedEMail = true;
                HashMap<String,Boolean> preference = new HashMap<>();
                preference.put("receivePaymentEmails", isChecked);
                // The cache is updated only on success, which is why the failure path resets the
                // switch from the cached value.
                NordaRex_UserManager.getInstance().setUserPreferences(preference, new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> voidResponse) {
                        NordaRex_UserPersistence.getInstance().setEmailExtracts(isChecked);
                        Log.d("changeNotificatons","alterado notificacoes com sucesso");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // Puts the switch back to the last stored value before reporting the
                        // error.
                        buttonView.setChecked(NordaRex_UserPersistence.getInstance().getActiveUser().isGetEmailExtracts());
                        if(e instanceof HttpException){
                            JSONObject jError = null;
                            try {
                                jError = new JSONObject(((HttpException) e).response().errorBody().string());
                                // The dialog shows error.message from the response body; if that
                                // path is missing, the JSONException is caught and no dialog
                                // appears.
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao alterar configurações")
                                        .setMessage(jError.getJSONObject("error").getString("message"))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        }
                    }
                });
            }
        });

        switchTouchId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning touch ID on requires a password check first. resultCheckPassword is set
                // by the cancel, error and wrong-password paths just before they reset the switch in
                // code, so that reset is applied without prompting again.
                if(!resultCheckPassword && isChecked){
                    // The switch stays visually on while the dialog and password check run; every
                    // rejection path resets it through resultCheckPassword.
                    passwordDialog(isChecked);
                    return;
                }else{
                    // Example: switching off calls setAskForUseTouchId(true) and then
                    // setUseTouchId(false); a reset to on after a password path only stores true.
                    if(!isChecked){
	                    NordaRex_UserPersistence.getInstance().setAskForUseTouchId(!isChecked);
                    }
                    NordaRex_UserPersistence.getInstance().setUseTouchId(isChecked);
                }

                // Consumes the one-shot flag so the next user toggle to on prompts again.
                resultCheckPassword = false;
            }
        });

        RelativeLayout pushNotificationsLayout = (RelativeLayout) getView().findViewById(R.id.rl_push_notification);

        // The push row is shown only when a push callback is registered, and its switch then takes
        // the callback's setPushNotificationState result, replacing the cached value loaded
        // earlier.
        if(NordaRex_Lib4all.getInstance().getPushCall() != null) {
            pushNotificationsLayout.setVisibility(View.VISIBLE);
            switchPushNotification.setChecked(NordaRex_Lib4all.getInstance().getPushCall().setPushNotificationState());
        }else{
            pushNotificationsLayout.setVisibility(View.GONE);
        }

        switchPushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state reaches the update handler only while a push callback is
                // registered.
                if(NordaRex_Lib4all.getInstance().getPushCall() != null) {
                    NordaRex_Lib4all.getInstance().getUpdatePushNotification().updatePushNotification(isChecked);
                }
            }
        });
    }
    /**
     * Shows the host's action bar again when not exported; any exception, such as a host without
     * an action bar, is printed and ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!isFragmentExported) {
            try {
                (((AppCompatActivity) getActivity()).getSupportActionBar()).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the host's action bar when a non-exported fragment leaves; exceptions are printed and
     * ignored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(!isFragmentExported) {
            try {
                (((AppCompatActivity) getActivity()).getSupportActionBar()).hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * isChecked is passed through to checkPassword unchanged; cancelling through the button or by
     * dismissing the dialog flags the reset and restores the switch from the stored fingerprint
     * setting.
     */
    public void passwordDialog(final Boolean isChecked) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view =  inflater.inflate(R.layout.nordarex_password_dialog,null);

        final EditText password = (EditText)  view.findViewById(R.id.password);

        alert.setView(view);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                checkPassword(password.getText().toString(), isChecked);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                // Set before setChecked so the listener call it triggers stores the value instead
                // of prompting again.
                resultCheckPassword = true;
                switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getUseTouchId());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultCheckPassword = true;
                switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getUseTouchId());
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Assumes startLoader ran first, since loader is only created there.
     */
    public void stopLoader() {
        loader.stop();
    }

    public void startLoader() {
        // A new loading overlay is attached to the window's decor view on each check.
        loader = new NordaRex_LoadingAnimation(getContext(), (ViewGroup)getActivity().getWindow().getDecorView());
        loader.start();
    }


    /**
     * Sends the session token, optional geolocation and the password; the request runs on the io
     * scheduler and results arrive on the main thread.
     */
    public void checkPassword(String password, final Boolean isChecked) {

        startLoader();
        JsonObject body = new JsonObject();
        body.addProperty("sessionToken", NordaRexPayment.getUserSessionToken());
        JsonObject geolocation = NordaRex_SystemUtils.getLocation();
        // Geolocation is left out of the body when no location is available.
        if(geolocation != null) {
            body.add("geolocation", geolocation);
        }
        body.addProperty("password", password);
        NordaRex_PrepaidAccountService
                .getAccountRetrofit(NordaRexPayment.getUserSessionToken())
                .checkPassword(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<JsonObject>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        // The loader is stopped before any branch so it never stays on screen
                        // after a failure.
                        stopLoader();
                        // Only HTTP errors carry a server error body
                        if (!(e instanceof HttpException)) {
                            // Non-HTTP failures reset the switch silently, with no dialog.
                            resultCheckPassword = true;
                            switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getUseTouchId());
                            return;
                        }
                        try {
                            JSONObject jError = new JSONObject(((HttpException) e).response().errorBody().string());
                            // With an error key, the reset waits until the user taps the dialog
                            // button; without one, the switch is reset at once.
                            if(jError.has("error"))
                                new android.app.AlertDialog.Builder(getContext())
                                        .setTitle(R.string.networkOperationErrorTitle)
                                        .setMessage(jError.getJSONObject("error").get("message").toString())
                                        .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                resultCheckPassword = true;
                                                switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getUseTouchId());
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            else {
                                resultCheckPassword = true;
                                switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getUseTouchId());
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(JsonObject s) {

                        stopLoader();
                        // On success fingerprint use is stored as on and the ask flag as false;
                        // the switch is already on, so nothing is reset.
                        if(isPasswordCorrect(s)) {
                            NordaRex_UserPersistence.getInstance().setUseTouchId(isChecked);
                            if(isChecked) {
                                NordaRex_UserPersistence.getInstance().setAskForUseTouchId(!isChecked);
                            }
                        }
                        else if(s.has("message") && !s.get("message").isJsonNull()){
                            // A wrong password with a message resets the switch first, then shows
                            // the message.
                            resultCheckPassword = true;
                            switchTouchId.setChecked(NordaRex_UserPersistence.getInstance().getUseTouchId());
                            new android.app.AlertDialog.Builder(getContext())
                                    .setTitle(R.string.networkOperationErrorTitle)
                                    .setMessage(s.get("message").getAsString())
                                    .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
    }

    /**
     * Returns false when the field is missing or not a primitive; otherwise Gson's getAsBoolean is
     * used, so true or the string "true" give true and a number such as 1 gives false.
     */
    private static boolean isPasswordCorrect(JsonObject response) {
        if (!response.has("isPasswordCorrect") || !response.get("isPasswordCorrect").isJsonPrimitive()) {
            return false;
        }
        return response.get("isPasswordCorrect").getAsBoolean();
    }
}
