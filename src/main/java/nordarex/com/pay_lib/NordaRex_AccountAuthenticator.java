/*
 * Serves AccountManager requests for this account type with a small set of answers. addAccount
 * returns an intent for the library's wizard and hasFeatures reports no features. Every other
 * operation throws UnsupportedOperationException, so token, credential and property requests for
 * these accounts fail.
 */
package nordarex.com.pay_lib;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;

/**
 * Authenticator of the shared-session accounts (type "nordarex.pay_lib.account") that
 * NordaRex_SharedSessionUtil keeps after a login. Adding an account from the system settings opens
 * the library's login; the accounts hold no credentials or tokens of their own.
 */
public class NordaRex_AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public NordaRex_AccountAuthenticator(Context context) {
        super(context);
        // Kept for building the wizard intent in addAccount.
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, NordaRex_WizardAccount.class);
        // The wizard chooses its flow from this "type" extra.
        intent.putExtra("type", 2);
        // The response travels with the intent so the started screen can report the outcome of the
        // add request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT tells AccountManager to launch that intent rather than treat
        // the bundle as a finished result, so nothing is started here.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Answers false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
