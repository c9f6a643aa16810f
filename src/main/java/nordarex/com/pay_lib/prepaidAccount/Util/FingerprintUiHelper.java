/*
 * Drives one fingerprint authentication on an ImageView and a TextView and reports the result
 * through Callback. startListening checks for hardware and enrolled fingerprints, starts
 * FingerprintManager.authenticate with a fresh CancellationSignal and shows the idle icon.
 * stopListening cancels that session. Failure and help events show a warning that reverts to the
 * hint after ERROR_TIMEOUT_MILLIS. An error this class did not cause, or a success, posts the
 * matching Callback method after a delay so the user sees the state first. mSelfCancelled, shared
 * by stopListening and onAuthenticationError, keeps a cancellation made here from being reported
 * as an error.
 */
package nordarex.com.pay_lib.prepaidAccount.Util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.R;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Used twice: how long a warning stays before mResetErrorTextRunnable restores the hint, and
     * the wait before Callback.onError runs.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    private final FingerprintManager mFingerprintManager;
    private CancellationSignal mCancellationSignal;

    /**
     * Set by stopListening before it cancels, so the error event the cancellation produces is
     * ignored. Cleared again on each startListening.
     */
    private boolean mSelfCancelled;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private final Context context;
    private final String receiverName;
    private final String receiverPhone;
    private final String sMsg;
    private final int limit;

    public FingerprintUiHelper(final Context context, FingerprintManager fingerprintManager,
                               ImageView icon, TextView errorTextView, Callback callback, String receiverName, String receiverPhone, String sMsg, int limit) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
        this.context = context;
        this.receiverName = receiverName;
        this.receiverPhone = receiverPhone;
        this.sMsg = sMsg;
        this.limit = limit;
    }

    /**
     * False when no manager was given, when the device has no sensor, or when no fingerprint is
     * enrolled.
     */
    public boolean isFingerprintAuthAvailable() {
        if (mFingerprintManager == null) return false;
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }


    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // When authentication is unavailable, nothing starts and the icon is left unchanged.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A cancelled CancellationSignal stays cancelled, so each session needs its own.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // The null check makes a repeat call, or a call before startListening, do nothing.
        if(mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }


    // FingerPrintManager Callbacks
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Cancelling through stopListening also ends in this callback, and the flag keeps that
        // case silent.
        if (!mSelfCancelled) {
            showError("Digital não reconhecida. Tente novamente");
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError("Digital não reconhecida. Tente novamente");
    }

    @Override
    public void onAuthenticationFailed() {
        showError("Digital não reconhecida. Tente novamente");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending reset so the hint does not overwrite the success text during the
        // delay.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText("Digital Reconhecida");
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        // Removing the reset first restarts the timer. After rapid failures, the warning stays for
        // a full timeout after the last one.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Restores the idle look: hint colour, hint string and default icon.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color, null));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Implemented by the host to learn the final outcome. Each method runs from a Runnable posted
     * on the icon view after its delay.
     */
    public interface Callback {

        void onAuthenticated();

        void onError();
    }
}
