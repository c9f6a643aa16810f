package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.LinearLayout;

import nordarex.com.pay_lib.R;

/**
 * Binding of activity_on_boarding. The layout has no variables; onBoardingView is the root, the
 * anchor of the activity's snackbars.
 */
public class ActivityOnBoardingBinding extends NordaRex_BaseBinding {
    public final LinearLayout onBoardingView;

    public ActivityOnBoardingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        onBoardingView = (LinearLayout) root.findViewById(R.id.on_boarding_view);
        setRootTag(root);
        invalidateAll();
    }

    public static ActivityOnBoardingBinding bind(View view, DataBindingComponent bindingComponent) {
        return new ActivityOnBoardingBinding(bindingComponent, view);
    }
}
