/*
 * A compound view used as the standard button: each constructor inflates the standard button
 * layout into itself, then inflateLayout tints the background with the configured component color
 * and sets the label font. All of this is skipped in edit mode, where the layout editor builds
 * views, so the label stays null there and setText would fail.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NordaRex_ComponentButton extends RelativeLayout {
    private TextView textView;

    private ProgressBar loadingView;
    public NordaRex_ComponentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // No parent is set yet in a constructor, so getRootView returns this view and the
            // layout's children are added to the button itself.
            inflate(context, R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView());
            inflateLayout();
        }
    }

    public NordaRex_ComponentButton(Context context) {
        super(context);

        if (!isInEditMode()) {

            inflate(context, R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView());

            inflateLayout();
        }
    }

    public NordaRex_ComponentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {

            inflate(context, R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView());

            inflateLayout();
        }
    }

    public void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and the result discarded; the views found below come
        // from the constructor's inflate.
        inflater.inflate(R.layout.nordarex_button_standardbutton, (ViewGroup) getRootView(), false);
        if(NordaRex_Lib4all.getInstance().isColorChanged()){
            RelativeLayout buttonContainer = (RelativeLayout) findViewById(R.id.rl_standardbutton);
            int color = NordaRex_Lib4all.getInstance().getNordarexComponentsColor();

                // A hex color is used as an ARGB value directly; otherwise the value is treated as
                // a color resource id and resolved through ContextCompat. SRC mode replaces the
                // background's pixels with that color.
                if (NordaRex_Lib4all.getInstance().isHexaColor()) {
                    buttonContainer.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                } else {
                    buttonContainer.getBackground().setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC);
                }

        }
        textView = (TextView) findViewById(R.id.textview_stdButton_buttontext);

        //Set Font
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");
        textView.setTypeface(tf);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

    }

    /**
     * Needs inflateLayout to have run, since textView is only assigned there.
     */
    public void setText(String s){
        textView.setText(s);
    }
}
