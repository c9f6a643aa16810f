/*
 * Keeps a session token and customer id in Paper storage under fixed keys. setSession writes each
 * value on RxJava's computation scheduler and returns before the writes finish. A getSessionToken
 * or isSessionActive call made right after it may therefore not see the new token yet.
 * clearSession deletes both keys on the calling thread. Only the token has a getter, and a session
 * counts as active whenever a token is stored.
 */
package nordarex.com.pay_lib;

import io.paperdb.Paper;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NordaRex_PaylySession {
    public static  String balanceType = "payly";
    private static String paylyPaperSessionToken = "paylySessionToken";
    private static String paylyPaperCustomerId = "paylyCustomerId";

    public static void setSession(String customerId, String sessionToken) {
        Observable.just(sessionToken).subscribeOn(Schedulers.computation()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                Paper.book().write(paylyPaperSessionToken, s);
            }
        });
        Observable.just(customerId).subscribeOn(Schedulers.computation()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                Paper.book().write(paylyPaperCustomerId, s);
            }
        });

    }

    public static String getSessionToken() {
        return Paper.book().read(paylyPaperSessionToken, null);
    }

    public static void clearSession() {
        Paper.book().delete(paylyPaperSessionToken);
        Paper.book().delete(paylyPaperCustomerId);
    }

    public static boolean isSessionActive() {
        if (getSessionToken() != null) {
            return true;
        } else {
            return false;
        }
    }
}
