/*
 * Keeps the logged-in identity as an Android account of type "nordarex.pay_lib.account".
 * saveSharedSessionAccount packs name, email and phone into the account name through
 * builtSharedSessionIdentifier. getSharedSessionAccountUser returns that packed name, and getName,
 * getEmail and getPhone split it back apart. removeSharedSessionAccount deletes every account of
 * the type.
 */
package nordarex.com.pay_lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

public class NordaRex_SharedSessionUtil {

    /**
     * Format is "name|email|phone", with the phone passed through NordaRex_CpfCnpjUtil.unmask. A
     * '|' inside name or email shifts the fields read by getName, getEmail and getPhone.
     */
    public static String builtSharedSessionIdentifier(String name, String email, String phone) {
        return name + "|" + email + "|" + NordaRex_CpfCnpjUtil.unmask(phone);
    }

    public static String getSharedSessionAccountUser(Context context){
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("nordarex.pay_lib.account");
        if(accounts.length > 0){
            return accounts[0].name;//If a user has multiples sessions the first is always get
        }
        return null;
    }

    public static boolean saveSharedSessionAccount(Context context, String name, String email, String phone){
        try{
            AccountManager am = AccountManager.get(context);
            String nameIdentifier = builtSharedSessionIdentifier(name, email, phone);
            Account account = new Account(nameIdentifier, "nordarex.pay_lib.account");
            // The account is stored with an empty password and no extras. addAccountExplicitly
            // returns false when it cannot add the account, for example when one with the same
            // name and type already exists, and any exception also yields false.
            String authToken = "";
            return am.addAccountExplicitly(account, authToken, null);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static void removeSharedSessionAccount(Context context){
        try{
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("nordarex.pay_lib.account");
            for(Account account : accounts){
                // On API 22 and later, removal goes through removeAccountExplicitly. Older
                // versions use the asynchronous removeAccount with an empty callback, so the
                // account may still exist when this method returns.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    accountManager.removeAccountExplicitly(account);
                }else {
                    accountManager.removeAccount(account,
                            new AccountManagerCallback<Boolean>() {
                                /**
                                 * {@inheritDoc}
                                 *
                                 * @param future
                                 */
                                @Override
                                public void run(AccountManagerFuture<Boolean> future) {

                                }
                            }, new Handler());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * getName splits without a limit, while getEmail and getPhone pass -1 so that trailing empty
     * fields are kept. For example, "n||" gives an email of "" and a phone of "" instead of an
     * index exception.
     */
    public static String getName(String identifierSession){
        return identifierSession.split("\\|")[0];
    }

    public static String getEmail(String identifierSession){
        return identifierSession.split("\\|", -1)[1];
    }

    public static String getPhone(String identifierSession){
        return identifierSession.split("\\|", -1)[2];
    }
}
