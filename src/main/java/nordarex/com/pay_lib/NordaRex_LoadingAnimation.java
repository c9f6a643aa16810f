package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Full-screen loading overlay added to and removed from a parent ViewGroup. One inflated layout is
 * reused across start()/stop() cycles.
 */
public class NordaRex_LoadingAnimation {

    public enum Colors {
        DEFAULTGREEN,
        BLUE_PARK
    }

    ViewGroup mParentView = null;
    Context mContext = null;
    boolean active = false;
    RelativeLayout mBackgroundView = null;
    boolean colorChanged = false;

    public NordaRex_LoadingAnimation(Context mContext, ViewGroup parentView) {
        // We need a ViewGroup to handle the adding and removal of the animation layout
        mParentView = parentView;
        this.mContext = mContext;
        // Inflated with no root, so the overlay is not attached until start() adds it to the
        // parent.
        mBackgroundView = (RelativeLayout) View.inflate(this.mContext, R.layout.nordarex_overlay_loadinganimation_overlay, null);
        // Prevents any clicks being passed through the layout to the views underneath
        mBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public boolean isLoading() {
        return active;
    }

    /**
     * The default loader color is applied only when no setColor call has succeeded yet. The active
     * check makes a repeated start() a no-op, so the view is never added twice.
     */
    public void start() {
        if(!colorChanged) {
            // No color changed? set color first. Only the default is a resource id; a set loader
            // color is the color itself.
            int loaderColor = NordaRex_Lib4all.getInstance().getNordarexLoaderColor();
            if (loaderColor == R.color.nordaRexPrimaryColor) {
                setColor(loaderColor);
            } else {
                ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(loaderColor);
                colorChanged = true;
            }
        }
        // Return if the animation view is already active
        if(active) return;
        // Flag as active
        active = true;

        // Animation de fade em background
        Animation fadeAnim = AnimationUtils.loadAnimation(mContext, R.anim.nordarex_loadfade_animation);
        mBackgroundView.startAnimation(fadeAnim);

        // Animação de rotação no logo
        Animation rotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.nordarex_rotation_animation);
        mBackgroundView.findViewById(R.id.overlay_loading_logo).startAnimation(rotateAnim);

        // Adiciona o layout ao parent
        mBackgroundView.setVisibility(View.VISIBLE);
        // addView throws if the view already has a parent. The active flag is what keeps this from
        // happening.
        mParentView.addView(mBackgroundView);

        // Altera as fontes para padrão da aplicação
        NordaRex_SystemUtils.overrideFonts(mContext, mBackgroundView);
    }

    public void stop() {
        // Return if the view isn't active
        if(!active) return;
        // Flag as inactive
        active = false;
        // Removes the overlay from the parent and resets the flag, so a later start() can add it
        // again.
        if(mBackgroundView!=null && mParentView!=null) {
            mBackgroundView.setVisibility(View.GONE);
            mParentView.removeView(mBackgroundView);
            mBackgroundView.invalidate();
        }
    }

    /**
     * Any value, including the default green, counts as a chosen color. DEFAULTGREEN clears the
     * filter so the logo keeps its own colors.
     */
    public void setColor(NordaRex_LoadingAnimation.Colors color) {
        colorChanged = true;
        switch(color) {
            default:
            case DEFAULTGREEN:
                ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).clearColorFilter();
                break;
            case BLUE_PARK:
                ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(Color.argb(255, 36, 141, 221));
                break;
        }
    }

    /**
     * colorCode is a color resource id, not an ARGB value. If the lookup or filter call throws,
     * the exception is only printed and colorChanged stays false.
     */
    public void setColor(int colorCode) {
        try {
            ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(ContextCompat.getColor(mContext, colorCode));
            colorChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setColor(String colorString) {
        try {
            colorString = colorString.replace("#", "");
            // Parsed as long so eight hex digits also fit, then cut to int. Example: "#248DDD"
            // becomes r=36, g=141, b=221. Any alpha byte is dropped and the color is always
            // opaque. Null or non-hex input is caught and leaves colorChanged false.
            int colr = (int) Long.parseLong(colorString, 16);
            int r = (colr >> 16) & 0xFF;
            int g = (colr >> 8) & 0xFF;
            int b = (colr >> 0) & 0xFF;
            ((ImageView) mBackgroundView.findViewById(R.id.overlay_loading_logo)).setColorFilter(Color.rgb(r, g, b));
            colorChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
