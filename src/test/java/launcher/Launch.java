/*
 * Runs one named class inside Robolectric as a single JUnit test. launch reads the class name from
 * the launch system property, then either drives an Activity to a visible, resumed state or calls
 * the class's static main. show is public so the other host classes in this package can reuse it:
 * it prints a screen's visible texts and writes a PNG under the name it is given. The class's
 * 360x640 dp qualifier sets the screen size the activities are built with.
 */
package launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts Android code here, with Robolectric as the host (README: "Start").
 * -Dlaunch=CLASS: an Activity is created, resumed and shown, its texts printed and its screen saved
 * as target/screens/NAME.png; any other class has its static main(String[]) run inside the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // When the property is unset, the empty default stops the run here, before Class.forName
        // is asked for an empty name.
        String name = System.getProperty("launch", "");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name the class to start with -Dlaunch=CLASS");
        }
        Class<?> target = Class.forName(name);
        if (Activity.class.isAssignableFrom(target)) {
            // setup() takes the activity through creation to the resumed state, and visible()
            // makes its window visible, so the decor view has content to draw.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(target.asSubclass(Activity.class)).setup().visible();
            // Runs the tasks posted to the main looper during startup, so the view tree reflects
            // them before show reads it.
            ShadowLooper.idleMainLooper();
            show(controller.get(), target.getSimpleName());
        } else {
            // The array is cast to Object so that invoke passes it as the single String[] argument
            // instead of spreading its zero elements as varargs. A missing or non-static main
            // raises an exception that fails the test.
            target.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }

    /** Prints the texts the activity's screen shows and saves the screen as a PNG under target/screens. */
    public static void show(Activity activity, String screenName) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screenName + " shows:");
        printTexts(root);
        // A tree that never had a layout pass reports zero size, and createBitmap rejects zero
        // dimensions. In that case the tree is measured at exactly 360x640 pixels and laid out at
        // the measured size.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 360x640 screen takes 921600 bytes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs creates target/screens when it is
        // absent, and a repeated screen name overwrites the earlier PNG.
        File file = new File("target/screens/" + screenName + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView falls back to its hint when its text is empty. For example, empty text
            // with the hint "Email" prints "(hint) Email", and a view with neither text nor hint
            // prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(hint) " + text.getHint() : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        // Children are visited depth-first in child order, so lines are printed in the order of
        // the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
