/*
 * Base wizard page fragment that ties a shared previous/next bar to the host wizard activity and
 * fills text templates with the current user's data. A subclass inflates its layout and calls
 * createBottomBar with it. From then on, button clicks go to the activity's next and prev, and
 * updateView reads the activity's pager position to relabel and enable the buttons.
 * translateStringWizard swaps the #name, #email and #celphone placeholders for values from the
 * temporary signup user, falling back to the persisted active user for the name, and rewrites two
 * custom tags into font markup.
 */
package nordarex.com.pay_lib.accountWizard.ui.fragments.base;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.accountWizard.NordaRex_WizardAccount;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_ConsumerService;
import nordarex.com.pay_lib.accountWizard.core.NordaRex_TempUser;

import java.util.Date;

public class NordaRex_FragmentBase extends Fragment implements NordaRex_ConsumerService.OnTaskCompleted {

    /**
     * Both buttons are null until createBottomBar runs, and stay null if the layout has no
     * matching id; updateBottomBar tolerates that, but the setm* setters do not.
     */
    private Button mPrevButton;
    private Button mNextButton;

    public static void setFont(TextView txtView) {
        // A new Typeface is loaded from the app's assets on every call.
        Typeface CF = Typeface.createFromAsset(txtView.getContext()
                .getAssets(), "fonts/Dosis-Regular_4all.ttf");
        txtView.setTypeface(CF);
    }

