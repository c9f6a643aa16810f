/*
 * Shows the screen that asks the user to turn on phone location, and hands the enable tap to the
 * host activity. When the view is created it reports a "permissao_gps" screen view to analytics,
 * wires the button and applies the library fonts to the whole view tree. The host is captured in
 * onAttach and must implement OnPhoneLocFragmentInteraction, or attaching throws. The reference is
 * cleared in onDetach, so a tap that arrives after detach does nothing.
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

/**
 * {@link Fragment} subclass.
 */
public class NordaRex_EnablePhoneLocFragment extends Fragment {
    /**
     * Host activity that receives the enable-GPS tap; set in onAttach and null after onDetach.
     */
    private OnPhoneLocFragmentInteraction mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_four_all__enable_phone_loc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_Analytics analytics = new NordaRex_Analytics(this.getActivity());
        analytics.sendDataScreen("permissao_gps");

        view.findViewById(R.id.button_enablePhoneLoc_enableGPS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed();
            }
        });
        // Runs after the views are inflated, so every text view in this layout gets the overridden
        // font.
        NordaRex_SystemUtils.overrideFonts(this.getContext(), view);
    }

    /**
     * Forwards the tap only while a host is attached; when the listener is null the call is
     * dropped.
     */
    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onClickToEnableGPS();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails fast here with a RuntimeException
        // rather than later on the first tap.
        if (context instanceof OnPhoneLocFragmentInteraction) {
            mListener = (OnPhoneLocFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback the host implements to react to the enable-GPS button.
     */
    public interface OnPhoneLocFragmentInteraction {
        void onClickToEnableGPS();
    }
}
