/*
 * Custom one-to-one chat screen built on the uikit P2P activity. The static start overloads clear
 * unread counts and pack the account, customization, toolbar style, a contact copy and a connect
 * flag into an intent; initToolBar, fragment() and getMerchantPhone read these back.
 * addRightCustomViewOnActionBar builds the toolbar buttons: a close button whose confirm dialog
 * calls fragment.disconnect, and a phone button that stays hidden until getMerchantPhone answers.
 * The lookup fills mPhoneEntityList and sets the button's tag, which decides what a click does.
 * Custom notifications reach the inherited commandObserver through an observer registered with
 * BTR_IM.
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
 * qp 自定义了消息页面
 */
public class BtrP2PMessageActivity extends P2PMessageActivity {

    /**
     * Taken from the intent in initToolBar, or the BTR_IM_UI default when the intent carries none.
     */
    private ToolBarStyle toolBarStyle;

    /**
     * Assigned in fragment(); read by the close dialog's listener and by the generic option
     * buttons to reach the current contact.
     */
    private BtrMessageFragment fragment;

    private String toAccId = "";
    /**
     * Both stay null unless addRightCustomViewOnActionBar receives an OptionsButtonPhone or
     * OptionsButtonClose in its list.
     */
    private ImageView phoneBtn, closeBtn;

    /**
     * Shortest entry point: the title comes from the contact, unread counts are cleared both by
     * the contact's session ids and by force, and the default P2P customization is used.
     */
    public static void start(Context context, BtrRecentContact contact) {
        ToolBarStyle style = new ToolBarStyle();

        //设置参数
        style.titleString = BTR_IM_UI.getBtrSessionTitle(contact);

        //清除未读数
        UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
        UnreadMessageCountHelper.clearUnreadCountForce(contact);

        start(context, contact, SessionHelper.getP2pCustomization(), style);
    }

    /**
     * Defaults needConnect to false.
     */
    public static void start(Context context, BtrRecentContact contact, SessionCustomization customization, ToolBarStyle style) {
        start(context, contact, customization, style, false);
    }

    /**
     * Defaults extras to null.
     */
    public static void start(Context context, BtrRecentContact contact, SessionCustomization customization, ToolBarStyle style, boolean needConnect) {
        start(context, contact, customization, style, needConnect, null);
    }