    /**
     * Must be called with the fragment's inflated view before any setm* setter; only the next
     * button is forced visible, so the previous button keeps the visibility set in its layout.
     */
    public void createBottomBar(View view) {
        mPrevButton = (Button) view.findViewById(R.id.prev_button);
        mNextButton = (Button) view.findViewById(R.id.next_button);

        if (mNextButton != null) {
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNextButton();
                }
            });
        }

        if (mPrevButton != null) {
            mPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPrevButtom();
                }
            });
        }
    }

    /**
     * Assumes the host activity is a NordaRex_WizardAccount; any other host throws
     * ClassCastException.
     */
    public void onClickNextButton() {
        ((NordaRex_WizardAccount) getActivity()).next();
    }

    public void onClickPrevButtom() {
        ((NordaRex_WizardAccount) getActivity()).prev();
    }


    private void updateBottomBar() {
        // Reads the host activity's pager directly, so this needs an attached
        // NordaRex_WizardAccount host.
        int position = ((NordaRex_WizardAccount) getActivity()).mPager.getCurrentItem();

        if (mNextButton != null) {
            mNextButton.setText(R.string.wfourall_next);
            // Next is disabled only when the current page equals the adapter's cut-off page, e.g.
            // a cut-off of 3 disables it on page 3 and leaves it enabled on pages 0 to 2.
            mNextButton.setEnabled(position != ((NordaRex_WizardAccount) getActivity()).mPagerAdapter.getCutOffPage());
        }

        if (mPrevButton != null) {
            // The first page (position 0) gets a different back-button label from every later
            // page.
            mPrevButton.setText(position == 0 ? R.string.wfourall_prev1 : R.string.wfourall_prev);
        }
    }


    /**
     * Delegates to updateBottomBar, the only path that relabels and re-enables the buttons.
     */
    public void updateView() {
        updateBottomBar();
    }

    /**
     * These setters dereference the buttons without a null check, so createBottomBar must already
     * have found prev_button and next_button.
     */
    public void setmNextButtonEnabled(boolean isEnable) {
        mNextButton.setEnabled(isEnable);
    }

    public void setmPrevButtonEnabled(boolean isEnable) {
        mPrevButton.setEnabled(isEnable);
    }

    public void setmNextButtonText(String text) {
        mNextButton.setText(text);
    }

    public void setmPrevButtonText(String text) {
        mPrevButton.setText(text);
    }

    public String translateStringWizard(String html) {

        // Null input is turned into an empty string, which passes through every step unchanged.
        if (html == null)
            html = "";

        // This runs when #name is present and the temporary user has either a non-null full name
        // or a non-empty first name; a stored first name wins, otherwise the value getFirstName
        // derives from the full name is used, and String.replace substitutes every occurrence.
        if (((html.contains("#name")) && (NordaRex_TempUser.getInstance().getFullName() != null)) || ((html.contains("#name")) && (!TextUtils.isEmpty(NordaRex_TempUser.getInstance().getFirstName(null))))) {
            if (TextUtils.isEmpty(NordaRex_TempUser.getInstance().getFirstName(null))) {
                html = html.replace("#name", NordaRex_TempUser.getInstance().getFirstName(NordaRex_TempUser.getInstance().getFullName()));
            } else {
                html = html.replace("#name", NordaRex_TempUser.getInstance().getFirstName(null));
            }
        }
        // Reached with #name still present only if the first step did not run, so the name comes
        // from getFirstName applied to the persisted active user's full name.
        if ((html.contains("#name")) && (NordaRex_UserPersistence.getInstance().getActiveUser().getFullName() != null)) {
            if (TextUtils.isEmpty(NordaRex_TempUser.getInstance().getFirstName(NordaRex_UserPersistence.getInstance().getActiveUser().getFullName()))) {
                html = html.replace("#name", NordaRex_TempUser.getInstance().getFirstName(NordaRex_UserPersistence.getInstance().getActiveUser().getFullName()));
            } else {
                html = html.replace("#name", NordaRex_TempUser.getInstance().getFirstName(NordaRex_UserPersistence.getInstance().getActiveUser().getFullName()));
            }
        }
        // Each contact placeholder is replaced only when the temporary user has a non-null value,
        // so with no email the literal #email stays in the text.
        if ((html.contains("#email")) && (NordaRex_TempUser.getInstance().getUserEmail() != null)) {
            html = html.replace("#email", NordaRex_TempUser.getInstance().getUserEmail());
        }
        if ((html.contains("#celphone")) && (NordaRex_TempUser.getInstance().getUserPhone() != null)) {
            html = html.replace("#celphone", NordaRex_TempUser.getInstance().getUserPhone());
        }
        // Closing tags are rewritten only when the opening tag appears, so <destaque>x</destaque>
        // becomes <b><font color='#ffffff'>x</font></b>.
        if (html.contains("<destaque>")) {
            html = html.replace("<destaque>", "<b><font color='#ffffff'>");
            html = html.replace("</destaque>", "</font></b>");
        }
        // <link> text is only recoloured; it becomes a font tag, not an anchor.
        if (html.contains("<link>")) {
            html = html.replace("<link>", "<font color='#d0021b'>");
            html = html.replace("</link>", "</font>");
        }
        return html;
    }

    /**
     * Both task callbacks have empty bodies, so service results are ignored unless a subclass
     * overrides them.
     */
    @Override
    public void onSuccess(Object response, int apiError, int taskID) {

    }

    @Override
    public void onFailure(Throwable error, int taskID) {

    }

    /**
     * Maps a date to a Portuguese group label by comparing it with twelve cut-off dates built in
     * the date's own year with Date(year, month, day), where month is zero-based and getYear() is
     * the year minus 1900.
     */
    private String getSigno(Date date) {
        if (date.getYear() == 1900)
            return "sem inform\u00e7\u00e3o";

        Date capricorniovermelho = new Date(date.getYear(), 0, 19);
        Date aquariuslaranja = new Date(date.getYear(), 1, 18);
        Date piscesamarelo = new Date(date.getYear(), 2, 20);
        Date arieslaranja = new Date(date.getYear(), 3, 19);
        Date tauroamarelo = new Date(date.getYear(), 4, 20);
        Date geminivermelho = new Date(date.getYear(), 5, 20);
        Date cancerverde = new Date(date.getYear(), 6, 22);
        Date leoamarelo = new Date(date.getYear(), 7, 22);
        Date virgemverde = new Date(date.getYear(), 8, 22);
        Date libralaranja = new Date(date.getYear(), 9, 22);
        Date escorpiovermelho = new Date(date.getYear(), 10, 21);
        Date sagitariaazul = new Date(date.getYear(), 11, 21);

        // compareTo(...) < 1 means on or before the cut-off; cut-offs fall at midnight, so a later
        // time on a cut-off day moves to the next label. Example: 25 January is past 19 January
        // but not past 18 February, giving aquarianos.
        if (date.compareTo(capricorniovermelho) < 1)
            return "capricornianos";

        if (date.compareTo(aquariuslaranja) < 1)
            return "aquarianos";

        if (date.compareTo(piscesamarelo) < 1)
            return "piscianos";

        if (date.compareTo(arieslaranja) < 1)
            return "arianos";

        if (date.compareTo(tauroamarelo) < 1)
            return "taurinos";

        if (date.compareTo(geminivermelho) < 1)
            return "geminianos";

        if (date.compareTo(cancerverde) < 1)
            return "cancerianos";

        if (date.compareTo(leoamarelo) < 1)
            return "leoninos";

        if (date.compareTo(virgemverde) < 1)
            return "virginianos";

        if (date.compareTo(libralaranja) < 1)
            return "librianos";

        if (date.compareTo(escorpiovermelho) < 1)
            return "escorpianos";

        if (date.compareTo(sagitariaazul) < 1)
            return "sagitarianos";

        // Dates after the 21 December cut-off wrap round to the same label as early January.
        return "capricornianos";
    }

}
