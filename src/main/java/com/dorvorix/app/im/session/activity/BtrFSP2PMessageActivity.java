/*
 * Opens and runs the one-to-one chat screen on top of P2PMessageActivity. The static start
 * overloads clear unread counts and pack the contact, customization and toolbar style into intent
 * extras under fixed keys. initToolBar, fragment() and getMerchantPhone read those extras back.
 * The toolbar's right side is built from the customization's option buttons: a close button asks
 * for confirmation before disconnecting the fragment. A phone button stays hidden until a merchant
 * phone request answers, and its tag then decides what a click does. Base-class setTitle calls are
 * ignored, and custom notifications reach commandObserver through the BTR_IM observable.
 */
package com.dorvorix.app.im.session.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.business.session.activity.P2PMessageActivity;
import com.netease.nim.uikit.business.session.fragment.MessageFragment;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.common.util.sys.ScreenUtil;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.main.helper.UnreadMessageCountHelper;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.fragment.BtrFSMessageFragment;
import com.dorvorix.app.im.ui.OptionsButtonClose;
import com.dorvorix.app.im.ui.OptionsButtonPhone;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.view.dialog.MessageDialog;
import com.dorvorix.app.im.view.dialog.TelPhoneDialog;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.PhoneEntity;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.ResponsePhoneEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 点对点聊天界面
 */
public class BtrFSP2PMessageActivity extends P2PMessageActivity {

    /**
     * Assigned in fragment(); both the disconnect dialog and the generic option buttons read it,
     * so it is null until the base class has asked for the fragment.
     */
    private BtrFSMessageFragment fragment;
    /**
     * Only assigned when the option list contains an OptionsButtonClose.
     */
    private ImageView closeBtn;
    /**
     * Its tag always holds the drawable id it currently shows, and the click handler branches on
     * that tag.
     */
    private ImageView phoneBtn;
    /**
     * Built once in onCreate and reused by every close-button click.
     */
    private MessageDialog messageDialog;

    private String toAccId = "";
    String phoneNum = "";
    /**
     * Resolved in initToolBar, either from the intent or from the global default.
     */
    private ToolBarStyle toolBarStyle;

    /**
     * Convenience entry: takes the title from the contact, clears unread counts both by session
     * ids and forcibly, and uses the default P2P customization.
     */
    public static void start(Context context, BtrRecentContact contact) {
        ToolBarStyle toolBarStyle = new ToolBarStyle();
        toolBarStyle.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
        //点击到这里，未读自动清空
        UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
        UnreadMessageCountHelper.clearUnreadCountForce(contact);
        start(context, contact, SessionHelper.getP2pCustomization(), toolBarStyle);
    }

    /**
     * Defaults needConnect to false.
     */
    public static void start(Context context, BtrRecentContact contact, SessionCustomization customization, ToolBarStyle toolBarStyle) {
        start(context, contact, customization, toolBarStyle, false);
    }

    /**
     * Defaults extras to null.
     */
    public static void start(Context context, BtrRecentContact contact, SessionCustomization customization, ToolBarStyle toolBarStyle, boolean needConnect) {
        start(context, contact, customization, toolBarStyle, needConnect, null);
    }

