/*
 * Handles clicks on the welcome screen. The close button pops the top back-stack entry, finishes
 * the activity and reports the persisted session to the library's login callback; the card button
 * stacks a card-registration fragment.
 */
package nordarex.com.pay_lib.onboarding.viewmodels;

import android.view.View;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoginCallback;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.onboarding.ui.activity.NordaRex_OnBoardingActivity;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_CreditCardFragment;
import nordarex.com.pay_lib.onboarding.ui.fragment.NordaRex_WelcomeFragment;

public class NordaRex_WelcomeViewModel {
    NordaRex_WelcomeFragment mFragment;

    public NordaRex_WelcomeViewModel(NordaRex_WelcomeFragment fragment) {
        this.mFragment = fragment;
    }

    public void onClick(View view) {
        // The callback is optional; when present it receives the saved session token, email and
        // phone, read after the activity has been told to finish.
        if (view.getId() == R.id.iv_close_alert) {
            this.mFragment.getActivity().getSupportFragmentManager().popBackStack();
            this.mFragment.getActivity().finish();
            NordaRex_LoginCallback callback = NordaRex_Lib4all.getInstance().getLoginCallback();
            if (callback != null) {
                String sessionToken = NordaRex_SessionToken.getSessionToken();
                String email = NordaRex_UserPersistence.getInstance().getUserEmail();
                String phone = NordaRex_UserPersistence.getInstance().getUserPhone();
                callback.onLogin(sessionToken, email, phone);
            }
        }

        // The card fragment is built with true and pushed on top with the tag cardAddition and the
        // back-stack name register.
        if (view.getId() == R.id.register_card) {
            ((NordaRex_OnBoardingActivity) this.mFragment.getActivity()).addFragmentOnTop(NordaRex_CreditCardFragment.newInstance(true), "cardAddition", "register");
        }
    }
}
