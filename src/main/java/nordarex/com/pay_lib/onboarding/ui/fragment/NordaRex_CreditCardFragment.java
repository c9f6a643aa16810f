/*
 * Drives a card-entry screen with a live preview card that has a front and a back face. Text
 * watchers copy the number, name, date and CVV inputs onto the preview, and the number watcher
 * reports a brand code back through onInputCardNumber, which swaps the artwork of both faces.
 * flipAnimation turns the preview with two animator sets loaded once and retargeted on every call,
 * with mIsBackVisible recording which face shows. The isLogin flag travels through the fragment
 * arguments into the view model, and onBackPressed is forwarded to that view model.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.NordarexFragmentCreditCardBinding;
import nordarex.com.pay_lib.onboarding.enums.NordaRex_CreditCardBrandEnum;
import nordarex.com.pay_lib.onboarding.interfaces.NordaRex_InputCardNumberCallback;
import nordarex.com.pay_lib.onboarding.util.NordaRex_TextWatchers;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_CreditCardViewModel;

public class NordaRex_CreditCardFragment extends Fragment implements NordaRex_InputCardNumberCallback {

    /**
     * Both sets are loaded in onCreateView and retargeted on each flip: the out set always
     * animates the face being hidden, the in set the face being shown.
     */
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;

    /**
     * False while the front face is showing, which is the state right after inflation.
     */
    private boolean mIsBackVisible = false;
    /**
     * Read right after inflation, before any watcher can change the back's background, so it holds
     * the layout's original drawable.
     */
    private Drawable mDefaultBackBackground;
    private NordarexFragmentCreditCardBinding binding;

    private boolean isLogin;

    /**
     * isLogin is stored in the arguments bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads it back; without arguments it stays false.
     */
    public static NordaRex_CreditCardFragment newInstance(boolean isLogin) {
        NordaRex_CreditCardFragment fragment = new NordaRex_CreditCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLogin", isLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isLogin = getArguments().getBoolean("isLogin");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.nordarex_fragment_credit_card, container, false);
        mDefaultBackBackground = binding.cardBackView.llCardBack.getBackground();

        findViews();
        loadAnimations();
        changeCameraDistance();

        NordaRex_CreditCardViewModel viewModel = new NordaRex_CreditCardViewModel(this, this.isLogin);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    public void flipAnimation() {

        // Each call swaps roles: on the first call the front animates out and the back in and the
        // flag becomes true; the second call reverses both and resets it.
        if (!mIsBackVisible) {
            mSetRightOut.setTarget(binding.cardFront);
            mSetLeftIn.setTarget(binding.cardBack);
            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = true;
        } else {
            mSetRightOut.setTarget(binding.cardBack);
            mSetLeftIn.setTarget(binding.cardFront);
            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = false;

        }
    }

    private void findViews() {
        // The number watcher gets this fragment as its brand callback; each watcher also receives
        // its preview text view and a default string from resources, and the number field is
        // limited to numeric input.
        binding.etCardNumber.addTextChangedListener(NordaRex_TextWatchers.cardNumberTextWatcher(binding.cardFrontView.tvCardNumber, binding.etCardNumber, getResources().getString(R.string.card_default_number), this));
        binding.etCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        binding.etCardName.addTextChangedListener(NordaRex_TextWatchers.cardNameTextWatcher(binding.cardFrontView.tvCardName, getResources().getString(R.string.card_default_name)));
        binding.etCardDate.addTextChangedListener(NordaRex_TextWatchers.cardDateTextWatcher(binding.cardFrontView.tvCardDate, binding.etCardDate, getResources().getString(R.string.card_default_date)));
        binding.etCardCvv.addTextChangedListener(NordaRex_TextWatchers.cardCvvTextWatcher(binding.cardBackView.tvCardCvv, getResources().getString(R.string.card_default_cvv)));
    }

    private void changeCameraDistance() {
        // The distance is scaled by screen density so the flip looks alike across screens, e.g.
        // density 2.0 gives 16000; a larger distance keeps the rotating face from stretching
        // toward the viewer.
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance;
        binding.cardFront.setCameraDistance(scale);
        binding.cardBack.setCameraDistance(scale);
    }

    private void loadAnimations() {
        // Needs an attached activity for the context, and the casts hold only if each animator
        // resource has a set as its root.
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.anim.nordarex_out_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.anim.nordarex_in_animation);
    }

    // Implements Interfaces
    @Override
    public void onInputCardNumber(byte transformToBrand) {
        // Separate checks per brand; a value matching none leaves both faces unchanged. DEFAULT
        // resets the front and restores the back's initial artwork.
        if (transformToBrand == NordaRex_CreditCardBrandEnum.DEFAULT.getType()) {
            binding.cardFrontView.llCardFront.setBackgroundResource(R.drawable.nordarex_card_front);
            binding.cardBackView.llCardBack.setBackground(mDefaultBackBackground);
        }
        if (transformToBrand == NordaRex_CreditCardBrandEnum.VISA.getType()) {
            binding.cardFrontView.llCardFront.setBackgroundResource(R.drawable.nordarex_visa_front);
            binding.cardBackView.llCardBack.setBackgroundResource(R.drawable.nordarex_visa_back);
        }
        if (transformToBrand == NordaRex_CreditCardBrandEnum.ELO.getType()) {
            binding.cardFrontView.llCardFront.setBackgroundResource(R.drawable.nordarex_elo_front);
            binding.cardBackView.llCardBack.setBackgroundResource(R.drawable.nordarex_elo_back);
        }
        if (transformToBrand == NordaRex_CreditCardBrandEnum.MASTERCARD.getType()) {
            binding.cardFrontView.llCardFront.setBackgroundResource(R.drawable.nordarex_master_front);
            binding.cardBackView.llCardBack.setBackgroundResource(R.drawable.nordarex_master_back);
        }
        if (transformToBrand == NordaRex_CreditCardBrandEnum.HIPERCARD.getType()) {
            binding.cardFrontView.llCardFront.setBackgroundResource(R.drawable.nordarex_hipercard_front);
            binding.cardBackView.llCardBack.setBackgroundResource(R.drawable.nordarex_hipercard_back);
        }
    }

    public void changeColor(int field, boolean isBlank){
        // Fields are numbered 1 number, 2 name, 3 date, 4 CVV; isBlank picks the red rounded
        // background, e.g. changeColor(3, true) marks the date input red, and other numbers change
        // nothing.
        int bgForm = R.drawable.nordarex_form_accountform_rounded;
        if(isBlank){
            bgForm = R.drawable.nordarex_form_accountform_rounded_red;
        }

        switch (field){
            case 1: binding.cardNumberInput.setBackground(getContext().getResources().getDrawable(bgForm)); break;
            case 2: binding.cardNameInput.setBackground(getContext().getResources().getDrawable(bgForm)); break;
            case 3: binding.cardDateInput.setBackground(getContext().getResources().getDrawable(bgForm)); break;
            case 4: binding.cardCvvInput.setBackground(getContext().getResources().getDrawable(bgForm)); break;
            default: break;
        }
    }

    public void onBackPressed(){
        binding.getViewModel().onBackPressed();
    }

    /**
     * Finishes the hosting activity, not just this fragment.
     */
    public void finishFragment(){
        getActivity().finish();
    }

}
