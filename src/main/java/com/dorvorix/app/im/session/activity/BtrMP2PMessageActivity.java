/*
 * Runs the peer-to-peer chat screen on top of the UIKit P2PMessageActivity. The static start
 * overloads funnel into one method that packs a copy of the recent contact, the customization and
 * the toolbar style into intent extras, clearing unread counts before launch. The fragment()
 * override builds the message fragment, whose establish-status callback re-runs the merchant phone
 * lookup. The toolbar buttons are built in addRightCustomViewOnActionBar, where the phone button's
 * tag records whether numbers are available and getMerchantPhone switches it. Titles change only
 * through updateTitle, because setTitle is overridden to do nothing, and custom notifications from
 * BTR_IM are forwarded to the inherited commandObserver.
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
import com.dorvorix.app.im.session.fragment.BtrMMessageFragment;
import com.dorvorix.app.im.session.fragment.BtrMessageFragment;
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
public class BtrMP2PMessageActivity extends P2PMessageActivity {

    /**
     * Assigned in fragment(); read by the disconnect dialog listener (null-checked) and by the
     * generic toolbar buttons.
     */
    private BtrMMessageFragment fragment;

    private String toAccId = "";
    private ImageView closeBtn, phoneBtn;
    /**
     * Built once in onCreate and shown each time the close button is tapped.
     */
    private MessageDialog messageDialog;
    private ToolBarStyle toolBarStyle;
    String phoneNum = "";
    /**
     * Stays null until the first successful phone lookup, and each later success replaces it with
     * a new list; the phone button opens the picker only when this list is non-null and non-empty.
     */
    private List<PhoneEntity> mPhoneEntityList = null;

    /**
     * Convenience entry: the title comes from BTR_IM_UI for this contact, unread counts are
     * cleared both by session ids and forcibly, and the default P2P customization is used.
     */
    public static void start(Context context, BtrRecentContact recent) {//重新设置标题
        ToolBarStyle style = new ToolBarStyle();
        style.titleString = BTR_IM_UI.getBtrSessionTitle(recent);
        UnreadMessageCountHelper.clearUnreadCount(recent.getUnreadSessionIds());
        UnreadMessageCountHelper.clearUnreadCountForce(recent);
        start(context, recent, SessionHelper.getP2pCustomization(), style);
    }

    /**
     * Chains to the next overload with needConnect false.
     */
    public static void start(Context context, BtrRecentContact recent, SessionCustomization customization, ToolBarStyle style) {
        start(context, recent, customization, style, false);
    }

    public static void start(Context context, BtrRecentContact recent, SessionCustomization customization, ToolBarStyle style, boolean needConnect){

        // Passes null intentData, so no caller extras are merged.
        start(context, recent, customization, style,needConnect,null);
    }

    public static void start(Context context, BtrRecentContact recent, SessionCustomization customization, ToolBarStyle style, boolean needConnect,Intent intentData) {
        // The intent carries this copy, with its latest message cleared, instead of the caller's
        // object.
        BtrRecentContact latestNoMsgBtrRecentContact = BtrRecentContact.copy(recent);
        //清空副本中的最后一条消息
        latestNoMsgBtrRecentContact.setLatestMessage(null);
        Intent intent = new Intent();
        // Caller extras are merged first, so the putExtra calls below overwrite any keys with the
        // same names.
        if(intentData!=null){
            intent.putExtras(intentData);
        }
        // Falls back to an empty account string when the contact has no current session.
        intent.putExtra("account", recent.getCurrentSession() == null ? "" : recent.getCurrentSession().getTo());
        intent.putExtra("customization", customization);

        intent.putExtra("CUSTOM_TOOLBAR_STYLE", style);
        intent.putExtra("BTR_RECENT_CONTACT", latestNoMsgBtrRecentContact);
        intent.putExtra("NEED_CONNECT", needConnect);
        intent.setClass(context, BtrMP2PMessageActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of this screen and removes the
        // activities above it, so no second chat screen is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Reached on every launch path, including direct calls that skip the convenience overload.
        UnreadMessageCountHelper.clearUnreadCountForce(recent);
        context.startActivity(intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tag","MM----------");
        BarUtils.setStatusBarLightMode(this, true);
        // Sizes the status-bar placeholder view to the full screen width and the system status bar
        // height by editing its layout params in place.
        View statusBar = findViewById(R.id.view_status_bar);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = BarUtils.getStatusBarHeight();
        BarUtils.setStatusBarColor(this, Color.parseColor("#3D7EFF"), true);
        // The negative button is the one labelled as confirm; only its listener disconnects, and
        // only when a fragment has been created.
        messageDialog = new MessageDialog(this).setTips("提醒").setContent("是否确认断开会话？").setNegativeText("确认").setPositiveText("取消")
                .setNegativeListener(view -> {
                  if(fragment!=null){
                      fragment.disconnect();
                  }
                });

    }

    /**
     * Does nothing until addRightCustomViewOnActionBar has created the close button.
     */
    public void showCloseBtn(boolean isShow){
        if(closeBtn!=null){
            closeBtn.setVisibility(isShow?View.VISIBLE:View.GONE);
        }
    }

    @Override
    protected void initToolBar() {
        // Uses the style that start() stored under CUSTOM_TOOLBAR_STYLE, falling back to the
        // global style when the activity was launched without it.
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if (toolBarStyle == null) {
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }
        setToolBar(R.id.toolbar, toolBarStyle);
        // A zero or negative id means no custom background, so the toolbar keeps its default
        // colour.
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }
    }

    @Override
    protected MessageFragment fragment() {
        // Passes all launch extras, including BTR_RECENT_CONTACT and NEED_CONNECT, to the fragment
        // and adds the P2P session type.
        Bundle arguments = getIntent().getExtras();
        arguments.putSerializable("type", SessionTypeEnum.P2P);
        fragment = new BtrMMessageFragment();
        fragment.setArguments(arguments);
        fragment.setContainerId(com.netease.nim.uikit.R.id.message_fragment_container);
        // Each time the fragment reports a phone refresh, the merchant phone lookup runs again.
        fragment.setOnEstablishStatusListener(new BtrMessageFragment.OnEstablishStatusListener() {
            @Override
            public void onRefreshPhone() {
                getMerchantPhone();
            }
        });
        return fragment;
    }

    @Override
    protected void addRightCustomViewOnActionBar(UI context, List<SessionCustomization.OptionsButton> options) {
        Toolbar toolbar = getToolBar();
        if (toolbar == null) {
            return;
        }
        LinearLayout rightActionBar = (LinearLayout) LayoutInflater.from(context).inflate(com.netease.nim.uikit.R.layout.nim_action_bar_custom_view, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Options are split into three kinds: close buttons open the disconnect dialog, phone
        // buttons drive the number lookup, and anything else delegates to the option's own
        // onClick.
        for (SessionCustomization.OptionsButton button : options) {

            if(button instanceof OptionsButtonClose){
                closeBtn = getOptionsButtonView(button.iconId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.show();
                    }
                });

                rightActionBar.addView(closeBtn, params);
            }
            else if(button instanceof OptionsButtonPhone){
                // Starts with the unavailable icon and tag; the view tag stores the icon resource
                // id and decides what a click does.
                phoneBtn =getOptionsButtonView(OptionsButtonPhone.phone_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tag equal to phone_no means no numbers are known, so a notice dialog
                        // is shown instead of the number picker.
                        if(((Integer)v.getTag())==OptionsButtonPhone.phone_no){
                            MessageDialog noticeDialog = new MessageDialog(BtrMP2PMessageActivity.this).setTips("提示").setContent("电话号码升级维护中，暂不能拨打").setNegativeText("").setPositiveText("确认");
                            noticeDialog.show();
                        }
                        else {
                            if(mPhoneEntityList!=null&&!mPhoneEntityList.isEmpty()){

                                TelPhoneDialog dialog = new TelPhoneDialog(BtrMP2PMessageActivity.this, mPhoneEntityList);
                                dialog.setOnTelPhoneClickListener(new TelPhoneDialog.OnTelPhoneClickListener() {
                                    @Override
                                    public void onTelPhoneClick(String telPhone) {
                                        callPhone(telPhone);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                });
                // Hidden until getMerchantPhone's success or fail callback makes it visible.
                phoneBtn.setTag(OptionsButtonPhone.phone_no);
                rightActionBar.addView(phoneBtn, params);
                phoneBtn.setVisibility(View.GONE);
                getMerchantPhone();
            }
            else {
                ImageView imageView = getOptionsButtonView(button.iconId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the target as "to&groupId=toGroupId", for example
                        // "abc&groupId=12"; with no latest session the string is just "&groupId=".
                        BtrRecentContact recentContact = fragment.getBtrRecentContact();
                        String to = "";
                        String toGroupId = "";
                        if (recentContact != null && recentContact.getLatestSession() != null) {

                            to = recentContact.getLatestSession().getTo();
                            toGroupId = "" + recentContact.getLatestSession().getToGroupId();
                        }
                        button.onClick(BtrMP2PMessageActivity.this, v, to + "&groupId=" + toGroupId);
                    }
                });
                rightActionBar.addView(imageView, params);
            }

        }

        // Places the button row at the right edge of the toolbar, vertically centred.
        toolbar.addView(rightActionBar,  new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    /**
     * Creates an icon button with the shared pressed-state selector and 4dp left and 2dp right
     * padding.
     */
    protected ImageView getOptionsButtonView(int iconId, View.OnClickListener listener) {
        ImageView imageView = new ImageView(BtrMP2PMessageActivity.this);
        imageView.setImageResource(iconId);
        imageView.setBackgroundResource(R.drawable.btr_action_bar_button_selector);
        imageView.setPadding(ScreenUtil.dip2px(4), 0, ScreenUtil.dip2px(2), 0);
        imageView.setOnClickListener(listener);
        return imageView;
    }

    public void getMerchantPhone() {
        // Reads the contact copy stored by start(); without it or its latest session, no request
        // is made and the button stays hidden.
        BtrRecentContact recent = (BtrRecentContact) getIntent().getSerializableExtra("BTR_RECENT_CONTACT");
        if (recent == null || recent.getLatestSession() == null) {
            return;
        }

        // Looks up numbers for the latest session's target account.
        WebService.getService().getMerchantPhone3(recent.getLatestSession().getTo()).subscribe(new WebObserver<ResponseData<ResponsePhoneEntity>>() {
            @Override
            public void success(ResponseData<ResponsePhoneEntity> data) {
                // Any successful response shows the button, even when it yields no numbers.
                phoneBtn.setVisibility(View.VISIBLE);

                mPhoneEntityList = new ArrayList<PhoneEntity>();

                ResponsePhoneEntity result = data.getModel();
                if (result != null) {
                    // 类型：0 本人电话，1 联系人电话，2 公司电话
                    if(!TextUtils.isEmpty(result.getPhone())){
                        mPhoneEntityList.add(new PhoneEntity(0,result.getPhone()));
                    }
                    if (result.getMerchantVO() != null && result.getMerchantVO().getLinkPhoneList() != null && !result.getMerchantVO().getLinkPhoneList().isEmpty()) {
                        for (String phone : result.getMerchantVO().getLinkPhoneList()) {
                            mPhoneEntityList.add(new PhoneEntity(1,phone));
                        }
                    }
                    if (result.getMerchantVO() != null && result.getMerchantVO().getCompanyPhoneList() != null && !result.getMerchantVO().getCompanyPhoneList().isEmpty()) {
                        for (String phone : result.getMerchantVO().getCompanyPhoneList()) {
                            mPhoneEntityList.add(new PhoneEntity(2,phone));
                        }
                    }
                }

                // The icon and tag are always updated together, so the click handler matches what
                // the user sees.
                if(!mPhoneEntityList.isEmpty()){
                    phoneBtn.setImageResource(OptionsButtonPhone.phone);
                    phoneBtn.setTag(OptionsButtonPhone.phone);
                }
                else {
                    phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                    phoneBtn.setTag(OptionsButtonPhone.phone_no);
                }
            }

            @Override
            public void fail(ResponseData<ResponsePhoneEntity> data) {

                // On failure the button shows as unavailable, and mPhoneEntityList keeps whatever
                // an earlier success left there.
                phoneBtn.setVisibility(View.VISIBLE);
                phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                phoneBtn.setTag(OptionsButtonPhone.phone_no);

            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // 忽略外部设置的标题，标题通过 updateTitle 设置
    }

    public void updateTitle(CharSequence title){
        // Calls the superclass directly to get past the no-op setTitle override.
        super.setTitle(title);
    }
    public void updateSubTitle(CharSequence subTitle){
        // An empty subtitle is ignored, so the previous subtitle stays on screen.
        if (!TextUtils.isEmpty(subTitle)) {
            super.setSubTitle(subTitle);
        }
    }

    public void updateSubTitleSize(float textSize) {
        super.setSubTitleSize(textSize);
    }

    public void updateOnlineStatusIcon(String onlineStatusIcon) {
        if(!TextUtils.isEmpty(onlineStatusIcon)) {

            // WORKING and ONLINE both map to the online tag; any status other than the four
            // handled strings leaves the current icon unchanged.
            if("WORKING".equals(onlineStatusIcon)||"ONLINE".equals(onlineStatusIcon)){
                super.setOnlineStatusIcon(R.drawable.ic_tag_online);//在线

            }
            if("LEAVE".equals(onlineStatusIcon)){//离开
                super.setOnlineStatusIcon(R.drawable.ic_tag_away);
            }
            if("OFFLINE".equals(onlineStatusIcon)){//离线
                super.setOnlineStatusIcon(R.drawable.ic_tag_offline);
            }
        }
    }
    private void callPhone(String phoneNum) {

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);
    }

    @Override
    protected void registerCustomMessageObserver(boolean register){
        //BTR CustomNotification 消息通知
        BTR_IM.addCustomNotificationObervable(myCustomNotificationObserver, register);
    }

    Observer myCustomNotificationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object arg) {
            // Assumes every update carries a CustomNotification and forwards it to the inherited
            // commandObserver.
            commandObserver.onEvent((CustomNotification) arg);
        }
    };

}
