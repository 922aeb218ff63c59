package com.dorvorix.app.im.session.module.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nim.uikit.business.session.module.input.InputPanel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The project's input bar. Unsent text is kept per conversation key (the account plus the target
 * group), so it is back when the same conversation opens again.
 */
public class BtrInputPanel extends InputPanel {

    private static final Map<String, String> drafts = new HashMap<>();

    private final String key;
    private String displayName;

    public BtrInputPanel(Container container, View rootView, List<BaseAction> actions, String key) {
        super(container, rootView, actions);
        this.key = key;
        String draft = drafts.get(key);
        if (draft != null) {
            messageEditText.setText(draft);
            messageEditText.setSelection(draft.length());
        }
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                drafts.put(BtrInputPanel.this.key, s.toString());
            }
        });
    }

    /** The chat this bar belongs to, as the three chat fragments offer it. */
    public interface Chat {
        boolean isConnectingSession();

        /** Only the customer chat queues. */
        default boolean isQueueing() {
            return false;
        }

        void showConnectDialog();
    }

    /**
     * In a chat that is neither connected nor queueing the send button offers to connect again
     * instead of sending.
     */
    @Override
    protected void onTextMessageSendButtonPressed() {
        if (container.proxy instanceof Chat && !((Chat) container.proxy).isConnectingSession() && !((Chat) container.proxy).isQueueing()) {
            ((Chat) container.proxy).showConnectDialog();
            return;
        }
        super.onTextMessageSendButtonPressed();
    }

    /**
     * The display name of the agent this bar writes to (kept; the kit's bar shows no name).
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
