/*
 * Hosts the library's user settings screens in one fragment container, R.id.usermenu_manager, and
 * picks the first screen from the NordaRex_ProfileOptions value passed under SHOW_SCREEN_EXTRA.
 * Fragments call back into its public show methods to move between screens. Those methods go
 * through three helpers: replace without a back stack entry, add on top with an entry, or replace
 * with an entry. Back stack names such as "familyProfile" and "familyProfileChooseContact" let the
 * family profile callbacks unwind a whole add-member or edit flow in one step. Some options open
 * other activities instead, and when called from onCreate this activity then finishes.
 */
package nordarex.com.pay_lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.appToAppFlow.NordaRex_PaymentForm_Activity;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentChooseContactFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentChooseLimitFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentConfirmationFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditDaysOfWeek;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditHourOfSharedCardFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLimitForTransactionFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLimitMonthFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLimitNumberofTransactions;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLinktoDate;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditRecurrenceDayFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_SharedCardDetailsFragment;
import nordarex.com.pay_lib.familyProfileFlux.Nordarex_SharedCardDetailsAdvancedFragment;
import nordarex.com.pay_lib.profileEnum.NordaRex_PrepaidOption;
import nordarex.com.pay_lib.profileEnum.NordaRex_ProfileOptions;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;

/**
 * Implements the add-member and remove-shared-card callbacks so the family profile fragments can
 * hand control back here when their flow ends.
 */
public class NordaRex_ConfigManagerActivity extends AppCompatActivity implements NordaRex_AddParentConfirmationFragment.OnFinishedAddingParent, NordaRex_SharedCardDetailsFragment.OnRemoveSharedCard {

    /**
     * Cached in onCreate before any screen is shown; the back stack listener checks it for null.
     */
    private FragmentManager fm;
    /**
     * Intent extra key for a NordaRex_ProfileOptions value; onCreate reads it to choose the first
     * screen.
     */
    public static String SHOW_SCREEN_EXTRA = "show_this_fragment";
    public static String PICK_CARD_EXTRA = "pickCard_extra";
    public static String SET_DEFAULT_EXTRA = "default_extra";
    /**
     * Static, so its value is shared by every instance of this activity and outlives any one of
     * them. onCreate sets it to true before choosing the first screen and resets it only when that
     * choice throws. While it is true, the back stack listener resumes the visible fragment even
     * when the stack is empty.
     */
    private static boolean shouldReplaceFragment = false;
    private final static int RESULT_ENABLEGPS_ADD_CC = 4;

