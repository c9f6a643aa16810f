/*
 * Shows the stored account values and turns each row tap into a call on the hosting
 * NordaRex_ConfigManagerActivity, which opens the matching screen. The three account rows pass the
 * server field key together with the current value from the stored user. onResume reads the stored
 * user again on every call, so values changed on another screen appear when this one returns. The
 * fragment must be hosted by NordaRex_ConfigManagerActivity, because every tap casts getActivity()
 * to it.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

/**
 * Account settings list of NordaRex_ConfigManagerActivity: the name, e-mail and phone, each opening
 * its edit screen, and the notification and about screens.
 */
public class NordaRex_UserConfigurationsFragment extends Fragment {

    public NordaRex_UserConfigurationsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_user_configurations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The second argument is the server key and the third the stored JSON key. Only e-mail and
        // phone use different names, matching getStoredValue in NordaRex_ChangeUserDataFragment.
        setEditRow(view.findViewById(R.id.rl_userconfig_name), "fullName", "fullName");
        setEditRow(view.findViewById(R.id.rl_userconfig_email), "emailAddress", "email");
        setEditRow(view.findViewById(R.id.rl_userconfig_phone), "phoneNumber", "phone");

        view.findViewById(R.id.rl_userconfig_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity) getActivity()).changeNotifications(false);
            }
        });

        view.findViewById(R.id.rl_userconfig_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showAbout(false);
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    /**
     * field is the server key the edit screen changes, userKey the key of the stored user JSON.
     */
    private void setEditRow(View row, final String field, final String userKey) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, not when the row is set up, so a value edited in the meantime
                // is passed on. It is null when the key is missing, and the edit screen then falls
                // back to the stored user itself.
                String value = NordaRexPayment.getPersistedUser().optString(userKey, null);
                ((NordaRex_ConfigManagerActivity) getActivity()).changeAccountData(field, value);
            }
        });
    }

    /**
     * Also called by the activity when a screen above this one is closed, so edited values show.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Returns early when called while no view exists, since there are no rows to fill yet.
        if (getView() == null) {
            return;
        }
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Configurações da conta");
        }

        // optString without a default gives "" for a missing key, so an absent value shows as an
        // empty row. The phone appears exactly as stored, including any 55 prefix.
        JSONObject user = NordaRexPayment.getPersistedUser();
        ((TextView) getView().findViewById(R.id.textview_userconfig_name)).setText(user.optString("fullName"));
        ((TextView) getView().findViewById(R.id.textview_userconfig_email)).setText(user.optString("email"));
        ((TextView) getView().findViewById(R.id.textview_userconfig_phone)).setText(user.optString("phone"));
    }
}
