/*
 * Hosts the Zopim live chat in one fragment container below a toolbar. On first creation it
 * resumes an existing chat when the chat widget service was running or the intent asks for a
 * resume, opens a new chat behind a pre-chat form needing name, e-mail, phone and department when
 * the last chat has ended, and otherwise shows the chat log. Both the back key and the end of a
 * chat close the activity.
 */
package nordarex.com.pay_lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;

import com.zopim.android.sdk.api.Chat;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;
import com.zopim.android.sdk.prechat.ChatListener;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatFragment;
import com.zopim.android.sdk.widget.ChatWidgetService;

public class NordaRex_ChatActivity extends AppCompatActivity implements ChatListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.four_all_activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.zopim_toolbar);
        setSupportActionBar(toolbar);


        // On recreation the fragment manager restores the chat fragment itself, so nothing new is
        // added.
        if (savedInstanceState != null) {
            return;
        }
        // stopService returns true only when the widget service was running; stopping it moves the
        // live chat back into this screen.
        if (stopService(new Intent(this, ChatWidgetService.class))) {
            this.resumeChat();
            return;
        } else if (getIntent() != null && "zopim.action.RESUME_CHAT".equals(getIntent().getAction())) {
            this.resumeChat();
            return;
        }

        // An ended chat starts a new session behind the pre-chat form; a chat still in progress is
        // resumed.
        if (ZopimChat.resume(this).hasEnded()) {

            PreChatForm preChatForm = new PreChatForm.Builder()
                    .name(PreChatForm.Field.REQUIRED)
                    .email(PreChatForm.Field.REQUIRED)
                    .phoneNumber(PreChatForm.Field.REQUIRED)
                    .department(PreChatForm.Field.REQUIRED)
                    .build();

            ZopimChatFragment zopimChatFragment = ZopimChatFragment
                    .newInstance(new ZopimChat.SessionConfig().preChatForm(preChatForm));

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.chat_fragment_container, zopimChatFragment, ZopimChatFragment.class.getName());
            fragmentTransaction.commit();
        } else {
            this.resumeChat();
        }
    }

    /**
     * Resumes ZopimChat
     */
    private void resumeChat() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(ZopimChatLogFragment.class.getName());
            // The log fragment is added only when none is registered under its class-name tag,
            // which avoids stacking duplicates.
            if (fragment == null) {
                fragment = new ZopimChatLogFragment();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(com.zopim.android.sdk.R.id.chat_fragment_container, fragment, ZopimChatLogFragment.class.getName());
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("chat_activity","pressionei back");
        super.onBackPressed();
        // Finishes after the default handling so the screen closes even if super only pops a
        // back-stack entry.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed and reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onChatInitialized() {
    }

    @Override
    public void onChatLoaded(Chat chat) {
    }

    @Override
    public void onChatEnded() {
        this.finish();
    }

}
