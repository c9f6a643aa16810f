/*
 * Hosts the card list fragment, with card selection turned on, inside a screen whose action bar
 * has a white up arrow and a gradient background; the up arrow closes the screen.
 */
package nordarex.com.pay_lib.appToAppFlow;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import nordarex.com.pay_lib.NordaRex_CreditCardListFragment;
import nordarex.com.pay_lib.R;

/**
 * Payment methods of the profile: the user's cards, where one is made the default by touching it,
 * removed, or a new one added.
 */
public class NordaRex_PaymentForm_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_payment_form);

        // getSupportActionBar returns null when the theme has no action bar, so the styling is
        // skipped in that case instead of failing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
            // SRC_ATOP paints white only over the icon's opaque pixels, so the arrow keeps its
            // shape.
            upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
            getSupportActionBar().setElevation(0);
        }

        // After recreation the fragment manager restores the list it already holds, so a new list
        // is built only on first creation.
        if (savedInstanceState == null) {
            NordaRex_CreditCardListFragment cardList = new NordaRex_CreditCardListFragment();
            cardList.setSelectCard(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.framelayout_paymentform_cards, cardList)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
