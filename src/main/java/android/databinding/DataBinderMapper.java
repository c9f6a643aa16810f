/*
 * Answers DataBindingUtil's two lookups for this library's data-bound layouts: getDataBinder turns
 * a layout id and its inflated view into the generated binding, and getLayoutId turns the tag on a
 * layout's root view back into that id. Both methods list the same eleven layouts and must be kept
 * in step, because a layout present in only one cannot be bound from its tag. convertBrIdToString
 * names a binding variable by indexing a table whose order follows BR.
 */
package android.databinding;

import android.view.View;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.ActivityOnBoardingBinding;
import nordarex.com.pay_lib.databinding.FragmentNordaRexBioBinding;
import nordarex.com.pay_lib.databinding.FragmentNordaRexChallengeBinding;
import nordarex.com.pay_lib.databinding.NordarexFragmentCreditCardBinding;
import nordarex.com.pay_lib.databinding.NordarexFragmentLoginBinding;
import nordarex.com.pay_lib.databinding.NordarexFragmentNewPasswordBinding;
import nordarex.com.pay_lib.databinding.NordarexFragmentPasswordBinding;
import nordarex.com.pay_lib.databinding.NordarexFragmentPersonalDataBinding;
import nordarex.com.pay_lib.databinding.NordarexOnboardingCardBackBinding;
import nordarex.com.pay_lib.databinding.NordarexOnboardingCardFrontBinding;
import nordarex.com.pay_lib.databinding.NordarexWelcomeNewOnboardingBinding;

/**
 * Maps the data-bound layouts of the library to their binding classes, as the data-binding build
 * step generates it for DataBindingUtil. Layout ids are not constants here, so they are compared
 * one by one.
 */
class DataBinderMapper {
    /**
     * The library's minimum SDK (the manifest's minSdkVersion); ViewDataBinding reads it to decide
     * where the binding is stored on the root view.
     */
    final static int TARGET_MIN_SDK = 21;

    public DataBinderMapper() {
    }

    /**
     * Each check binds the view to its layout's binding class and passes the component through.
     * Resource ids are unique, so the checks are independent and their order does not matter.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_on_boarding) {
            return ActivityOnBoardingBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_fragment_login) {
            return NordarexFragmentLoginBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_welcome_new_onboarding) {
            return NordarexWelcomeNewOnboardingBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_fragment_password) {
            return NordarexFragmentPasswordBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_fragment_new_password) {
            return NordarexFragmentNewPasswordBinding.bind(view, bindingComponent);
        }
        // The layout name and the binding class name differ for this entry and the next, so each
        // pair is kept as written rather than derived from the layout name.
        if (layoutId == R.layout.fragment_four_all_bio) {
            return FragmentNordaRexBioBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.fragment_four_all_challenge) {
            return FragmentNordaRexChallengeBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_fragment_credit_card) {
            return NordarexFragmentCreditCardBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_fragment_personal_data) {
            return NordarexFragmentPersonalDataBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_onboarding_card_front) {
            return NordarexOnboardingCardFrontBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.nordarex_onboarding_card_back) {
            return NordarexOnboardingCardBackBinding.bind(view, bindingComponent);
        }
        // Null for an id outside the list, such as a layout that has no data binding.
        return null;
    }

    /**
     * Only layouts with a merge root bind several views; none of these layouts has one.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Layout id for a binding root tag of the form "layout/name_0", or 0 when it is not one of
     * these layouts.
     */
    int getLayoutId(String tag) {
        // A view without a tag is not a binding root, so it gets 0, the same as an unknown tag.
        if (tag == null) {
            return 0;
        }
        // Tags are the layout name after "layout/" with a "_0" suffix:
        // "layout/nordarex_fragment_login_0" gives R.layout.nordarex_fragment_login, while the
        // same tag without "_0" falls through to 0.
        if (tag.equals("layout/activity_on_boarding_0")) {
            return R.layout.activity_on_boarding;
        }
        if (tag.equals("layout/nordarex_fragment_login_0")) {
            return R.layout.nordarex_fragment_login;
        }
        if (tag.equals("layout/nordarex_welcome_new_onboarding_0")) {
            return R.layout.nordarex_welcome_new_onboarding;
        }
        if (tag.equals("layout/nordarex_fragment_password_0")) {
            return R.layout.nordarex_fragment_password;
        }
        if (tag.equals("layout/nordarex_fragment_new_password_0")) {
            return R.layout.nordarex_fragment_new_password;
        }
        if (tag.equals("layout/fragment_four_all_bio_0")) {
            return R.layout.fragment_four_all_bio;
        }
        if (tag.equals("layout/fragment_four_all_challenge_0")) {
            return R.layout.fragment_four_all_challenge;
        }
        if (tag.equals("layout/nordarex_fragment_credit_card_0")) {
            return R.layout.nordarex_fragment_credit_card;
        }
        if (tag.equals("layout/nordarex_fragment_personal_data_0")) {
            return R.layout.nordarex_fragment_personal_data;
        }
        if (tag.equals("layout/nordarex_onboarding_card_front_0")) {
            return R.layout.nordarex_onboarding_card_front;
        }
        if (tag.equals("layout/nordarex_onboarding_card_back_0")) {
            return R.layout.nordarex_onboarding_card_back;
        }
        // 0 is never a valid resource id, so callers can tell this apart from a match.
        return 0;
    }

    String convertBrIdToString(int id) {
        // Out-of-range ids, negative or 3 and above, give null instead of throwing; 1 gives
        // "viewModel" and 2 gives "viewmodel".
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        /**
         * The index of each name equals its constant in BR (_all 0, viewModel 1, viewmodel 2). The
         * two names that differ only in case are separate variables.
         */
        static String[] sKeys = new String[]{
                "_all",
                "viewModel",
                "viewmodel"};
    }
}
