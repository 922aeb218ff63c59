// Stand-in for NetEase NIM UI kit's InputPanel: the chat's input bar. The send button sends the typed
// text as a text message of the chat; "+" opens the "more" panel with one button per BaseAction; the
// sticker button (shown when the server gave URL stickers) opens the sticker row.
package com.netease.nim.uikit.business.session.module.input;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nim.uikit.business.session.emoji.StickerManager;
import com.netease.nim.uikit.business.session.emoji.UrlStickerItem;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public class InputPanel {

    protected final Container container;
    protected final View view;
    protected final List<BaseAction> actions;

    // The input bar (text box, buttons and their panels); hidden while the chat is in multi-select.
    public View messageActivityBottomLayout;
    protected EditText messageEditText;
    protected View sendMessageButton;
    protected View moreFunctionButton;
    protected View stickerButton;
    protected ViewGroup actionsLayout;
    protected View stickerLayout;
    protected ViewGroup stickerItems;
    protected boolean isTextAudioSwitchShow = true;

    public InputPanel(Container container, View view, List<BaseAction> actions) {
        this.container = container;
        this.view = view;
        this.actions = actions;
        messageActivityBottomLayout = view.findViewById(R.id.messageActivityBottomLayout);
        messageEditText = view.findViewById(R.id.editTextMessage);
        sendMessageButton = view.findViewById(R.id.buttonSendMessage);
        moreFunctionButton = view.findViewById(R.id.buttonMoreFunction);
        stickerButton = view.findViewById(R.id.buttonSticker);
        actionsLayout = view.findViewById(R.id.actionsLayout);
        stickerLayout = view.findViewById(R.id.stickerLayout);
        stickerItems = view.findViewById(R.id.stickerItems);

        sendMessageButton.setOnClickListener(v -> onTextMessageSendButtonPressed());
        moreFunctionButton.setOnClickListener(v -> toggle(actionsLayout, stickerLayout));
        stickerButton.setOnClickListener(v -> toggle(stickerLayout, actionsLayout));
        initActions();
        refreshStickers();
    }

    /** The stand-in has no voice input, so there is no text/voice switch to show; the flag is kept. */
    public void setTextAudioSwitchEnable(boolean enable) {
        isTextAudioSwitchShow = enable;
    }

    public void onResume() {
        refreshStickers();
    }

    // Re-reads the server's URL stickers: the sticker button shows only when there are some.
    private void refreshStickers() {
        List<UrlStickerItem> stickers = StickerManager.getInstance().getUrlStickers();
        stickerItems.removeAllViews();
        for (UrlStickerItem sticker : stickers) {
            TextView item = new TextView(view.getContext());
            item.setText(TextUtils.isEmpty(sticker.getName()) ? sticker.getMeme() : sticker.getName());
            item.setPadding(24, 24, 24, 24);
            item.setOnClickListener(v -> {
                if (container.proxy.sendURLStickerMessage(container.account, sticker.getMeme(), sticker.getForm())) {
                    collapse(true);
                }
            });
            stickerItems.addView(item);
        }
        stickerButton.setVisibility(stickers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Hides the keyboard and the "more"/sticker panels; true when a panel was open. */
    public boolean collapse(boolean immediately) {
        boolean open = actionsLayout.getVisibility() == View.VISIBLE || stickerLayout.getVisibility() == View.VISIBLE;
        actionsLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
        return open;
    }

    /** Routes a result to the action whose makeRequestCode made requestCode. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = (requestCode >> 8) - 1;
        if (index >= 0 && index < actions.size() && requestCode < 0x10000) {
            actions.get(index).onActivityResult(requestCode & 0xff, resultCode, data);
        }
    }

    protected void onTextMessageSendButtonPressed() {
        String text = messageEditText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        IMMessage message = MessageBuilder.createTextMessage(container.account, container.sessionType, text);
        if (container.proxy.sendMessage(message)) {
            messageEditText.setText("");
        }
    }

    private void initActions() {
        actionsLayout.removeAllViews();
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            action.setIndex(i);
            action.setContainer(container);
            TextView button = new TextView(view.getContext());
            if (action.getTitleId() != 0) {
                button.setText(action.getTitleId());
            }
            button.setCompoundDrawablesWithIntrinsicBounds(0, action.getIconResId(), 0, 0);
            button.setPadding(24, 24, 24, 24);
            button.setOnClickListener(v -> action.onClick());
            actionsLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void toggle(View show, View other) {
        other.setVisibility(View.GONE);
        show.setVisibility(show.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
