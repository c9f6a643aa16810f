package nordarex.com.pay_lib;

import io.paperdb.Paper;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NordaRex_SessionToken {

    private static String paperToken = "session Token";

    public static void setSessionToken (String sessionToken){

        // The write runs on the computation scheduler, so a read right after may still return the
        // old token.
        Observable.just(sessionToken).subscribeOn(Schedulers.computation())
                .subscribe(new Action1<String>() {
            @Override
            public void call(String sessionToken) {
                Paper.book().write(paperToken, sessionToken);
            }
        });
    }

    public static String getSessionToken () {

        // "noToken" means no token, both as the default and after clearToken.
        return Paper.book().read(paperToken, "noToken");
    }

    public static void clearToken(){
        Paper.book().write(paperToken, "noToken");
    }
}
