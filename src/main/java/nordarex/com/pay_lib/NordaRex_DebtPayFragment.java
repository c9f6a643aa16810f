/*
 * Shows a payment web page inside a dialog and reports the outcome to a PayCallback. newInstance
 * stores the starting URL in the arguments bundle, onCreate reads it back, and onViewCreated sets
 * up the WebView and loads that URL. The WebViewClient checks every page start: a URL containing a
 * result marker reports success or failure and dismisses the dialog, and the close button reports
 * failure. The arguments bundle also carries state across the lifecycle. It holds the last started
 * URL and the WebView state that onPause saves and onStart restores.
 */
package nordarex.com.pay_lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_DebtPayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_DebtPayFragment extends DialogFragment {

    private Bundle webViewBundle;

    private static final String ARG_URL = "webview_URL";

    private String url;

    private PayCallback fragListener;

    private WebView wv;

    @SuppressLint("SetJavaScriptEnabled")
    public NordaRex_DebtPayFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url URL for the debt payment process.
     * @return A new instance of fragment NordaRex_DebtPayFragment.
     */
    public static NordaRex_DebtPayFragment newInstance(String url) {
        // The URL travels in the arguments rather than through a constructor, so a fragment the
        // framework rebuilds with its empty constructor still finds it.
        NordaRex_DebtPayFragment fragment = new NordaRex_DebtPayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_debtpay, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Closing by hand counts as a failed payment: the listener, if still attached, gets false
        // before the dialog is dismissed.
        getView().findViewById(R.id.button_debtpay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragListener != null) {
                    fragListener.onFragmentInteraction(false);
                }
                dismiss();
            }
        });
        wv = (WebView) getView().findViewById(R.id.xwalkWebView);
        // Presents the WebView to the payment server as a desktop browser; cookies, DOM storage,
        // JavaScript and script-opened windows are then enabled for the page.
        wv.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // This client only forwards progress updates and confirm dialogs to the default behaviour.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Writes each started page's URL into the arguments under ARG_URL, so onCreate
                // reads the latest page rather than the first one if the fragment is recreated.
                getArguments().putString(ARG_URL, url);

                // the payment result is signalled through the loaded URL
                if (url.contains("paymentNotOk")) {
                    // The failure marker is tested first, so a URL containing both markers counts
                    // as failure; each outcome dismisses the dialog, and URLs without a marker
                    // just keep loading.
                    if (fragListener != null) {
                        fragListener.onFragmentInteraction(false);
                    }

                    dismiss();
                } else if (url.contains("paymentOk")) {
                    if (fragListener != null) {
                        fragListener.onFragmentInteraction(true);
                    }

                    dismiss();
                }
            }
        });

        // Drops cached content and back history before the first load, so each opening starts
        // fresh at the given URL.
        wv.clearCache(true);
        wv.clearHistory();

        wv.loadUrl(url);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // The host activity must implement PayCallback, or attaching fails with a
        // RuntimeException; setFragListener can replace the listener afterwards.
        if (context instanceof PayCallback) {
            fragListener = (PayCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " deve implementar a interface PayCallback");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the WebView state that onPause saved into the same arguments bundle; on the
        // first start that bundle holds only the URL.
        wv.restoreState(getArguments());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the listener cleared, later results and close taps reach no one through the null
        // checks above.
        fragListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving into the arguments keeps the state with this fragment instance for onStart to
        // restore.
        wv.saveState(getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setFragListener(PayCallback fragListener) {
        this.fragListener = fragListener;
    }

    public interface PayCallback {
        void onFragmentInteraction(Boolean success);
    }
}
