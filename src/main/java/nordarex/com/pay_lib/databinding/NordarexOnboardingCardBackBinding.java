package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.R;

/**
 * Binding of nordarex_onboarding_card_back, the back of the card preview included by
 * nordarex_fragment_credit_card. llCardBack is the root, whose background shows the brand.
 */
public class NordarexOnboardingCardBackBinding extends NordaRex_BaseBinding {
    public final LinearLayout llCardBack;
    public final TextView tvCardCvv;

    public NordarexOnboardingCardBackBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The include's id replaces the root's own id, so the root is taken as it is.
        llCardBack = (LinearLayout) root;
        tvCardCvv = (TextView) root.findViewById(R.id.tv_card_cvv);
        setRootTag(root);
        invalidateAll();
    }

    public static NordarexOnboardingCardBackBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexOnboardingCardBackBinding(bindingComponent, view);
    }
}
