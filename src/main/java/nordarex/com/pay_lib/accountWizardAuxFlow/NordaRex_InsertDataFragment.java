/*
 * Collects account data one item at a time from a queue of NordaRex_InsertedAdditionalData steps.
 * Each step reuses the same header, input field and continue button. onStart copies requiredData
 * into the working queue auxData and shows its head. The continue button cleans and validates the
 * text, then sends it with the session token through
 * NordaRex_UserManager.updateUserInfoWithAction. On success the value is stored in savedData and
 * the next step is shown; when the queue is empty, all values and completion go to the host, which
 * must implement OnFragmentInteractionListener.
 */
package nordarex.com.pay_lib.accountWizardAuxFlow;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.dalraro.masks.InputMask;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_CpfCnpjTextWatcher;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_InsertDataFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_InsertDataFragment extends Fragment {

    /**
     * Attached only while the "cpf" step is shown; kept in a field so the next
     * setForAdditionalData call can detach it before reusing the input.
     */
    private NordaRex_CpfCnpjTextWatcher cpfMask;
    /**
     * Attached only while the "birthdate" step is shown; detached the same way as cpfMask when the
     * step changes.
     */
    private InputMask birthDateMask;

    /**
     * newInstance stores an empty HashMap under this key, and onCreate reads it back into
     * savedData.
     */
    private static final String ARG_SAVED_DATA = "saved_data_required";
    private static final String ARG_SESSION_TOKEN = "sessionToken_to_update_data";
    private String savedSessionToken;

    private TextInputLayout input_layout_name;
    /**
     * Chosen per data key in setForAdditionalData and shown by markField when validation fails.
     */
    private String errorMessage;
    private TextView header;
    private AppCompatEditText formfield;
    private Button continueButton;

    /**
     * Working queue copied from requiredData in onStart; each successful save takes the next step
     * from its head, and an empty queue means the last step was just saved.
     */
    private LinkedList<NordaRex_InsertedAdditionalData> auxData;
    /**
     * Set directly on the instance by newInstance, not through the arguments, so onStart needs a
     * fragment built by newInstance with a non-empty list. Its head is kept equal to the step on
     * screen.
     */
    private LinkedList<NordaRex_InsertedAdditionalData> requiredData;
    /**
     * Collects every value the server accepted, keyed by data key, and is reported whole after the
     * last step.
     */
    private HashMap<String, String> savedData;

    private NordaRex_InsertDataFragment.OnFragmentInteractionListener mListener;

    public NordaRex_InsertDataFragment() {
        // Required empty public constructor
    }

    /**
     * The step list goes into a field while the token and an empty result map go into the
     * arguments.
     */
    public static NordaRex_InsertDataFragment newInstance(LinkedList<NordaRex_InsertedAdditionalData> required,
                                                         String sessionToken) {
        NordaRex_InsertDataFragment fragment = new NordaRex_InsertDataFragment();
        Bundle args = new Bundle();
        fragment.requiredData = required;
        args.putSerializable(ARG_SAVED_DATA, new HashMap<>());
        args.putString(ARG_SESSION_TOKEN, sessionToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            savedData = (HashMap<String, String>) getArguments().getSerializable(ARG_SAVED_DATA);
            savedSessionToken = getArguments().getString(ARG_SESSION_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_insert_data, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        header = view.findViewById(R.id.textview_insertDataFrag_header);
        formfield = view.findViewById(R.id.input_insertDataFrag_dataField);
        continueButton = view.findViewById(R.id.button_insertDataFrag_continue);
        input_layout_name = view.findViewById(R.id.input_layout_name);

        NordaRex_SystemUtils.overrideFonts(getContext(), view);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NordaRex_InsertDataFragment.OnFragmentInteractionListener) {
            mListener = (NordaRex_InsertDataFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // LinkedList.clone makes a shallow copy, so taking steps off auxData leaves requiredData
        // intact. remove() throws NoSuchElementException if the list is empty.
        auxData = (LinkedList<NordaRex_InsertedAdditionalData>) requiredData.clone();

        setForAdditionalData(auxData.remove());
        // The soft keyboard is requested only when the field actually took focus.
        if(formfield.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(formfield, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        Bundle args = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * onFragmentAddedData gets a one-entry map after each intermediate step and the full savedData
     * after the last. onFragmentFinishedAdding follows only the last step.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentAddedData(HashMap<String, String> list);
        void onFragmentFinishedAdding();
    }

    /**
     * Reconfigures the shared views for one step and rebinds the continue button, so its listener
     * always captures the step on screen.
     */
    private void setForAdditionalData(final NordaRex_InsertedAdditionalData key) {
        header.setText(key.getHeaderLabel());
        input_layout_name.setHint(key.getInputTextHint());
        formfield.setInputType(key.getInputType());

        // Detaches the previous step's masks before the text is cleared and a new mask is
        // attached, so an old format is not applied to the new field.
        formfield.removeTextChangedListener(cpfMask);
        formfield.removeTextChangedListener(birthDateMask);
        formfield.setText("");

        try{
            HashMap<String, String> prevData = NordaRex_Lib4all.getAddedFields();
            if(key.getDataKey().equals("birthdate")){
                errorMessage = "Data inválida";
                birthDateMask = new InputMask (formfield, "##/##/####");
                formfield.addTextChangedListener (birthDateMask);

                // Only the birthdate step is prefilled. The value is set after the mask is
                // attached, so it is shown formatted.
                if(prevData.containsKey(key.getDataKey())){
                    formfield.setText(prevData.get(key.getDataKey()));
                }

            }
            else{
                if(key.getDataKey().equals("cpf")) {
                    errorMessage = "CPF inválido";
                    cpfMask = new NordaRex_CpfCnpjTextWatcher(formfield);
                    formfield.addTextChangedListener(cpfMask);
                }
                else {
                    // Any key other than "birthdate" or "cpf" gets this message and no mask.
                    errorMessage = "Nome inválido";

                }
            }

            input_layout_name.setErrorEnabled(false);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());
                String text = formfield.getText().toString();

                // The cleaned text, not the displayed text, is both validated and sent.
                final String cleanedField = key.getCleaner().onCleanField(text);

                // An invalid value shows the error and sends no request; the user can edit and
                // press again.
                if(!key.getVerificator().isValid(cleanedField)){
                    markField(true);
                    return;
                }
                markField(false);

                // The overlay covers the window's decor view and is stopped in both the success
                // and the failure callback.
                final NordaRex_LoadingAnimation load =
                        new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                load.start();


                // Each request carries only the current step's key and value.
                HashMap<String, String> newData = new HashMap<>();
                newData.put(key.getDataKey(), cleanedField);

                final NordaRex_UserManager usrMg = NordaRex_UserManager.getInstance();

                usrMg.updateUserInfoWithAction(newData, savedSessionToken, new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject response) {
                        load.stop();

                        formfield.removeTextChangedListener((TextWatcher) key.getInputTextWatcher());
                        savedData.put(key.getDataKey(), cleanedField);

                        // With auxData empty this was the last step, so the full map goes to the
                        // host, followed by the finish signal.
                        if(auxData.isEmpty()){
                            if(mListener != null) {
                                mListener.onFragmentAddedData(savedData);
                                mListener.onFragmentFinishedAdding();
                            }
                        }
                        else{
                            NordaRex_InsertedAdditionalData newKey = auxData.remove();
                            // Drops the step just saved so requiredData's head matches newKey. For
                            // example, with [name, cpf, birthdate], saving name leaves [cpf,
                            // birthdate], and a later onStart resumes at cpf.
                            requiredData.remove();

                            setForAdditionalData(newKey);

                            // Intermediate steps report only the pair just saved, not the
                            // accumulated savedData.
                            HashMap<String, String> newData = new HashMap<>();
                            newData.put(key.getDataKey(), cleanedField);
                            if(mListener != null) {
                                mListener.onFragmentAddedData(newData);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        load.stop();

                        throwable.printStackTrace();
                        // For HTTP errors the error body is parsed as JSON and logged; parse
                        // failures are only printed.
                        if (throwable instanceof HttpException) {
                            try {
                                JSONObject body = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                Log.d("logout de conta 4al", body.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // If the fragment is no longer attached, no dialog is shown. The step
                        // stays on screen so it can be retried.
                        if(getContext() == null) {
                            return;
                        }
                        new AlertDialog.Builder(getContext())
                                .setTitle("Erro ao adicionar dados")
                                .setMessage("Por favor, verifique sua conexão e/ou os dados inseridos.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                });


            }
        });
    }

    /**
     * Shows errorMessage on the input layout, or clears the error state.
     */
    private void markField(boolean error) {
        if (error) {
            input_layout_name.setError(errorMessage);
            input_layout_name.setErrorEnabled(true);
        }
        else {
            input_layout_name.setErrorEnabled(false);
        }
    }
}
