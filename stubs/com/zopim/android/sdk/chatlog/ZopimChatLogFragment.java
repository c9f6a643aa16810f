// Stands in for ZopimChatLogFragment of the Zopim Chat SDK (not served): shows the running chat (department, visitor, transcript) and lets the visitor write or end it.
package com.zopim.android.sdk.chatlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zopim.android.sdk.api.Chat;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ChatListener;
import com.zopim.android.sdk.widget.ChatWidgetService;

public class ZopimChatLogFragment extends Fragment {

    protected LinearLayout formContainer;
    private TextView header;
    private TextView transcript;
    private EditText messageInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        header = new TextView(getContext());
        root.addView(header);

        formContainer = new LinearLayout(getContext());
        formContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(formContainer);

        ScrollView scroll = new ScrollView(getContext());
        transcript = new TextView(getContext());
        scroll.addView(transcript);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        messageInput = new EditText(getContext());
        messageInput.setHint("Mensagem");
        root.addView(messageInput);

        Button send = new Button(getContext());
        send.setText("Enviar");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        root.addView(send);

        Button end = new Button(getContext());
        end.setText("Encerrar chat");
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endChat();
            }
        });
        root.addView(end);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
        if (getActivity() instanceof ChatListener) {
            ((ChatListener) getActivity()).onChatLoaded(getChat());
        }
    }

    protected Chat getChat() {
        return ZopimChat.resume(getContext());
    }

    /**
     * Checks done before a message goes out; the pre-chat screen adds its form here.
     */
    protected boolean beforeSend(String message) {
        return !getChat().hasEnded();
    }

    private void sendMessage() {
        String message = messageInput.getText().toString().trim();
        if (message.isEmpty()) {
            messageInput.setError("Escreva uma mensagem");
            return;
        }
        if (!beforeSend(message)) {
            return;
        }
        // The message only joins the transcript kept on the device, and no agent ever reads or
        // answers it, unlike the Zopim SDK, whose chat carries the visitor's messages to the
        // account's agents.
        getChat().send(message);
        messageInput.setText("");
        refresh();
    }

    private void endChat() {
        getChat().endChat();
        if (getActivity() instanceof ChatListener) {
            ((ChatListener) getActivity()).onChatEnded();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void refresh() {
        Chat chat = getChat();
        VisitorInfo visitor = chat.getVisitorInfo();
        StringBuilder text = new StringBuilder("Departamento: ")
                .append(chat.getDepartment() != null ? chat.getDepartment() : "geral")
                .append("\nVisitante: ")
                .append(visitor != null && visitor.getName() != null ? visitor.getName() : "-");
        if (visitor != null && visitor.getEmail() != null) {
            text.append("\nE-mail: ").append(visitor.getEmail());
        }
        if (visitor != null && visitor.getPhoneNumber() != null) {
            text.append("\nTelefone: ").append(visitor.getPhoneNumber());
        }
        header.setText(text);
        transcript.setText(TextUtils.join("\n", chat.getMessages()));
    }

    /**
     * A chat left running while the widget is enabled stays in the background, where the chat
     * screen finds it again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null && getActivity().isFinishing() && !getChat().hasEnded() && ChatWidgetService.isEnabled()) {
            getActivity().startService(new Intent(getActivity(), ChatWidgetService.class));
        }
    }
}