    /**
     * Request code for the add-card wizard; onActivityResult matches on it.
     */
    public static int RESULT_ADDCARD = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        // SRC_ATOP keeps the arrow's shape and alpha but paints its pixels white.
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.nordarex_shape_gradiente));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().show();

        setContentView(R.layout.nordarex_activity_user_config);

        fm = getSupportFragmentManager();
        // After every back stack change, calls onResume on the fragment now in the container so it
        // can refresh. A fragment that sat under an added one stays resumed while covered, so it
        // would not get this call when the top is popped.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fm != null && (fm.getBackStackEntryCount() > 0 || shouldReplaceFragment)) {
                    fm.findFragmentById(R.id.usermenu_manager).onResume();
                }
            }
        });

        // If the extra is absent, switching on null throws NullPointerException. A value of
        // another type throws ClassCastException. In both cases the catch resets
        // shouldReplaceFragment and shows the main menu.
        NordaRex_ProfileOptions option = (NordaRex_ProfileOptions)getIntent().getSerializableExtra(SHOW_SCREEN_EXTRA);
        try {
            shouldReplaceFragment = true;
            // Every branch passes true, so the first screen replaces the container contents and
            // has no back stack entry. For example, RECEIPT opens the prepaid balance screen and
            // finishes this activity.
            switch(option) {
                case USERDATA:
                    showUserData(true);
                    break;
                case RECEIPT:
                    showStatements(true);
                    break;
                case SUBSCRIPTIONS:
                    showSubscriptionList(true);
                    break;
                case PAYMENTMETHODS:
                    showPaymentMethods(true);
                    break;
                case SETTINGS:
                    changeNotifications(true);
                    break;
                case HELP:
                    showHelper(true);
                    break;
                case ABOUT:
                    showAbout(true);
                    break;
                case FAMILY:
                    showFamily(true);
                    break;
                default:
                    showMainMenu(true);
                    break;
            }
        } catch(Exception e) {
            shouldReplaceFragment = false;
            showMainMenu(true);
        }

    }

    /**
     * Each show method takes the same flag. True replaces the container contents without a back
     * stack entry. False adds the new fragment above the current one with an unnamed entry, so
     * Back or the up button returns to the screen below.
     */
    public void showMainMenu(boolean shouldReplaceCurrentLayout) {
        if(shouldReplaceCurrentLayout)
            fm.beginTransaction().replace(R.id.usermenu_manager, new NordaRex_MainMenuFragment()).commit();
        else
            addFragmentOnTop(new NordaRex_MainMenuFragment(), null);
    }

    public void showUserData(boolean shouldReplaceCurrentLayout) {
        if(shouldReplaceCurrentLayout)
            replaceFragment(new NordaRex_MyDataFragment(), null);
        else
            addFragmentOnTop(new NordaRex_MyDataFragment(), null);
    }

    public void showUserConfig(boolean shouldReplaceCurrentLayout) {
        if(shouldReplaceCurrentLayout)
            replaceFragment(new NordaRex_UserConfigurationsFragment(), null);
        else
            addFragmentOnTop(new NordaRex_UserConfigurationsFragment(), null);
        
    }

    /**
     * Opens the prepaid balance screen rather than a fragment. With true, as from onCreate, this
     * activity also finishes, so leaving that screen does not return here.
     */
    public void showStatements(boolean shouldReplaceCurrentLayout) {
        NordaRexPayment.openPrepaidScreen(NordaRex_PrepaidOption.PrepaidOptionBalance, this);
        if(shouldReplaceCurrentLayout)
            finish();

    }

    public void showSubscriptionList(boolean shouldReplaceCurrentLayout) {
        if(shouldReplaceCurrentLayout)
            replaceFragment(NordaRex_SubscritionList.newInstance(), null);
        else
            addFragmentOnTop(NordaRex_SubscritionList.newInstance(), null);
    }

    /**
     * Without a flag it always adds on top, keeping the caller's screen below.
     */
    public void showSubscriptionList() {
        addFragmentOnTop(NordaRex_SubscritionList.newInstance(), null);
    }

    /**
     * Same pattern as showStatements, but for the payment form activity.
     */
    public void showPaymentMethods(boolean shouldReplaceCurrentLayout) {
        startActivity(new Intent(this, NordaRex_PaymentForm_Activity.class));
        if(shouldReplaceCurrentLayout)
            finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fonts are reapplied to the whole window view tree on every resume, so fragments shown
        // since the last resume are included.
        NordaRex_SystemUtils.overrideFonts(this, getWindow().getDecorView());
    }

    /**
     * Starts the account wizard with extra "type" set to 1, for a result under RESULT_ADDCARD;
     * onActivityResult then shows the card list.
     */
    public void showAddCard(ArrayList<PAYTYPE> forbiddenTypes, ArrayList<Integer> forbbidenBrands)
     {
        Intent intent = new Intent(this, NordaRex_WizardAccount.class);
        intent.putExtra("type", 1);

        startActivityForResult(intent, RESULT_ADDCARD);
    }

    /**
     * "familyProfile" becomes the fragment tag when replacing and the back stack name when adding.
     * The completion callbacks pop entries by that name.
     */
    public void showFamilyProfile(boolean shouldReplaceCurrentLayout) {
        getSupportActionBar().setTitle("Perfil família");

        if(shouldReplaceCurrentLayout)
            replaceFragment(new NordaRex_FamilyProfileFragment(), "familyProfile");
        else
            addFragmentOnTop(new NordaRex_FamilyProfileFragment(), "familyProfile");

    }

    /**
     * The entry named "familyProfileChooseContact" marks the start of the add-member steps; the
     * callbacks pop back to it inclusively.
     */
    public void showChooseContactFragment() {
        getSupportActionBar().setTitle("Membro");

        addFragmentOnTop(new NordaRex_AddParentChooseContactFragment(), "familyProfileChooseContact");
    }


    /**
     * The limit and confirmation steps reuse the name "familyProfile", so they are removed
     * together when the flow ends.
     */
    public void showChooseMonthlyLimitFragment(NordaRex_CreditCardSharedDetails sharedCardDetails, byte person, String firstName, String linkToDate, String phoneNumber, String imageUrl) {

        getSupportActionBar().setTitle("Limite");

        addFragmentOnTop(NordaRex_AddParentChooseLimitFragment.newInstance(sharedCardDetails, person, firstName, linkToDate, phoneNumber, imageUrl), "familyProfile");
    }

    /**
     * Reuses the limit fragment in update mode, keyed by uuid, with the current limit.
     */
    public void showChangeMonthlyLimitFragment(String limit, String uuid) {

        getSupportActionBar().setTitle("Limite");

        addFragmentOnTop(NordaRex_AddParentChooseLimitFragment.updateLimitInstance(limit, uuid), "familyProfile");
    }



    @Override
    public void onAddParentSuccess() {
        // Pops the most recent "familyProfileChooseContact" entry and everything above it, then
        // the "familyProfile" entries the same way, and adds a new family profile fragment on top.
        // A name not on the stack leaves it unchanged. The pops and the add are queued and run in
        // this order.
        fm.popBackStack("familyProfileChooseContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFamilyProfile(false);
    }

    @Override
    public void onAddParentCanceled() {
        // Cancelling unwinds the stack exactly as success does.
        fm.popBackStack("familyProfileChooseContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFamilyProfile(false);
    }

    public void showConfirmationFragment(NordaRex_CreditCardSharedDetails sharedCardDetails, byte person, String firstName, String linkToDate, String phoneNumber, String imageUrl, int dayRestart, int monthlyLimit) {
        getSupportActionBar().setTitle("Confirmação");

        addFragmentOnTop(NordaRex_AddParentConfirmationFragment.newInstance(sharedCardDetails, person, firstName, linkToDate, phoneNumber, imageUrl, dayRestart, monthlyLimit), "familyProfile");
    }

    public void showSharedCardDetailsFragment(NordaRex_CreditCardSharedDetails sharedCardDetails, String imageUrl, byte person) {
        getSupportActionBar().setTitle("Detalhes");

        // Replaces the container contents but records an entry, so Back restores the previous
        // fragment. No callback here pops by "TAG".
        replaceFragmentAddToBackStack(NordaRex_SharedCardDetailsFragment.newInstance(sharedCardDetails, imageUrl, person), "TAG");
    }

    public void showSharedCardDetailsAdvancedFragment(boolean isParent, NordaRex_CreditCardSharedDetails sharedCardDetails, String imageUrl, byte person) {
        getSupportActionBar().setTitle("Detalhes");

        replaceFragmentAddToBackStack(Nordarex_SharedCardDetailsAdvancedFragment.newInstanceUpdate(isParent, sharedCardDetails, imageUrl, person), "TAG");
    }

    public void addSharedCardDetailsAdvancedFragment(boolean isParent, NordaRex_CreditCardSharedDetails sharedCardDetails, String imageUrl, byte person, String firstName, String phoneNumber) {
        getSupportActionBar().setTitle("Detalhes");

        replaceFragmentAddToBackStack(Nordarex_SharedCardDetailsAdvancedFragment.newInstance(isParent, sharedCardDetails, imageUrl, person , firstName, phoneNumber), "TAG");
    }

    public void showSharedCardDetailsLimitMonthFragment(boolean isParent, String card, String uuid) {
        getSupportActionBar().setTitle("Definir limite mensal");

        // Edit screens share the name "familyProfileChooseContact", so an inclusive pop by that
        // name in the callbacks also removes them.
        replaceFragmentAddToBackStack(NordaRex_EditLimitMonthFragment.newInstance(isParent, card, uuid), "familyProfileChooseContact");
    }

    public void showSharedCardDetailsLimitForTransactionFragment(boolean isParent, String card, String uuid) {
        getSupportActionBar().setTitle("Definir limite por transação");

        replaceFragmentAddToBackStack(NordaRex_EditLimitForTransactionFragment.newInstance(isParent, card, uuid), "familyProfileChooseContact");
    }

    public void showSharedCardDetailsLimitOfTransactionsFragment(boolean isParent, String card, String uuid) {
        getSupportActionBar().setTitle("Definir máximo de transações");

        replaceFragmentAddToBackStack(NordaRex_EditLimitNumberofTransactions.newInstance(isParent, card, uuid), "familyProfileChooseContact");
    }

    public void showSharedCardDetailsRecurrenceDayFragment(boolean isParent, String card, String uuid) {
        getSupportActionBar().setTitle("Definir dia de restabelecimento");

        replaceFragmentAddToBackStack(NordaRex_EditRecurrenceDayFragment.newInstance(isParent, card, uuid), "familyProfileChooseContact");

    }

    public void showSharedCardDetailsDayOfWeekFragment(boolean isParent, ArrayList<Integer> daysSelected, String card, String uuid) {
        getSupportActionBar().setTitle("Definir dias da semana");

        replaceFragmentAddToBackStack(NordaRex_EditDaysOfWeek.newInstance(isParent,daysSelected, card, uuid), "familyProfileChooseContact");

    }

    public void showSharedCardDetailsHourFragment(boolean isParent, String card, String uuid) {
        getSupportActionBar().setTitle("Editar horário");

        replaceFragmentAddToBackStack(NordaRex_EditHourOfSharedCardFragment.newInstance(isParent, card, uuid), "familyProfileChooseContact");

    }

    @Override
    public void onSharedCardRemoved() {
        // Removal unwinds the same way as finishing the add-member flow.
        fm.popBackStack("familyProfileChooseContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFamilyProfile(false);
    }

    public void showSharedCardDetailsLinkToOff(boolean isParent, String card, String uuid) {
        getSupportActionBar().setTitle("Definir prazo do vínculo");

        replaceFragmentAddToBackStack(NordaRex_EditLinktoDate.newInstance(isParent, card, uuid), "familyProfileChooseContact");

    }

    /**
     * Show notification's screen
     */
    public void changeNotifications(boolean shouldReplaceCurrentLayout) {
        if(shouldReplaceCurrentLayout)
            replaceFragment(new NordaRex_ChangeNotificationsFragment(), null);
        else
            addFragmentOnTop(new NordaRex_ChangeNotificationsFragment(), null);
    }

    /**
     * Show change user data screen
     *
     * @param field - field to be changed
     * @param value - field's actual value
     */
    public void changeAccountData(String field, String value) {
        // Always added on top with an unnamed entry, so popping it returns to the screen that
        // asked for the change.
        addFragmentOnTop(NordaRex_ChangeUserDataFragment.newInstance(field, value), null);
    }

    /**
     * Shows about screen
     */
    public void showAbout(boolean shouldReplaceCurrentLayout) {
        NordaRex_AboutFragment aboutFragment = new NordaRex_AboutFragment();

        if(shouldReplaceCurrentLayout)
            replaceFragment(aboutFragment, null);
        else
            addFragmentOnTop(aboutFragment, null);
    }

    /**
     * Shows helper screen
     */
    public void showHelper(boolean shouldReplaceCurrentLayout) {
        // Opens the in-app help chat; with true, this activity finishes as in showStatements.
        NordaRexPayment.showInAppHelpChat(this);
        if(shouldReplaceCurrentLayout)
            finish();
    }

    /**
     * listener for toolbar buttons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With no back stack entries the container holds the first screen, so up closes the
            // activity; otherwise it pops one entry. super is still called for every item.
            if(getSupportFragmentManager().getBackStackEntryCount() < 1)
                finish();
            else
                getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    public void addFragmentOnTop(Fragment fragment, String tag) {
        // tag is used only as the back stack entry name, not as a fragment tag, so
        // findFragmentByTag cannot find these fragments by it.
        getSupportFragmentManager().beginTransaction().add(R.id.usermenu_manager, fragment).addToBackStack(tag).commit();
    }

    public void replaceFragment(Fragment fragment, String tag) {
        // tag is a fragment tag here, and no back stack entry is recorded, so Back does not bring
        // the replaced fragment back.
        getSupportFragmentManager().beginTransaction().replace(R.id.usermenu_manager, fragment, tag).commit();
    }

    public void replaceFragmentAddToBackStack(Fragment fragment, String tag) {
        // tag serves as both the back stack name and the fragment tag.
        getSupportFragmentManager().beginTransaction().addToBackStack(tag).replace(R.id.usermenu_manager, fragment, tag).commit();
    }

    public void addFragmentWithSlide(Fragment fragment) {
        // The four animations are enter, exit, pop enter and pop exit; the entry is named
        // "transactionDetails".
        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.nordarex_goleft_animation, R.anim.nordarex_goright_animation, R.anim.nordarex_goleft_animation, R.anim.nordarex_goright_animation).
                add(R.id.usermenu_manager, fragment).addToBackStack("transactionDetails").commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 2, the location request, is handled; other codes are ignored.
        switch (requestCode) {
            case 2: {
                // An interrupted request returns empty grantResults, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    NordaRex_Lib4all.getInstance().initLocationManager(this);
                } else {
                    // The dialog shows only when the system says a rationale should be shown,
                    // which is false after the user chose not to be asked again; then nothing
                    // happens. OK asks again for fine and coarse location with code 2, so the
                    // answer comes back here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Solicitação de permissão")
                                .setMessage("O aplicativo 4all utiliza a geolocalização para segurança de sua conta.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(NordaRex_ConfigManagerActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                }
                return;
            }

        }
    }

    /**
     * The flag is passed on as shouldReplaceCurrentLayout: true replaces the screen, false adds on
     * top.
     */
    public void showFamily(boolean isSliding) {
        showFamilyProfile(isSliding);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the card wizard is handled; a cancelled wizard leaves the screen as
        // it was.
        if(requestCode == RESULT_ADDCARD) {
            if (resultCode == RESULT_OK) {
                NordaRex_CreditCardListFragment f = new NordaRex_CreditCardListFragment();
                if (data != null && data.getBooleanExtra("addedCard", false)) {
                    f.setAnimateLast(data.getBooleanExtra("addedCard", false));
                    // Marks this activity's own launching intent, so later reads of getIntent see
                    // that a card was added.
                    getIntent().putExtra("addedCard", true);
                }
                f.setAnimateLast(true);
                // The card list is added over the current screen with an unnamed back stack entry.
                addFragmentOnTop(f, null);
            }
        }
    }
}
