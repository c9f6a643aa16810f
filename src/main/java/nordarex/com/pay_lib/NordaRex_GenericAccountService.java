/*
 * Bound service that returns the binder of a new NordaRex_AccountAuthenticator on each bind, so
 * the system's account requests reach that authenticator.
 */
package nordarex.com.pay_lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NordaRex_GenericAccountService extends Service {

    public NordaRex_GenericAccountService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        NordaRex_AccountAuthenticator authenticator = new NordaRex_AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
