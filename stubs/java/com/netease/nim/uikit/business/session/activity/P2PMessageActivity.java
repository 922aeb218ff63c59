// Stand-in for NetEase NIM UI kit's P2PMessageActivity: the one-to-one chat screen. It shows the
// toolbar (initToolBar), places fragment() in message_fragment_container, adds the customization's
// option buttons to the toolbar, listens to custom notifications while alive, hands activity results
// to the fragment and, when started again on top (onNewIntent), opens the new intent's chat.
package com.netease.nim.uikit.business.session.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.api.wrapper.NimToolBarOptions;
import com.netease.nim.uikit.business.session.fragment.MessageFragment;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.ArrayList;
import java.util.List;

public class P2PMessageActivity extends UI {

    protected String sessionId;
    protected SessionCustomization customization;
    protected MessageFragment messageFragment;

    private float subTitleSize;
    private int onlineStatusIcon;

    /**
     * Custom notifications reach the chat here while it is open. The stand-in kit defines no commands
     * of its own, so it acts on none; subclasses route their own observers into it.
     */
    protected Observer<CustomNotification> commandObserver = notification -> {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nim_message_activity);
        parseIntent();
        initToolBar();
        showFragment();
        addRightCustomViewOnActionBar(this, customization != null && customization.buttons != null
                ? customization.buttons : new ArrayList<>());
        registerCustomMessageObserver(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        parseIntent();
        initToolBar();
        showFragment();
    }

    @Override
    protected void onDestroy() {
        registerCustomMessageObserver(false);
        super.onDestroy();
    }

    /** Results of requests the activity started (not those a fragment started itself) go to the chat. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (messageFragment != null && (requestCode & 0xffff0000) == 0) {
            messageFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Toolbar with the peer account as title. */
    protected void initToolBar() {
        NimToolBarOptions options = new NimToolBarOptions();
        options.titleString = sessionId;
        setToolBar(R.id.toolbar, options);
    }

    /** The chat fragment, with the intent's extras and type P2P as arguments. */
    protected MessageFragment fragment() {
        Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        arguments.putSerializable("type", SessionTypeEnum.P2P);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(arguments);
        fragment.setContainerId(R.id.message_fragment_container);
        return fragment;
    }

    /** One icon per option button at the toolbar's right; a tap calls its onClick with sessionId. */
    protected void addRightCustomViewOnActionBar(UI activity, List<SessionCustomization.OptionsButton> buttons) {
        Toolbar toolbar = getToolBar();
        if (toolbar == null || buttons.isEmpty()) {
            return;
        }
        LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.nim_action_bar_custom_view, null);
        for (SessionCustomization.OptionsButton button : buttons) {
            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(button.iconId);
            imageView.setOnClickListener(v -> button.onClick(activity, v, sessionId));
            view.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        toolbar.addView(view, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    protected void registerCustomMessageObserver(boolean register) {
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(commandObserver, register);
    }

    public void setSubTitle(CharSequence subTitle) {
        if (getToolBar() != null) {
            getToolBar().setSubtitle(subTitle);
            styleSubTitle();
        }
    }

    /** Subtitle text size in sp. */
    public void setSubTitleSize(float size) {
        subTitleSize = size;
        styleSubTitle();
    }

    /** Shows the peer's online-status drawable before the subtitle. */
    public void setOnlineStatusIcon(int drawableRes) {
        onlineStatusIcon = drawableRes;
        styleSubTitle();
    }

    private void parseIntent() {
        sessionId = getIntent().getStringExtra("account");
        customization = (SessionCustomization) getIntent().getSerializableExtra("customization");
    }

    private void showFragment() {
        messageFragment = fragment();
        getSupportFragmentManager().beginTransaction()
                .replace(messageFragment.getContainerId(), messageFragment)
                .commitAllowingStateLoss();
    }

    // The toolbar makes its subtitle view when a subtitle is first set; size and icon apply from then on.
    private void styleSubTitle() {
        Toolbar toolbar = getToolBar();
        if (toolbar == null || TextUtils.isEmpty(toolbar.getSubtitle())) {
            return;
        }
        for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getSubtitle())) {
                TextView subTitleView = (TextView) child;
                if (subTitleSize > 0) {
                    subTitleView.setTextSize(subTitleSize);
                }
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(onlineStatusIcon, 0, 0, 0);
                return;
            }
        }
    }
}
