/*
 * Inflates a fixed layout and fills it in onViewCreated from NordaRex_Lib4all. Each optional row
 * is hidden when its value is null; otherwise it gets a click listener that starts an intent,
 * ACTION_VIEW for a link or ACTION_SENDTO with a mailto URI for the help e-mail. onResume shows
 * the host's action bar and sets its title each time the fragment resumes.
 */
package nordarex.com.pay_lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * About screen of the profile: the app logo, the library version and the links the app set up
 * (terms of use, website, contact page, help e-mail).
 */
public class NordaRex_AboutFragment extends Fragment {

    public NordaRex_AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // -1 stands for no app logo, in which case the library's own logo is shown.
        int logo = NordaRex_Lib4all.getInstance().getAppLogoResourceId();
        ((ImageView) view.findViewById(R.id.imageview_about_logo))
                .setImageResource(logo != -1 ? logo : R.drawable.nordarex_logo_4all);

        ((TextView) view.findViewById(R.id.textview_about_version))
                .setText(String.format(getString(R.string.about_version), NordaRex_SystemUtils.getLibVersion(getContext())));

        // The terms URL and help e-mail are read statically, the website and contact URLs from the
        // instance; each null hides its row.
        setLink(view.findViewById(R.id.textview_about_terms), NordaRex_Lib4all.getTermsURL());
        setLink(view.findViewById(R.id.textview_about_website), NordaRex_Lib4all.getInstance().getAppWebsiteUrl());
        setLink(view.findViewById(R.id.textview_about_contact), NordaRex_Lib4all.getInstance().getAppContactUrl());

        final String helpEmail = NordaRex_Lib4all.getHelpEmail();
        TextView helpEmailView = (TextView) view.findViewById(R.id.textview_about_helpemail);
        if (helpEmail == null) {
            helpEmailView.setVisibility(View.GONE);
        } else {
            helpEmailView.setText(getString(R.string.nordarex_about_helpemail, helpEmail));
            helpEmailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + helpEmail)));
                }
            });
        }

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    /**
     * A row without a URL is hidden.
     */
    private void setLink(View row, final String url) {
        if (url == null) {
            row.setVisibility(View.GONE);
            return;
        }
        // The URL is captured when the view is set up, so a later change to the setting takes
        // effect only when the view is created again.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an AppCompat host with an action bar is changed. Doing this on every resume puts
        // the title back after another screen has changed the bar.
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Sobre");
        }
    }
}