    public static void start(Context context, BtrRecentContact contact, SessionCustomization customization, ToolBarStyle style, boolean needConnect, Intent extras) {
        // The intent gets a copy with its latest message set to null, while the account extra is
        // still read from the contact that was passed in.
        BtrRecentContact contactCopy = BtrRecentContact.copy(contact);
        //删除最近消息
        contactCopy.setLatestMessage(null);

        Intent intent = new Intent();
        // Caller extras go in first, so any of the keys written below replace values with the same
        // name.
        if (extras != null) {
            intent.putExtras(extras);
        }

        // An empty string is sent when the contact has no current session.
        intent.putExtra("account", contact.getCurrentSession() != null ? contact.getCurrentSession().getTo() : "");
        intent.putExtra("customization", customization);
        intent.putExtra("CUSTOM_TOOLBAR_STYLE", style);
        intent.putExtra("BTR_RECENT_CONTACT", contactCopy);
        intent.putExtra("NEED_CONNECT", needConnect);

        intent.setClass(context, BtrP2PMessageActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an instance already in the task is brought forward with
        // the new intent instead of a second chat screen being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //跳转到会话页之前清空未读数
        UnreadMessageCountHelper.clearUnreadCountForce(contact);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("Tag", "P2----------");

        // Only for the merchant app flag: the status-bar placeholder view is sized to the full
        // screen width and the status bar height, and the bar gets a fixed blue.
        if (BTR_IM.APP_FLAG.equals("merchant")) {
            View statusBarView = findViewById(R.id.view_status_bar);
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth();
            params.height = BarUtils.getStatusBarHeight();
            BarUtils.setStatusBarColor(this, Color.parseColor("#3D7EFF"));
        }


        // The buttons are labelled in reverse: the negative button says "确认" (confirm), so its
        // listener performs the disconnect, and the positive "取消" (cancel) just closes the dialog.
        messageDialog = new MessageDialog(this).setTips("提醒").setContent("是否确认断开会话？").setNegativeText("确认").setPositiveText("取消");
        messageDialog.setNegativeListener(v -> {
            if (fragment != null) {
                fragment.disconnect();
            }
        });
    }

    /**
     * @param isShow 是否显示关闭按钮
     */
    public void showCloseBtn(boolean isShow) {
        // Guards against a screen whose option list had no close button.
        if (closeBtn != null) {
            closeBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private MessageDialog messageDialog;

    /**
     * Left empty so title updates that go through setTitle, including those from the superclass,
     * are ignored; only updateTitle reaches the real toolbar title.
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    public void updateTitle(CharSequence title) {
        super.setTitle(title);
    }

    public void updateSubTitle(CharSequence subTitle) {
        // An empty subtitle is skipped, so the previous subtitle stays on screen.
        if (!TextUtils.isEmpty(subTitle)) {
            super.setSubTitle(subTitle);
        }
    }

    public void updateSubTitleSize(float size) {
        super.setSubTitleSize(size);
    }

    // 标签状态
    public void updateOnlineStatusIcon(String onlineIcon) {
        // WORKING and ONLINE share the online icon, LEAVE maps to away and OFFLINE to offline; any
        // other value leaves the current icon unchanged.
        if (TextUtils.isEmpty(onlineIcon))
            return;


        if ("WORKING".equals(onlineIcon) || "ONLINE".equals(onlineIcon))
            super.setOnlineStatusIcon(R.drawable.ic_tag_online);
        if ("LEAVE".equals(onlineIcon))
            super.setOnlineStatusIcon(R.drawable.ic_tag_away);
        if ("OFFLINE".equals(onlineIcon))
            super.setOnlineStatusIcon(R.drawable.ic_tag_offline);
    }


    @Override
    protected void initToolBar() {
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if (toolBarStyle == null) {
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }
        setToolBar(R.id.toolbar, toolBarStyle);

        // A colour id of 0 or less means no custom background, and the toolbar keeps its themed
        // colour.
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }
    }

    @Override
    protected MessageFragment fragment() {
        // The start overloads always put extras, so this bundle is expected to be present; the
        // session type is added before it becomes the fragment's arguments.
        Bundle arguments = getIntent().getExtras();
        arguments.putSerializable("type", SessionTypeEnum.P2P);

        fragment = new BtrMessageFragment();
        fragment.setArguments(arguments);

        fragment.setContainerId(com.netease.nim.uikit.R.id.message_fragment_container);
        // When the fragment reports that the session is established, the merchant phone numbers
        // are fetched again.
        fragment.setOnEstablishStatusListener(new BtrMessageFragment.OnEstablishStatusListener() {
            @Override
            public void onRefreshPhone() {
                getMerchantPhone();
            }
        });

        return fragment;
    }

    @Override
    protected void addRightCustomViewOnActionBar(UI activity, List<SessionCustomization.OptionsButton> list) {
        Toolbar toolBar = getToolBar();

        // Without a toolbar no option buttons are added at all.
        if (toolBar == null) {
            return;
        }
        //加载nim_action_bar_custom_view布局
        LinearLayout customView = (LinearLayout) LayoutInflater.from(activity).inflate(com.netease.nim.uikit.R.layout.nim_action_bar_custom_view, null);

        // Shared by every button: wrap-content width, full toolbar height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (SessionCustomization.OptionsButton button : list) {
            // The close button uses the button's own icon; clicking it only shows the confirm
            // dialog built in onCreate.
            if (button instanceof OptionsButtonClose) {
                closeBtn = getOptionsButtonView(button.iconId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.show();
                    }
                });
                customView.addView(closeBtn, layoutParams);
            } else if (button instanceof OptionsButtonPhone) {
                // The phone button's tag holds its state: with phone_no, a click shows a notice
                // that the numbers are under maintenance; with phone, it opens a picker over
                // mPhoneEntityList.
                phoneBtn = getOptionsButtonView(OptionsButtonPhone.phone_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is always set to an int icon id before the button can be
                        // clicked, so the unboxing cast holds.
                        int tag = (int) v.getTag();
                        if (tag == OptionsButtonPhone.phone_no) {
                            new MessageDialog(BtrP2PMessageActivity.this).setTips("提示").setContent("电话号码升级维护中，暂不能拨打").setNegativeText("").setPositiveText("确认").show();
                        } else {
                            // A phone-state click with no stored numbers does nothing.
                            if (mPhoneEntityList != null && !mPhoneEntityList.isEmpty()) {
                                TelPhoneDialog dialog = new TelPhoneDialog(BtrP2PMessageActivity.this, mPhoneEntityList);
                                dialog.setOnTelPhoneClickListener(new TelPhoneDialog.OnTelPhoneClickListener() {
                                    @Override
                                    public void onTelPhoneClick(String phoneNum) {
                                        callPhone(phoneNum);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                });
                // The button starts in the no-phone state and hidden, and only the lookup below
                // makes it visible.
                phoneBtn.setTag(OptionsButtonPhone.phone_no);
                customView.addView(phoneBtn, layoutParams);
                phoneBtn.setVisibility(View.GONE);

                getMerchantPhone();
            } else {
                ImageView optionsButtonView = getOptionsButtonView(button.iconId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target passed to the button is "toId&groupId=toGroup"; for example,
                        // "u1" with group 12 gives "u1&groupId=12", and with no latest session it
                        // is just "&groupId=".
                        String toId = "";
                        String toGroup = "";

                        BtrRecentContact recentContact = fragment.getBtrRecentContact();
                        if (recentContact != null && recentContact.getLatestSession() != null) {
                            toId = recentContact.getLatestSession().getTo();
                            toGroup = recentContact.getLatestSession().getToGroupId() + "";
                        }

                        button.onClick(BtrP2PMessageActivity.this, v, toId + "&groupId=" + toGroup);
                    }
                });
                customView.addView(optionsButtonView, layoutParams);
            }
        }

        //加载布局
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        );
        // The row of buttons is pinned to the right of the toolbar and centered vertically.
        toolBar.addView(customView, params);
    }

    protected ImageView getOptionsButtonView(int resId, View.OnClickListener clickListener) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(resId);
        imageView.setBackgroundResource(R.drawable.btr_action_bar_button_selector);
        // Asymmetric padding: 4dp on the left and 2dp on the right, none vertically.
        imageView.setPadding(ScreenUtil.dip2px(4), 0, ScreenUtil.dip2px(2), 0);
        imageView.setOnClickListener(clickListener);
        return imageView;
    }

    public void getMerchantPhone() {
        // Reads the contact copy stored by start, so it can run again whenever the establish
        // callback fires.
        BtrRecentContact recentContact = (BtrRecentContact) getIntent().getSerializableExtra("BTR_RECENT_CONTACT");
        if (recentContact == null || recentContact.getLatestSession() == null) {
            return;
        }

        // Organization type 6 queries getMerchantPhone3 with a single user id; every other type
        // queries getMerchantPhone2 with the group id and the target account.
        if (recentContact.getOrganizationType() == 6) {
            // Uses the latest session's target when it is non-empty, otherwise the contact's
            // temporary target account id.
            String userId = recentContact.getLatestSession() != null && !TextUtils.isEmpty(recentContact.getLatestSession().getTo()) ? recentContact.getLatestSession().getTo() : recentContact.getTempTargetAccId();
            WebService.getService().getMerchantPhone3(userId)
                    .subscribe(new WebObserver<ResponseData<ResponsePhoneEntity>>() {
                        @Override
                        public void success(ResponseData<ResponsePhoneEntity> data) {
                            // Success shows the button even when no numbers come back; only the
                            // icon and tag reflect whether a number exists.
                            phoneBtn.setVisibility(View.VISIBLE);

                            // The list is rebuilt in order: type 0 for the main phone, then type 1
                            // link phones, then type 2 company phones. For example, phone "A" with
                            // links [B, C] gives [(0,A),(1,B),(1,C)].
                            mPhoneEntityList = new ArrayList<>();
                            ResponsePhoneEntity model = data.getModel();
                            if (model != null) {
                                if (!TextUtils.isEmpty(model.getPhone())) {
                                    mPhoneEntityList.add(new PhoneEntity(0, model.getPhone()));
                                }
                                if (model.getMerchantVO() != null && model.getMerchantVO().getLinkPhoneList() != null && !model.getMerchantVO().getLinkPhoneList().isEmpty()) {
                                    for (String phone : model.getMerchantVO().getLinkPhoneList()) {
                                        mPhoneEntityList.add(new PhoneEntity(1, phone));
                                    }
                                }
                                if (model.getMerchantVO() != null && model.getMerchantVO().getCompanyPhoneList() != null && !model.getMerchantVO().getCompanyPhoneList().isEmpty()) {
                                    for (String phone : model.getMerchantVO().getCompanyPhoneList()) {
                                        mPhoneEntityList.add(new PhoneEntity(2, phone));
                                    }
                                }
                            }

                            // The tag set here decides the click behaviour: phone opens the
                            // picker, phone_no shows the maintenance notice.
                            if (!mPhoneEntityList.isEmpty()) {
                                phoneBtn.setImageResource(OptionsButtonPhone.phone);
                                phoneBtn.setTag(OptionsButtonPhone.phone);
                            } else {
                                phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                                phoneBtn.setTag(OptionsButtonPhone.phone_no);
                            }
                        }

                        @Override
                        public void fail(ResponseData<ResponsePhoneEntity> data) {
                            // On failure the button is shown in the no-phone state, and
                            // mPhoneEntityList keeps whatever an earlier lookup stored.
                            phoneBtn.setVisibility(View.VISIBLE);
                            phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                            phoneBtn.setTag(OptionsButtonPhone.phone_no);
                        }
                    });

        } else {
            WebService.getService().getMerchantPhone2(recentContact.getLatestSession().getToGroupId() + "", recentContact.getLatestSession().getTo())
                    .subscribe(new WebObserver<ResponseData<ResponsePhoneEntity>>() {
                        @Override
                        public void success(ResponseData<ResponsePhoneEntity> data) {
                            phoneBtn.setVisibility(View.VISIBLE);

                            // Numbers count as present only if the model has at least one
                            // non-empty link or company list; otherwise the icon is reset and the
                            // previous list is left as it was.
                            if (data.getModel() != null && ((data.getModel().getCompanyPhoneList() != null && !data.getModel().getCompanyPhoneList().isEmpty()) || (data.getModel().getLinkPhoneList() != null && !data.getModel().getLinkPhoneList().isEmpty()))) {
                                phoneBtn.setImageResource(OptionsButtonPhone.phone);
                                phoneBtn.setTag(OptionsButtonPhone.phone);

                                //将数据封装成可展示的集合类型,方便页面展示
                                mPhoneEntityList = new ArrayList<>();

                                // This branch has no type-0 entry: link phones (type 1) come
                                // first, then company phones (type 2).
                                if (data.getModel().getLinkPhoneList() != null) {
                                    for (int i = 0; i < data.getModel().getLinkPhoneList().size(); i++) {
                                        mPhoneEntityList.add(new PhoneEntity(1, data.getModel().getLinkPhoneList().get(i)));
                                    }
                                }
                                if (data.getModel().getCompanyPhoneList() != null) {
                                    for (int i = 0; i < data.getModel().getCompanyPhoneList().size(); i++) {
                                        mPhoneEntityList.add(new PhoneEntity(2, data.getModel().getCompanyPhoneList().get(i)));
                                    }
                                }
                            } else {
                                phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                                phoneBtn.setTag(OptionsButtonPhone.phone_no);
                            }
                        }

                        @Override
                        public void fail(ResponseData<ResponsePhoneEntity> data) {
                            phoneBtn.setVisibility(View.VISIBLE);
                            phoneBtn.setImageResource(OptionsButtonPhone.phone_no);
                            phoneBtn.setTag(OptionsButtonPhone.phone_no);
                        }
                    });
        }
    }

    /**
     * The notification argument must be a CustomNotification, since the cast throws for any other
     * type; it is passed on to the inherited commandObserver.
     */
    Observer myCustomNotificationObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            CustomNotification command = (CustomNotification) arg;
            commandObserver.onEvent(command);
        }
    };

    /**
     * Registration and unregistration go through BTR_IM's observable with the same observer
     * instance, so one call with false removes exactly what true added.
     */
    @Override
    protected void registerCustomMessageObserver(boolean register) {
        BTR_IM.addCustomNotificationObervable(myCustomNotificationObserver, register);
    }


    String phoneNum = "";
    /**
     * Null until a lookup succeeds; shared by getMerchantPhone, which fills it, and the phone
     * button's click handler, which reads it.
     */
    private List<PhoneEntity> mPhoneEntityList = null;

    /**
     * 调用系统的拨号界面拨打电话
     */
    private void callPhone(String phoneNum) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(dialIntent);
    }
}
