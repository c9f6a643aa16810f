/*
 * Drives a six-box PIN entry screen with an editable phone number. Each PIN box gets a key
 * listener that moves focus back one box when delete is pressed on an empty box, while
 * requestPinFocus lets other code move focus to a box by its 1-based index. The phone field is
 * formatted by a text watcher, and pressing the keyboard's done action asks the bound view model
 * to change the phone number.
 */
package nordarex.com.pay_lib.onboarding.ui.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_TelefoneTextWatcher;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.databinding.FragmentNordaRexChallengeBinding;
import nordarex.com.pay_lib.onboarding.viewmodels.NordaRex_ChallengeFragmentViewModel;

public class NordaRex_ChallengeFragment extends Fragment {

    private FragmentNordaRexChallengeBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_four_all_challenge, container, false);

        NordaRex_ChallengeFragmentViewModel viewModel = new NordaRex_ChallengeFragmentViewModel(this);
        binding.setViewModel(viewModel);

        // Each box gets its own listener so the emptiness check reads that box's text; the box to
        // focus is then chosen by comparing the view id.
        binding.etPin1.setOnKeyListener(backFocusOnKeyListener(binding.etPin1));
        binding.etPin2.setOnKeyListener(backFocusOnKeyListener(binding.etPin2));
        binding.etPin3.setOnKeyListener(backFocusOnKeyListener(binding.etPin3));
        binding.etPin4.setOnKeyListener(backFocusOnKeyListener(binding.etPin4));
        binding.etPin5.setOnKeyListener(backFocusOnKeyListener(binding.etPin5));
        binding.etPin6.setOnKeyListener(backFocusOnKeyListener(binding.etPin6));

        configureLayout();

        return binding.getRoot();
    }

    private void configureLayout() {
        binding.etPhoneNumber.addTextChangedListener(new NordaRex_TelefoneTextWatcher(binding.etPhoneNumber));
        binding.etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the done action is handled; returning false leaves the event unconsumed, so
                // the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    binding.getViewModel().changePhoneNumber();
                }
                return false;
            }
        });
    }

    /**
     * Indices 1 to 6 map to etPin1 to etPin6, e.g. requestPinFocus(3) focuses etPin3; any other
     * value is ignored.
     */
    public void requestPinFocus(int pinRequestedFocus) {
        switch (pinRequestedFocus) {
            case 1:
                binding.etPin1.requestFocus();
                break;
            case 2:
                binding.etPin2.requestFocus();
                break;
            case 3:
                binding.etPin3.requestFocus();
                break;
            case 4:
                binding.etPin4.requestFocus();
                break;
            case 5:
                binding.etPin5.requestFocus();
                break;
            case 6:
                binding.etPin6.requestFocus();
                break;
            default:
                break;
        }
    }

    private View.OnKeyListener backFocusOnKeyListener(final EditText input) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Focus only moves when the box is already empty: with "7" in etPin3, the
                    // first delete reaches the field and erases the digit because onKey returns
                    // false, and the next delete finds it empty and focuses etPin2.
                    if (input.getText().toString().isEmpty()) {
                        // etPin1 has no branch, so delete on an empty first box leaves focus where
                        // it is.
                        if (view.getId() == binding.etPin2.getId()) {
                            binding.etPin1.requestFocus();
                        } else if (view.getId() == binding.etPin3.getId()) {
                            binding.etPin2.requestFocus();
                        } else if (view.getId() == binding.etPin4.getId()) {
                            binding.etPin3.requestFocus();
                        } else if (view.getId() == binding.etPin5.getId()) {
                            binding.etPin4.requestFocus();
                        } else if (view.getId() == binding.etPin6.getId()) {
                            binding.etPin5.requestFocus();
                        }
                    }
                }

                return false;
            }
        };
    }

}
