/*
 * Runs the final signup screen: onCreateView binds a view model and creates the consumer service
 * and a window-wide loader. A click on the next control gathers the signup data held in the
 * NordaRex_TempUser singleton, the "pw" argument and the bound username and bio into one
 * completeCustomerCreation request. On success the returned session token and id are copied into
 * the service, the temp user, the global session-token holder and user persistence before the
 * welcome screen is shown; on failure an error message is shown. hasCompleteAccountData is shared
 * with onDestroyView, which logs out while it is still false.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;
import nordarex.com.pay_lib.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.core.NordaRex_ServiceCallback;
import nordarex.com.pay_lib.databinding.FragmentNordaRexBioBinding;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_BioFragmentViewModel;
import nordarex.com.pay_lib.prepaidAccount.Util.NordaRex_ServiceUtil;

/**
 * Last onboarding step. It collects a username and bio, then completes customer creation with the
 * data gathered in NordaRex_TempUser. If that never succeeds, the session is logged out when the
 * view is destroyed.
 */
public class NordaRex_BioFragment extends Fragment implements View.OnClickListener, NordaRex_ServiceCallback {

    private FragmentNordaRexBioBinding binding;
    private NordaRex_BioFragmentViewModel viewModel;
    private NordaRex_ConsumerService service;
    private NordaRex_LoadingAnimation loader;

    /**
     * Counts retries in onFailure: the first failure moves it from 0 to 1 and calls
     * sendAccountDataToServer, and the second finds 1 and stops the loader.
     */
    private int retrys = 0;
    /**
     * True once a creation callback succeeds; onDestroyView reads it to decide whether to log out,
     * and a failed creation sets it back to false.
     */
    private boolean hasCompleteAccountData = false;

    public static NordaRex_BioFragment newInstance() {
        return new NordaRex_BioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_four_all_bio, container, false);
        viewModel = new NordaRex_BioFragmentViewModel(this);
        binding.setViewModel(viewModel);
        // One service instance serves both the creation call and the logout in onDestroyView, and
        // the success handler stores the new session token on it.
        service = new NordaRex_ConsumerService(null);
        loader = new NordaRex_LoadingAnimation(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView());
        return binding.getRoot();
    }

    @Override
    public void onClick(View view) {
        // The tag must be a String; because the only case falls through to default, any tag string
        // starts customer creation.
        switch ((String) view.getTag()) {
            case "onClickNext":
            default:
                completeCustomerCreation();
        }
    }

    public void sendAccountDataToServer() {
        loader.start();
    }

    /**
     * Used when this fragment itself is the callback: it stops the loader, marks the data complete
     * and shows the welcome screen, without storing any session data.
     */
    @Override
    public void onSuccess(JsonObject result) {
        loader.stop();
        hasCompleteAccountData = true;
        ((NordaRex_OnBoardingActivity) getActivity()).showWelcomeScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        if(retrys < 1) {
            retrys++;
            sendAccountDataToServer();
        } else {
            loader.stop();
        }
    }

    public TextInputLayout getUserNameView(){
        return binding.usernameInput;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the view goes away before any creation success, the service is logged out; after a
        // success nothing is called here.
        if(!hasCompleteAccountData) {
            service.logout(null);
        }
    }

    private void completeCustomerCreation() {
        loader.start();
        String tempToken = NordaRex_TempUser.getInstance().getTempToken();
        String phone = NordaRex_TempUser.getInstance().getPhoneWithoutMask();
        String email = NordaRex_TempUser.getInstance().getUserEmail();
        String cpf = NordaRex_TempUser.getInstance().getUserCPF();
        String birthDate = NordaRex_TempUser.getInstance().getFormattedBirthdate();
        String name = NordaRex_TempUser.getInstance().getFullName();
        String challenge = NordaRex_TempUser.getInstance().getChallenge();
        // The password comes from the fragment arguments under "pw", falling back to an empty
        // string when the key is absent.
        String password = this.getArguments().getString("pw", "");
        // Username and bio come from the view model's observable fields and can be null, which the
        // success handler checks before persisting them.
        String username = viewModel.userName.get();
        String bio = viewModel.userBio.get();

        // An anonymous callback is passed here, so this request's results never reach the
        // fragment's own onSuccess and onFailure.
        service.completeCustomerCreation(tempToken, username, bio, phone, email, cpf, name, birthDate, challenge, password,
                new NordaRex_ServiceCallback() {
            @Override
            public void onSuccess(JsonObject data) {
                loader.stop();
                service.setSessionToken(data.get("sessionToken").getAsString());
                NordaRex_TempUser.getInstance().setTempToken(data.get("sessionToken").getAsString());
                // The session id is read two ways, as an int turned into text for the temp user
                // and as a string for persistence, so a JSON number 42 becomes "42" in both.
                NordaRex_TempUser.getInstance().setSessionId(String.valueOf(data.get("sessionId").getAsInt()));
                NordaRex_SessionToken.setSessionToken(data.get("sessionToken").getAsString());
                NordaRex_UserPersistence.getInstance().setSessionId(data.get("sessionId").getAsString());
                NordaRex_UserPersistence.getInstance().setFullName(NordaRex_TempUser.getInstance().getFullName());
                NordaRex_UserPersistence.getInstance().setUserEmail(NordaRex_TempUser.getInstance().getUserEmail());
                NordaRex_UserPersistence.getInstance().setUserPhone(NordaRex_TempUser.getInstance().getUserPhone());
                if(NordaRex_TempUser.getInstance().getUserCPF() != null) {
                    NordaRex_UserPersistence.getInstance().setCPF(NordaRex_TempUser.getInstance().getUserCPF());
                }
                if(NordaRex_TempUser.getInstance().getFormattedBirthdate() != null) {
                    NordaRex_UserPersistence.getInstance().setBirthdate(NordaRex_TempUser.getInstance().getFormattedBirthdate());
                }
                if(username != null) {
                    NordaRex_UserPersistence.getInstance().setUserName(username);
                }
                if(bio != null) {
                    NordaRex_UserPersistence.getInstance().setBioDescription(bio);
                }
                // Set before clearFragments so that, if clearing destroys this view, onDestroyView
                // sees the success and skips the logout.
                hasCompleteAccountData = true;
                ((NordaRex_OnBoardingActivity) getActivity()).clearFragments();
                choiceNextPage();
            }
            @Override
            public void onFailure(Throwable t) {
                loader.stop();
                hasCompleteAccountData = false;
                NordaRex_ServiceUtil.showErrorMessage(getActivity(), t);
            }
        }, getContext());

    }

    private void choiceNextPage() {
        ((NordaRex_OnBoardingActivity) getActivity()).showWelcomeScreen();
    }

    public AppCompatEditText getUserNameEditText() {
        return binding.etCompleteName;
    }

}
