/*
 * Stores the session token in Paper's default book under one key, reading back "noToken" when
 * nothing was written or after clearToken.
 */
package nordarex.com.pay_lib;

import io.paperdb.Paper;

import rx.Observable;
import rx.functions.Action1;

public class NordaRex_SessionToken {

    private static String paperToken = "session Token";

    public static void setSessionToken (String sessionToken){

        // Observable.just emits once and, with no scheduler set, the write runs on the calling
        // thread.
        Observable.just(sessionToken)
                .subscribe(new Action1<String>() {
            @Override
            public void call(String sessionToken) {
                Paper.book().write(paperToken, sessionToken);
            }
        });
    }

    public static String getSessionToken () {

        return Paper.book().read(paperToken, "noToken");
    }

    public static void clearToken(){
        Paper.book().write(paperToken, "noToken");
    }
}
