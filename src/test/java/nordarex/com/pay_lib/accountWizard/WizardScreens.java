package nordarex.com.pay_lib.accountWizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.LibraryTestSupport;
import nordarex.com.pay_lib.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Using the library's screens as a person does: the page on screen, typing, tapping, waiting for frames and replies. */
final class WizardScreens {

    private WizardScreens() {
    }

    /** The view of the (pager) page on screen. */
    static View page(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible() && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page on screen");
    }

    /** Waits for the library's replies and lets the screen draw its frames meanwhile. */
    static void awaitScreen(BooleanSupplier condition) throws InterruptedException {
        LibraryTestSupport.awaitUntil(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the page on screen has the view. */
    static View awaitView(FragmentActivity activity, int id) throws InterruptedException {
        awaitScreen(() -> page(activity).findViewById(id) != null);
        return page(activity).findViewById(id);
    }

    /** Types into the page's field and taps its next button. */
    static void answer(FragmentActivity activity, int field, String text) throws InterruptedException {
        ((EditText) awaitView(activity, field)).setText(text);
        page(activity).findViewById(R.id.next_button).performClick();
    }

    /** The message of the library's dialog on screen. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }

    static <T extends Activity> ActivityController<T> started(Activity starter, Class<T> screen) {
        Intent started = shadowOf(starter).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        // A device measures a new window again once it is shown (insets, soft input); Robolectric
        // measures it once.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        remeasure(controller.get().getWindow().getDecorView());
        controller.get().getWindow().getDecorView().requestLayout();
        return controller;
    }

    private static void remeasure(View view) {
        view.forceLayout();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            remeasure(((ViewGroup) view).getChildAt(i));
        }
    }
}
