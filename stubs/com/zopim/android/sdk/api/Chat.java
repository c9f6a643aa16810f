// Stands in for Chat of the Zopim Chat SDK (not served): one chat session, kept on the device since the stand-in has no remote chat service.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

import java.util.List;

public interface Chat {

    boolean hasEnded();

    String getDepartment();

    VisitorInfo getVisitorInfo();

    /** The transcript, one line per message. */
    List<String> getMessages();

    void send(String message);

    void endChat();
}
