// Stands in for ZopimChat of the Zopim Chat SDK (not served): holds the account, default department, visitor and the current chat session on the device, with no remote chat service.
package com.zopim.android.sdk.api;

import android.content.Context;
import android.util.Log;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

import java.util.ArrayList;
import java.util.List;

public class ZopimChat {

    private static final String TAG = "ZopimChat";

    private static String accountKey;
    private static final Config defaultConfig = new Config();
    private static VisitorInfo visitorInfo = new VisitorInfo.Builder().build();
    private static Session session;

    /**
     * Sets the account; the returned configuration sets the default department of new chats.
     */
    public static Config init(String accountKey) {
        ZopimChat.accountKey = accountKey;
        defaultConfig.department = null;
        return defaultConfig;
    }

    public static void setVisitorInfo(VisitorInfo visitorInfo) {
        ZopimChat.visitorInfo = visitorInfo;
        if (session != null && !session.ended) {
            session.visitor = visitorInfo;
        }
    }

    /**
     * The current chat; one that has ended when no chat is running.
     */
    public static Chat resume(Context context) {
        if (session == null) {
            Session none = new Session(null, visitorInfo);
            none.ended = true;
            return none;
        }
        return session;
    }

    /**
     * Recorded in the running chat's transcript, or only logged when none is running.
     */
    public static void trackEvent(String event) {
        if (session != null && !session.ended) {
            session.messages.add("Evento: " + event);
        }
        Log.i(TAG, "event " + event);
    }

    /**
     * Starts a chat with the session's department, or the default one set at init. Used by the
     * chat screens of this stand-in.
     */
    public static Chat startChat(SessionConfig config) {
        String department = config.department != null ? config.department : defaultConfig.department;
        session = new Session(department, visitorInfo);
        session.messages.add("Chat iniciado (conta " + accountKey + ")"
                + (department != null ? " com o departamento " + department : "") + ".");
        return session;
    }

    public static class Config {
        String department;

        public Config department(String department) {
            this.department = department;
            return this;
        }

        public String getDepartment() {
            return department;
        }
    }

    public static class SessionConfig extends Config {
        private PreChatForm preChatForm;

        public SessionConfig preChatForm(PreChatForm preChatForm) {
            this.preChatForm = preChatForm;
            return this;
        }

        public PreChatForm getPreChatForm() {
            return preChatForm;
        }
    }

    private static class Session implements Chat {
        private final String department;
        private VisitorInfo visitor;
        private final List<String> messages = new ArrayList<>();
        private boolean ended;

        Session(String department, VisitorInfo visitor) {
            this.department = department;
            this.visitor = visitor;
        }

        @Override
        public boolean hasEnded() {
            return ended;
        }

        @Override
        public String getDepartment() {
            return department;
        }

        @Override
        public VisitorInfo getVisitorInfo() {
            return visitor;
        }

        @Override
        public List<String> getMessages() {
            return messages;
        }

        @Override
        public void send(String message) {
            String name = visitor.getName() != null ? visitor.getName() : "Visitante";
            messages.add(name + ": " + message);
            Log.i(TAG, "message to " + department + ": " + message);
        }

        @Override
        public void endChat() {
            ended = true;
            messages.add("Chat encerrado.");
        }
    }
}
