package nordarex.com.pay_lib.prepaidAccount;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.prepaidAccount.core.NordaRex_PrepaidAccountService;

import java.util.concurrent.atomic.AtomicReference;

/** What the prepaid tests share: a bank slip of the logged customer, and finding what a screen shows. */
final class PrepaidTestSupport {

    private PrepaidTestSupport() {
    }

    /** A cash-in bank slip of the logged customer, as the confirm screen asks for it; the server's paymentCashIn. */
    static JsonObject generateBankSlip(int amount) throws InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("amount", amount);
        body.addProperty("paymentMode", 3);
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(NordaRexPayment.getUserSessionToken()).paymentCashIn(body).subscribe(reply::set);
        return LibraryTestSupport.await(reply).getAsJsonObject("paymentCashIn");
    }

    static int balanceOf(String sessionToken) throws InterruptedException {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        NordaRex_PrepaidAccountService.getPrepaidRetrofit(sessionToken).getBalance(null, null, null, null).subscribe(reply::set);
        return LibraryTestSupport.await(reply).get("balance").getAsInt();
    }

    static <T extends Fragment> T last(AppCompatActivity screen, Class<T> type) {
        return last(screen.getSupportFragmentManager(), type);
    }

    /** Also among the fragments a fragment holds, as the cash-in tabs sit in their host's. */
    private static <T extends Fragment> T last(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) found = type.cast(fragment);
            T held = fragment.isAdded() ? last(fragment.getChildFragmentManager(), type) : null;
            if (held != null) found = held;
        }
        return found;
    }

    /** The view of the last fragment of that type, once it has one. */
    static View shown(AppCompatActivity screen, Class<? extends Fragment> type) {
        Fragment fragment = last(screen, type);
        return fragment == null ? null : fragment.getView();
    }

    /** The text with its spaces as a person reads them (the JDK's pt-BR currency format puts a no-break space after R$). */
    static String plain(View view) {
        return ((TextView) view).getText().toString().replace('\u00a0', ' ').replaceAll(" +", " ");
    }

    /** The shown view whose text holds the given text. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
