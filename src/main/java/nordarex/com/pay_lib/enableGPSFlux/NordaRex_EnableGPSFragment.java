/*
 * Shows the first step of the location flow. After its view is created, it logs the screen,
 * applies the library fonts and wires one button to the host's onAsksGPSEnabling. The host
 * activity is the only listener; it is captured in onAttach and dropped in onDetach. The boolean
 * passed to newInstance travels through the fragment arguments, so it survives recreation.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_Analytics;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_EnableGPSFragment extends Fragment {
    public static final String ARG_ASKS_CC = "user_should_add_creditCard";

    private boolean askForCreditCard;

    /**
     * Set in onAttach and cleared in onDetach, so it holds the host only while the fragment is
     * attached.
     */
    private OnEnablingUserGeoLoc mListener;

    public NordaRex_EnableGPSFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the flag in arguments rather than a field, so the system restores it when it
     * recreates the fragment with the empty constructor.
     */
    public static NordaRex_EnableGPSFragment newInstance(boolean userShouldAddCreditCard) {
        NordaRex_EnableGPSFragment fragment = new NordaRex_EnableGPSFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ASKS_CC, userShouldAddCreditCard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is created directly, which leaves the flag false.
        if (getArguments() != null) {
            askForCreditCard = getArguments().getBoolean(ARG_ASKS_CC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_enable_gps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new NordaRex_Analytics(getActivity()).sendDataScreen("permissao_localizacao");

        view.findViewById(R.id.button_enableGPSFrag_showAskWindow)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAsksGPSEnabling();
            }

        });

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEnablingUserGeoLoc) {
            mListener = (OnEnablingUserGeoLoc) context;
        } else {
            // Fails fast when the host does not implement the callback, since the button depends
            // on it.
            throw new RuntimeException(context.toString()
                    + " must implement OnEnablingUserGeoLoc");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnEnablingUserGeoLoc {
        void onAsksGPSEnabling();
    }
}
