/*
 * Asks for the user's CPF before a bank slip is issued for the amount given at creation. The next
 * button strips the input mask, sends the CPF as account data and shows a loader over the whole
 * window during the request. On success the CPF is saved locally, this fragment is popped and the
 * host NordaRex_CashInActivity shows the slip confirmation for the same amount; on failure the
 * service error is shown.
 */
package nordarex.com.pay_lib.prepaidAccount.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import nordarex.com.pay_lib.NordaRex_CpfTextWatcher;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_AccountCore;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.prepaidAccount.NordaRex_CashInActivity;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.HashMap;

public class NordaRex_PrepaidCpfFragment extends Fragment {
    private EditText etCpf;
    private NordaRex_LoadingAnimation loader;
    private static String BANK_SLIP_AMOUNT = "bank_slip_amount";

    /**
     * Slip amount from the arguments, passed on unchanged to the confirmation step; it stays 0
     * when there are no arguments.
     */
    private int bankSlipAmount;

    public NordaRex_PrepaidCpfFragment() {
        // Required empty public constructor
    }

    public static NordaRex_PrepaidCpfFragment newInstance(int bankSlipAmount) {
        NordaRex_PrepaidCpfFragment fragment = new NordaRex_PrepaidCpfFragment();
        Bundle args = new Bundle();
        args.putInt(BANK_SLIP_AMOUNT, bankSlipAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bankSlipAmount = getArguments().getInt(BANK_SLIP_AMOUNT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_four_all_prepaid_cpf, container, false);

        // Attaching the loader to the decor view lets it cover the whole window, not just this
        // fragment.
        loader = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());

        etCpf = ((EditText) v.findViewById(R.id.et_cpf));
        etCpf.addTextChangedListener(new NordaRex_CpfTextWatcher(etCpf));

        v.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        v.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRex_SystemUtils.hideKeyboard(getActivity());
                loader.start();
                // The field text carries mask characters from the watcher, so it is unmasked
                // before being sent.
                final String CPF = NordaRex_CpfCnpjUtil.unmask(etCpf.getText().toString());
                setCpf(CPF);

            }
        });

        return v;
    }

    private void setCpf(final String cpf) {
        HashMap<String, String> data = new HashMap<>();
        data.put("cpf", cpf);
        NordaRex_AccountCore.getNetwork().setAccountData(data, new NordaRex_ConsumerService.OnTaskCompleted() {
            @Override
            public void onSuccess(Object obj, int status, int version) {
                // The CPF is stored locally only after the server has accepted it.
                NordaRex_UserPersistence.getInstance().setCPF(cpf);
                loader.stop();
                // The loader is stopped first so it never stays on screen; the callback may arrive
                // after the fragment has left its activity, and then nothing else is done.
                if (getActivity() == null) {
                    return;
                }
                // Popping this fragment before showing the confirmation keeps it off the back
                // stack, so Back from the confirmation does not return to the CPF form.
                getActivity().getSupportFragmentManager().popBackStack();
                ((NordaRex_CashInActivity) getActivity()).showConfirmBankSlipFragment(bankSlipAmount);
            }

            @Override
            public void onFailure(Throwable caught, int localStatus) {
                loader.stop();
                if (getActivity() == null) {
                    return;
                }
                NordaRex_ServiceUtil.showErrorMessage(getActivity(), caught);
            }
        });
    }
}
