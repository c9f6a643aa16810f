// Stands in for ChatListener of the Zopim Chat SDK (not served): what the activity hosting the chat fragments is told.
package com.zopim.android.sdk.prechat;

import com.zopim.android.sdk.api.Chat;

public interface ChatListener {

    void onChatInitialized();

    void onChatLoaded(Chat chat);

    void onChatEnded();
}
