// Stands in for ZopimChatActivity of the Zopim Chat SDK (not served): the chat screen, opening a chat with the given session configuration.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.zopim.android.sdk.R;
import com.zopim.android.sdk.api.ZopimChat;

public class ZopimChatActivity extends AppCompatActivity {

    private static ZopimChat.SessionConfig pendingConfig;

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        pendingConfig = config;
        Intent intent = new Intent(context, ZopimChatActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Atendimento");
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.chat_fragment_container);
        setContentView(container);

        if (savedInstanceState == null) {
            ZopimChat.SessionConfig config = pendingConfig != null ? pendingConfig : new ZopimChat.SessionConfig();
            pendingConfig = null;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_fragment_container, ZopimChatFragment.newInstance(config))
                    .commit();
        }
    }
}
