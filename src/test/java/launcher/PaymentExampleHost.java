package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nordarex.com.pay_lib.example.PaymentExampleActivity;
import nordarex.server.PaymentServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The payment library's example with the host's part (README: "Start"): the payment server
 * stand-in starts on a free loopback port, nordarex.server.url points the library at it, the
 * example activity starts, its login button is clicked and the library's first screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PaymentExampleHost {

    @Test
    public void start() throws Exception {
        PaymentServerStub server = new PaymentServerStub();
        // start(0) binds the server to a free port and returns its URL, which is then set as
        // nordarex.server.url.
        System.setProperty("nordarex.server.url", server.start(0));
        // The finally block stops the server and clears the property even when a step fails, so
        // later tests in the same JVM do not see a stale URL.
        try {
            Activity example = Robolectric.buildActivity(PaymentExampleActivity.class).setup().visible().get();
            Launch.show(example, "PaymentExampleActivity");
            button((ViewGroup) example.findViewById(android.R.id.content), "Entrar").performClick();
            // Robolectric does not start the activity on a click. It records the intent, and
            // getNextStartedActivity takes that intent off the recorded list.
            Intent started = shadowOf(example).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity is built with the recorded intent, so any extras the click added reach
            // the new screen.
            Activity shown = Robolectric.buildActivity(screen, started).setup().visible().get();
            ShadowLooper.idleMainLooper();
            Launch.show(shown, screen.getSimpleName());
        } finally {
            server.stop();
            System.clearProperty("nordarex.server.url");
        }
    }

    /**
     * Searches depth-first for the first Button whose text equals the given text. contentEquals
     * compares any CharSequence, including a styled text. When a subtree holds a match, that
     * subtree is searched a second time to return the match. If nothing matches, the result is
     * null.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup && button((ViewGroup) child, text) != null) return button((ViewGroup) child, text);
        }
        return null;
    }
}