    public static void start(Context context, BtrRecentContact contact, SessionCustomization customization, ToolBarStyle toolBarStyle, boolean needConnect, Intent extras) {
        // setLatestMessage is applied to the value returned by copy, and only that value is put
        // into the intent.
        BtrRecentContact contactCopy = BtrRecentContact.copy(contact);
        contactCopy.setLatestMessage(null);

        Intent intent = new Intent();
        // Caller extras go in first, so the fixed keys written below replace any same-named key
        // they carry.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A contact with no current session yields an empty account string rather than null.
        intent.putExtra("account", contact.getCurrentSession() != null ? contact.getCurrentSession().getTo() : "");
        intent.putExtra("customization", customization);
        intent.putExtra("CUSTOM_TOOLBAR_STYLE", toolBarStyle);
        intent.putExtra("BTR_RECENT_CONTACT", contactCopy);
        intent.putExtra("NEED_CONNECT", needConnect);
        intent.setClass(context, BtrFSP2PMessageActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing instance of this screen in the task is
        // brought forward and receives the intent, and activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //点击到这里，未读自动清空
        UnreadMessageCountHelper.clearUnreadCountForce(contact);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tag", "fs----------");
        // Only in the "merchant" app flavour: the status-bar placeholder view is sized to screen
        // width by status-bar height, and the bar is tinted.
        if (BTR_IM.APP_FLAG.equals("merchant")) {
            View statusBarView = findViewById(R.id.view_status_bar);
            ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
            layoutParams.width = ScreenUtils.getScreenWidth();
            layoutParams.height = BarUtils.getStatusBarHeight();
            BarUtils.setStatusBarColor(this, Color.parseColor("#3D7EFF"));
        }
        // The button labelled confirm is the negative button, so the disconnect runs from the
        // negative listener while the positive button only cancels.
        messageDialog = new MessageDialog(BtrFSP2PMessageActivity.this).setTips("提醒")
                .setContent("是否确认断开会话？").setNegativeText("确认")
                .setPositiveText("取消").setNegativeListener(view -> {
                    if (fragment != null) {
                        fragment.disconnect();
                    }
                });
    }

    /**
     * Does nothing when no close button was built.
     */
    public void showCloseBtn(boolean isShow) {
        if (closeBtn != null) {
            closeBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void initToolBar() {
        // Reads the style passed by start; a missing extra falls back to the global style.
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if (toolBarStyle == null) {
            //如果没有默认取全局的
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }
        setToolBar(R.id.toolbar, toolBarStyle);
        // A background colour is applied only for a positive resource id, so 0 means keep the
        // layout's colour.
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }
    }

    @Override
    protected MessageFragment fragment() {
        // Hands every intent extra to the fragment, so it sees account, customization,
        // BTR_RECENT_CONTACT and NEED_CONNECT. It relies on the intent carrying extras, which
        // start always adds.
        Bundle arguments = getIntent().getExtras();
        arguments.putSerializable("type", SessionTypeEnum.P2P);
        fragment = new BtrFSMessageFragment();
        fragment.setArguments(arguments);
        fragment.setContainerId(com.netease.nim.uikit.R.id.message_fragment_container);
        return fragment;
    }

    @Override
    protected void addRightCustomViewOnActionBar(final UI activity, List<SessionCustomization.OptionsButton> buttonList) {
        Toolbar bar = getToolBar();
        // Without a toolbar no option buttons are added at all.
        if (bar == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout customContainer = (LinearLayout) inflater.inflate(com.netease.nim.uikit.R.layout.nim_action_bar_custom_view, null);

        final LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (SessionCustomization.OptionsButton option : buttonList) {
            if (option instanceof OptionsButtonClose) {
                // The close button uses the option's own icon, and a click only shows the
                // confirmation dialog.
                closeBtn = getOptionsButtonView(option.iconId, new View.OnClickListener() {
                    public void onClick(View view) {
                        messageDialog.show();
                    }
                });
                customContainer.addView(closeBtn, btnLayoutParams);
            } else if (option instanceof OptionsButtonPhone) {
                // The phone button ignores option.iconId. It starts hidden, with the no-phone icon
                // and tag, until getMerchantPhone answers.
                phoneBtn = getOptionsButtonView(OptionsButtonPhone.phone_no, new View.OnClickListener() {
                    public void onClick(View view) {
                        // The tag is the Integer set on this button, so comparing with phone_no
                        // tells whether any number is known.
                        if ((Integer) view.getTag() == OptionsButtonPhone.phone_no) {
                            new MessageDialog(BtrFSP2PMessageActivity.this).setTips("提示")
                                    .setContent("电话号码升级维护中，暂不能拨打").setNegativeText("").setPositiveText("确认").show();
                        } else {
                            //有号码时弹出号码选择
                            if (mPhoneEntityList != null && !mPhoneEntityList.isEmpty()) {
                                TelPhoneDialog telPhoneDialog = new TelPhoneDialog(BtrFSP2PMessageActivity.this, mPhoneEntityList);
                                telPhoneDialog.setOnTelPhoneClickListener(new TelPhoneDialog.OnTelPhoneClickListener() {
                                    @Override
                                    public void onTelPhoneClick(String phone) {
                                        callPhone(phone);
                                    }
                                });
                                telPhoneDialog.show();
                            }
                        }
                    }
                });
                phoneBtn.setTag(OptionsButtonPhone.phone_no);
                customContainer.addView(phoneBtn, btnLayoutParams);
                phoneBtn.setVisibility(View.GONE);
                getMerchantPhone();
            } else {
                // Other options receive the latest session target plus its group id. For example,
                // to "abc" with group 12 gives "abc&groupId=12", and no session gives "&groupId=".
                customContainer.addView(getOptionsButtonView(option.iconId, new View.OnClickListener() {
                    public void onClick(View view) {
                        BtrRecentContact recentContact = fragment.getBtrRecentContact();
                        String to = "";
                        String toGroupId = "";
                        if (recentContact != null && recentContact.getLatestSession() != null) {
                            to = recentContact.getLatestSession().getTo();
                            toGroupId += recentContact.getLatestSession().getToGroupId();
                        }
                        option.onClick(BtrFSP2PMessageActivity.this, view, to + "&groupId=" + toGroupId);
                    }
                }), btnLayoutParams);
            }
        }

        // Places the whole button row at the right edge of the toolbar, vertically centred.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        bar.addView(customContainer, layoutParams);
    }

    /**
     * Builds one toolbar icon with the shared selector background, 4dp left and 2dp right padding.
     */
    protected ImageView getOptionsButtonView(int drawableId, View.OnClickListener clickListener) {
        ImageView imgView = new ImageView(this);
        imgView.setImageResource(drawableId);
        imgView.setBackgroundResource(R.drawable.btr_action_bar_button_selector);
        imgView.setPadding(ScreenUtil.dip2px(4), 0, ScreenUtil.dip2px(2), 0);
        imgView.setOnClickListener(clickListener);
        return imgView;
    }

    /**
     * Stays null until the first successful phone request, is replaced on each success, and is
     * left unchanged on failure.
     */
    private List<PhoneEntity> mPhoneEntityList = null;

    /**
     * 获取商家 电话列表
     */
    public void getMerchantPhone() {

        // The merchant is identified by the latest session's target in the intent's contact.
        // Without it no request is made and the phone button stays hidden.
        BtrRecentContact recentContact = (BtrRecentContact) getIntent().getSerializableExtra("BTR_RECENT_CONTACT");
        if (null == recentContact || null == recentContact.getLatestSession()) {
            return;
        }

        WebService.getService().getMerchantPhone3(recentContact.getLatestSession().getTo()).subscribe(new WebObserver<ResponseData<ResponsePhoneEntity>>() {
            @Override
            public void success(ResponseData<ResponsePhoneEntity> responseData) {
                phoneBtn.setVisibility(View.VISIBLE);
                // Entries are typed by source in a fixed order: 0 for the main phone, 1 for link
                // phones, 2 for company phones. A main phone, two link phones and one company
                // phone give four entries typed 0, 1, 1, 2.
                mPhoneEntityList = new ArrayList<>();
                ResponsePhoneEntity responsePhoneEntity = responseData.getModel();
                if (null != responsePhoneEntity) {
                    if (!TextUtils.isEmpty(responsePhoneEntity.getPhone())) {
                        mPhoneEntityList.add(new PhoneEntity(0, responsePhoneEntity.getPhone()));
                    }
                    if (null != responsePhoneEntity.getMerchantVO() && null != responsePhoneEntity.getMerchantVO().getLinkPhoneList() && !responsePhoneEntity.getMerchantVO().getLinkPhoneList().isEmpty()) {
                        for (String linkPhone : responsePhoneEntity.getMerchantVO().getLinkPhoneList()) {
                            mPhoneEntityList.add(new PhoneEntity(1, linkPhone));
                        }
                    }
                    if (null != responsePhoneEntity.getMerchantVO() && null != responsePhoneEntity.getMerchantVO().getCompanyPhoneList() && !responsePhoneEntity.getMerchantVO().getCompanyPhoneList().isEmpty()) {
                        for (String companyPhone : responsePhoneEntity.getMerchantVO().getCompanyPhoneList()) {
                            mPhoneEntityList.add(new PhoneEntity(2, companyPhone));
                        }
                    }
                }
                //根据电话列表切换按钮状态
                if (!mPhoneEntityList.isEmpty()) {
                    phoneBtn.setImageResource(OptionsButtonPhone.phone);
                    phoneBtn.setTag(OptionsButtonPhone.phone);
                } else {
                    phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                    phoneBtn.setTag(OptionsButtonPhone.phone_no);
                }
            }

            @Override
            public void fail(ResponseData<ResponsePhoneEntity> responseData) {
                // On failure the button still appears, but in the no-phone state, so a click shows
                // the maintenance notice.
                phoneBtn.setVisibility(View.VISIBLE);
                phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                phoneBtn.setTag(OptionsButtonPhone.phone_no);
            }

        });
    }

    @Override
    public void setTitle(CharSequence title) {
        return;
    }

    public void updateTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void updateSubTitle(CharSequence title) {
        // Empty text is ignored, so this method cannot clear an existing subtitle.
        if (!TextUtils.isEmpty(title)) {
            super.setSubTitle(title);
        }
    }

    public void updateSubTitleSize(float size) {
        super.setSubTitleSize(size);
    }

    public void updateOnlineStatusIcon(String status) {
        if (TextUtils.isEmpty(status)) {
            return;
        }
        // WORKING and ONLINE share one icon; any status other than the four listed leaves the
        // current icon unchanged.
        if ("WORKING".equals(status) || "ONLINE".equals(status)) {
            super.setOnlineStatusIcon(R.drawable.ic_tag_online);
        }
        if ("LEAVE".equals(status)) {
            super.setOnlineStatusIcon(R.drawable.ic_tag_away);
        }
        if ("OFFLINE".equals(status)) {
            super.setOnlineStatusIcon(R.drawable.ic_tag_offline);
        }
    }

    private void callPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Assumes every notification the BTR_IM observable emits is a CustomNotification and forwards
     * it to the base class's commandObserver.
     */
    Observer myCustomNotificationObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            commandObserver.onEvent((CustomNotification) arg);
        }
    };

    @Override
    protected void registerCustomMessageObserver(boolean register) {
        // The same observer instance is passed for both register and unregister, so both calls
        // refer to one object.
        BTR_IM.addCustomNotificationObervable(myCustomNotificationObserver, register);
    }

}
