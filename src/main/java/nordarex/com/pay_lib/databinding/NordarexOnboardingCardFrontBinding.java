package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.R;

/**
 * Binding of nordarex_onboarding_card_front, the front of the card preview included by
 * nordarex_fragment_credit_card. llCardFront is the root, whose background shows the brand.
 */
public class NordarexOnboardingCardFrontBinding extends NordaRex_BaseBinding {
    public final LinearLayout llCardFront;
    public final TextView tvCardNumber;
    public final TextView tvCardName;
    public final TextView tvCardDate;

    public NordarexOnboardingCardFrontBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The include's id replaces the root's own id, so the root is taken as it is.
        llCardFront = (LinearLayout) root;
        tvCardNumber = (TextView) root.findViewById(R.id.tv_card_number);
        tvCardName = (TextView) root.findViewById(R.id.tv_card_name);
        tvCardDate = (TextView) root.findViewById(R.id.tv_card_date);
        setRootTag(root);
        invalidateAll();
    }

    public static NordarexOnboardingCardFrontBinding bind(View view, DataBindingComponent bindingComponent) {
        return new NordarexOnboardingCardFrontBinding(bindingComponent, view);
    }
}
