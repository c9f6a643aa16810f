/*
 * Shows instructions for enabling GPS, with a reason text personalized by the user's first name,
 * and passes the enable button tap to the host activity. The host is captured in onAttach and must
 * implement OnSetGPSConfigListener, or attaching throws a RuntimeException. The reference is
 * cleared in onDetach. On view creation the button is wired, the reason text is formatted with the
 * name and the library fonts are applied to the whole view tree.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class NordaRex_SetGPSInstructionsFragment extends Fragment {

    private OnSetGPSConfigListener mListener;

    public NordaRex_SetGPSInstructionsFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle, so getArguments in onCreate returns a bundle rather than
     * null.
     */
    public static NordaRex_SetGPSInstructionsFragment newInstance() {
        NordaRex_SetGPSInstructionsFragment fragment = new NordaRex_SetGPSInstructionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_four_all__set_gpsinstructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_gpsConfig_habilitate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on onAttach having stored the host, since there is no null check here.
                mListener.onGPSConfigScreenButton();
            }
        });

        // The resource string is used as a format pattern that receives the customer name as its
        // argument.
        String commonText = getResources().getString(R.string.newSignup_enableGPS_Config);
        // The name defaults to empty so the sentence still formats when no name can be read.
        String customerName = "";
        try{
            // Takes the first word of the full name with a leading space, for example "Ana Souza"
            // becomes " Ana". Any exception while reading it, such as a missing name, leaves the
            // empty default in place.
            customerName = " " + NordaRex_Lib4all.getFullName().split(" ")[0];
        }catch (Exception e){

        }

        TextView reasonTV = (TextView) view.findViewById(R.id.textview_gpsInstructionsFrag_reasontext);

        reasonTV.setText(String.format(commonText, customerName));
        NordaRex_SystemUtils.overrideFonts(this.getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSetGPSConfigListener) {
            mListener = (OnSetGPSConfigListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSetGPSConfigListener {
        void onGPSConfigScreenButton();
    }
}
