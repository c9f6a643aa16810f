/*
 * Shows an explanation screen before the add-card step. It fills a formatted string resource with
 * the user's first name, logs a screen view and hands the continue click to the host activity,
 * which must implement OnRationalListener as onAttach requires.
 */
package nordarex.com.pay_lib.accountWizardAuxFlow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_AddCCRationaleFragment extends Fragment {

    private OnRationalListener mListener;

    public NordaRex_AddCCRationaleFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_four_all__add_ccrationale, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String msg;
        try{
            // The first word of the library's full name fills the format; any exception here, such
            // as a missing name, switches to the persisted user JSON.
            msg = String.format(getResources().getString(R.string.newflux_addcc_rationale), NordaRex_Lib4all.getFullName().split(" ")[0]);
        }catch (Exception e){
            JSONObject user = NordaRexPayment.getPersistedUser();
            String fullName = "";
            try {
                // The fallback adds a leading space, so "Maria Silva" yields " Maria" here but
                // "Maria" on the primary path; a JSONException leaves the empty string.
                fullName = " " + user.getString("fullName").split(" ")[0];
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            msg = String.format(getResources().getString(R.string.newflux_addcc_rationale), fullName);
        }
        ((TextView) view.findViewById(R.id.textview_addCCRationaleFrag_rationale)).setText(msg);


        // seta todas as fontes
        NordaRex_SystemUtils.overrideFonts(getContext(), view);

        //GA
        NordaRex_Analytics NordaRex_Analytics = new NordaRex_Analytics(getActivity());
        // Sent on every view creation, so recreating the view logs the screen again.
        NordaRex_Analytics.sendDataScreen("permissao_cadastro_cartao");

        view.findViewById(R.id.newSignup_button_AddCCRationale_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is only set between onAttach and onDetach.
                mListener.onRationaleButtonClicked();
            }
        });


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRationalListener) {
            mListener = (OnRationalListener) context;
        } else {
            // Checking at attach time makes a wrong host fail as soon as the fragment is attached,
            // not at the first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnRationalListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    public interface OnRationalListener {
        void onRationaleButtonClicked();
    }
}
