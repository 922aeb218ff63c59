/*
 * Lets the user pick a question category for a business item, then opens a routed peer-to-peer
 * chat or reopens the one already tied to the same payload. parseIntent fills the id fields from a
 * JSON extra, hashes the payload into entryId and infers questionType when none is given. init
 * picks a path by app flag and mode: direct routing, service distribution, or the question list
 * alongside an entryId session lookup. The sessionId and list fields, set by those two callbacks,
 * decide which one triggers automatic distribution. Routing ends by starting a chat activity with
 * an ESTABLISH_DATA extra and finishing; failed lookups and routing requests also finish.
 */
package com.dorvorix.app.im.question;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.util.string.MD5;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.main.helper.UnreadMessageCountHelper;
import com.dorvorix.app.im.preference.Preferences;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.utils.SignHelper;
import com.dorvorix.app.im.utils.ToastUtils;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.CurrentQueue;
import com.dorvorix.app.im.webservice.response.EstablishData;
import com.dorvorix.app.im.webservice.response.GarageInfoData;
import com.dorvorix.app.im.webservice.response.GroupData;
import com.dorvorix.app.im.webservice.response.QuestionData;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.SessionRouteEntity;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题分类列表
 */
public class QuestionListActivity extends UI implements View.OnClickListener{
    /**
     * Question category codes. The chosen code is sent as the questionType value of
     * getQuestionList and as the questionType extra of every chat this screen opens. parseIntent
     * falls back to OTHER when neither the QUESTION_TYPE extra nor the ids in the payload select
     * another code.
     */
    public interface QuestionType{
        int INQUIRY = 10; // 询货
        int ORDER = 20; // 订单
        int OTHER = 30; // 其他
        int RETURN = 40; // 退货
        int EXCHANGE = 50; // 换货
    }
    /**
     * Intent extra holding a flat JSON object whose string fields (mode, the business ids,
     * messageText, applyUserId, groupId, postType, targetOrgType and others) parseIntent copies
     * into the fields below. The same object, as a whole, is hashed into entryId.
     */
    public static final String JSON_DATA = "JSON_DATA";
    /**
     * Intent extra with an explicit question code. When it is absent or 0, parseIntent derives the
     * code from which ids the payload carries.
     */
    public static final String QUESTION_TYPE = "QUESTION_TYPE";
    /**
     * Starts as the built-in title; initToolBar replaces it with the toolbar's current title when
     * the passed style has both a title string and a positive title id.
     */
    private String defaultTitle = "选择问题分类";
    /**
     * Routing inputs. All come from the JSON payload except questionName, set when a question is
     * routed, and entryId, the MD5 of the payload. Any may be null when its key is missing; the
     * code tests them with TextUtils.isEmpty, which treats null and "" alike. groupId is
     * normalised so a missing or "0" value becomes "".
     */
    private String mode, skuId, inquiryId, inquiryDetailId, supplierId, orderId, orderDetailId, exchangeGoodsId, exchangeGoodsDetailId, returnGoodsId, returnGoodsDetailId, quoteDetailId,newExchangeGoodsId,
            entryId, messageText, applyUserId, groupId, postType, questionName, targetOrgType;
    /**
     * parseIntent reassigns this on every call, so this initial value is only seen before onCreate
     * reaches init.
     */
    private int questionType = QuestionType.OTHER;
    /**
     * State of the entryId session lookup: -1 until it answers, 0 when there is no entryId or no
     * session, positive for the session to reopen. getQuestionList reads it to decide whether to
     * draw, distribute or ignore the loaded questions, and the routing methods overwrite it with
     * their own lookups.
     */
    private long sessionId = -1;
    /**
     * Style for this screen's toolbar. The establish and recent-session callbacks also pass it to
     * the chat activities they start, while startMessageActivity(BtrRecentContact, Object) builds
     * a fresh style with only a title.
     */
    private ToolBarStyle toolBarStyle;
    private LinearLayout llQuestionList;
    private TextView tvTitle;
    private ScrollView scrollView;
    private RelativeLayout contentLayout;
    /**
     * Questions from the last getQuestionList response. Null until that response arrives; a null
     * model is replaced by an empty list, so after a successful load it is never null.
     */
    private List<QuestionData> list;
    /**
     * Contacts from the last client or merchant recent-session fetch. Null means no fetch has
     * completed yet, which is how the startMessageActivity overloads decide to fetch before
     * searching.
     */
    private List<BtrRecentContact> recentContacts;

    /**
     * Launches the screen with the caller's extras copied in. With SINGLE_TOP and CLEAR_TOP, an
     * instance already in the task has the activities above it cleared and receives the new intent
     * through onNewIntent instead of being recreated.
     */
    public static void start(Context context, Intent extras){
        Intent intent = new Intent();
        intent.setClass(context, QuestionListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(extras != null){
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Same as the other start, plus an explicit question code. QUESTION_TYPE is put before the
     * extras are copied, so a QUESTION_TYPE already present in extras replaces the argument.
     */
    public static void start(Context context, Intent extras, int questionType){
        Intent intent = new Intent();
        intent.setClass(context, QuestionListActivity.class);
        intent.putExtra(QUESTION_TYPE, questionType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(extras != null){
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }


    /**
     * Order matters: the toolbar is styled first, then init finds the views before parseIntent and
     * the requests, because init changes contentLayout visibility right after parsing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);
        initToolBar();
        init();
    }

    /**
     * Chooses the style from the CUSTOM_TOOLBAR_STYLE extra, falling back to
     * BTR_IM_UI.getToolBarStyle(), so toolBarStyle is non-null afterwards. When
     * Preferences.getVip("vip") returns 1, a fixed colour is applied to both the status bar and
     * the toolbar and the iv_vip badge is shown, whatever the style says; otherwise the badge is
     * hidden and the style colour is applied only when backgroundColorId is positive.
     */
    protected void initToolBar(){
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if(toolBarStyle == null){
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }
        setToolBar(R.id.toolbar, toolBarStyle);
        if (toolBarStyle.backgroundColorId > 0) {
            if(Preferences.getVip("vip") == 1){
                getWindow().setStatusBarColor(Color.parseColor("#1E1D1D"));
                getToolBar().setBackgroundColor(Color.parseColor("#1E1D1D"));
                findView(R.id.iv_vip).setVisibility(View.VISIBLE);
            }else{
                getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
                findView(R.id.iv_vip).setVisibility(View.GONE);
            }
        } else {
            // With no style colour and no VIP flag the toolbar keeps whatever colour setToolBar
            // left; only the badge visibility changes.
            if(Preferences.getVip("vip") == 1){
                getWindow().setStatusBarColor(Color.parseColor("#1E1D1D"));
                getToolBar().setBackgroundColor(Color.parseColor("#1E1D1D"));
                findView(R.id.iv_vip).setVisibility(View.VISIBLE);
            }else{
                findView(R.id.iv_vip).setVisibility(View.GONE);
            }
        }
        // When the style supplies both a title string and a title id, the toolbar keeps its
        // current title and defaultTitle copies it; otherwise the built-in title is set explicitly
        // on the screen.
        if (!TextUtils.isEmpty(toolBarStyle.titleString) && toolBarStyle.titleId > 0) {
            defaultTitle = getToolBar().getTitle().toString();
        } else {
            defaultTitle = "选择问题分类";
            setTitle(defaultTitle);
        }
    }

    /**
     * Dispatches after reading the payload. The two app branches share one shape but call
     * different variants: the merchant ones search the merchant recent-session list and, in
     * several routes, register the session with establish before opening it.
     */
    private void init() {
        findViews();
        parseIntent();
        if(BTR_IM.APP_FLAG.equals("merchant")){
            // Recent sessions are prefetched only when there is no applyUserId, so later lookups
            // by group or session id can find recentContacts already filled.
            if(TextUtils.isEmpty(applyUserId)) {
                getMerchantClientRecentSession(false, null);
            }
            // Mode "2" never shows the question list: the content stays hidden while routing runs,
            // and the user never chooses a question.
            if("2".equals(mode)) {
                contentLayout.setVisibility(View.INVISIBLE);
                merchantDirectRoutingByTargetOrgType();
            }else if("1".equals(mode) && BTR_IM.APP_FLAG.equals("merchant")) {
                // Mode "1" in the merchant app goes straight to service distribution; the content
                // layout keeps its layout-file visibility and no question list is loaded.
                merchantDistributeToService();
            }else {
                // Default path: the session lookup and the question list load run at once.
                // Whichever of getMerchantByEntryId and getQuestionList answers second sees the
                // other's result and calls distributeByQuestionSize, so distribution waits until
                // both results are known.
                contentLayout.setVisibility(View.VISIBLE);
                getMerchantByEntryId();
                getQuestionList();
            }
        }else{
            if(TextUtils.isEmpty(applyUserId)) {
                getClientRecentSession(false, null);
            }
            // Mode "2" in the client app routes through the session-route service instead of the
            // target-org-type routing the merchant app uses.
            if("2".equals(mode)) {
                contentLayout.setVisibility(View.INVISIBLE);
                directRoutingBySessionRoute();
            }else if("1".equals(mode) && BTR_IM.APP_FLAG.equals("merchant")) {
                distributeToService();
            }else {
                contentLayout.setVisibility(View.VISIBLE);
                // Same race as in the merchant branch: getByEntryId and getQuestionList each
                // distribute only if the other has already answered.
                getByEntryId();
                getQuestionList();
            }
        }
    }

    /**
     * Reads the question code and the JSON payload into the fields. onNewIntent calls it again, so
     * each field present in the new payload is reassigned and a missing key becomes null; when the
     * payload text is empty the whole block is skipped and the earlier values stay. questionType
     * is always reset from the extra.
     */
    private void parseIntent() {
        questionType = getIntent().getIntExtra(QUESTION_TYPE, 0);
        String ext = getIntent().getStringExtra(JSON_DATA);
        if (!TextUtils.isEmpty(ext)) {
            // The payload is read as a flat string-to-string map; the null check guards a null
            // result from the parser, in which case the fields keep their earlier values.
            HashMap<String, String> map = JSON.parseObject(ext,
                    new TypeReference<HashMap<String, String>>() {
                    });
            if (map != null) {
                mode = map.get("mode");
                inquiryId = map.get("inquiryId");
                inquiryDetailId = map.get("inquiryDetailId");
                supplierId = map.get("supplierId");
                targetOrgType = map.get("targetOrgType");
                orderDetailId = map.get("orderDetailId");
                orderId = map.get("orderId");
                skuId = map.get("skuId");
                newExchangeGoodsId = map.get("newExchangeGoodsId");
                exchangeGoodsDetailId = map.get("exchangeGoodsDetailId");
                exchangeGoodsId = map.get("exchangeGoodsId");
                returnGoodsId = map.get("returnGoodsId");
                returnGoodsDetailId = map.get("returnGoodsDetailId");
                // entryId is the MD5 digest of the string SignHelper.concatParams builds from the
                // whole map, so messageText, applyUserId and the raw groupId take part, not only
                // the business ids. getByEntryId and the routing methods use it to find a session
                // already opened for this payload.
                entryId = MD5.getStringMD5(SignHelper.concatParams(map));
                messageText = map.get("messageText");
                applyUserId = map.get("applyUserId");
                groupId = map.get("groupId");
                // A missing or "0" groupId becomes "", so the establish calls that send it as
                // toGroupId pass an empty value rather than "0". entryId above was already
                // computed from the raw value.
                if(TextUtils.isEmpty(groupId) || "0".equals(groupId)){
                    groupId = "";
                }
                postType = map.get("postType");
                quoteDetailId = map.get("quoteDetailId");
            }
        }
        // Derives the code only when none was passed, by the first matching rule: exchange ids,
        // then return ids, then order ids, then supplier, inquiry or quote ids. For example, a
        // payload with orderId and returnGoodsId gives RETURN (40); one with only skuId stays
        // OTHER (30).
        if(questionType == 0) {
            questionType = QuestionType.OTHER;
            if(!TextUtils.isEmpty(exchangeGoodsDetailId) || !TextUtils.isEmpty(exchangeGoodsId)) {
                questionType = QuestionType.EXCHANGE;
            }else if(!TextUtils.isEmpty(returnGoodsId) || !TextUtils.isEmpty(returnGoodsDetailId)) {
                questionType = QuestionType.RETURN;
            }else if(!TextUtils.isEmpty(orderDetailId) || !TextUtils.isEmpty(orderId)) {
                questionType = QuestionType.ORDER;
            }else if(!TextUtils.isEmpty(supplierId) || !TextUtils.isEmpty(inquiryId)
                    || !TextUtils.isEmpty(inquiryDetailId) || !TextUtils.isEmpty(quoteDetailId)){
                questionType = QuestionType.INQUIRY;
            }
        }
    }

    /**
     * Runs instead of onCreate when start reuses a running instance. It only refreshes the fields
     * from the new intent; no lookup or routing request is restarted and the views keep what the
     * earlier run showed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        parseIntent();
    }

    /**
     * Looks up the views used later and stamps the header with the current date and time from
     * TimeUtil, so the header shows when the screen was opened.
     */
    private void findViews(){
        llQuestionList = findView(R.id.ll_question_list);
        tvTitle = findView(R.id.tv_title);
        scrollView = findView(R.id.scrollView);
        contentLayout = findView(R.id.content_layout);
        tvTitle.setText("巴图鲁平台客服 "+ TimeUtil.getNowDatetime());
    }


    /**
     * Rebuilds the question rows from list, one inflated row per question showing its name.
     * Removing all views first means a second call does not duplicate rows; a null or empty list
     * leaves the container empty.
     */
    private void updateView(){
        llQuestionList.removeAllViews();
        if(list == null || list.isEmpty()){
            return;
        }
        for(int i = 0; i < list.size(); i++){
            QuestionData questionData = list.get(i);
            // Inflating with a null root means the row's own root layout attributes are not
            // applied as layout params; addView gives it the container's defaults instead.
            View itemView = getLayoutInflater().inflate(R.layout.activity_question_list_item, null);
            TextView title = itemView.findViewById(R.id.tv_title);
            title.setText(questionData.getQuestionName());
            // The divider of the final row is hidden so the list ends without a trailing line; a
            // list of one row therefore shows no divider at all.
            if(i == list.size() - 1){
                itemView.findViewById(R.id.line).setVisibility(View.GONE);
            }
            // The tag carries the question to onClick, which routes by it; the activity itself is
            // the click listener for each row.
            itemView.setTag(questionData);
            itemView.setOnClickListener(this);
            llQuestionList.addView(itemView);
        }
    }


    /**
     * Loads the questions for the current questionType. questionOrgType "2" is added only when the
     * payload has no supplierId. On success the list is stored and, depending on sessionId, drawn,
     * distributed or ignored.
     */
    private void getQuestionList(){
        Map<String, String> map = new HashMap<>();
        map.put("questionType", ""+questionType);
        if(TextUtils.isEmpty(supplierId)){
            map.put("questionOrgType", "2");
        }
        WebService.getService().getQuestionList(map).subscribe(new WebObserver<ResponseData<List<QuestionData>>>(){
            @Override
            public void success(ResponseData<List<QuestionData>> data) {
                list = data.getModel();
                // An empty list instead of null lets getByEntryId's list != null test tell
                // "loaded, no questions" apart from "not loaded yet".
                if(list == null){
                    list = new ArrayList<>();
                }
                // A positive sessionId means an existing session is being reopened, so the list is
                // neither drawn nor used.
                if(sessionId > 0){
                    return;
                }
                // -1 means the entry lookup has not answered; it will distribute itself once it
                // sees list set. 0 means it answered with no session, so distribution happens
                // here. For example, with no entryId sessionId is already 0 and a response of one
                // question routes it at once.
                if(sessionId != -1 ){
                    distributeByQuestionSize(list.size());
                }
                updateView();
            }

            @Override
            public void fail(ResponseData<List<QuestionData>> data) {
                super.fail(data);
            }
        });
    }

    /**
     * Auto-routes when there is nothing to choose: no questions goes to group 1, and exactly one
     * question is routed as if it had been tapped. With two or more nothing happens here and the
     * drawn rows wait for a tap; for example size 3 returns without a request.
     */
    private void distributeByQuestionSize(int size){
        if(size == 0){
            if(BTR_IM.APP_FLAG.equals("merchant")){
                merchantDistributeToGroup(1);
            }else {
                distributeToGroup(1);
            }
        }else if(size == 1){
            distributeByQuestionData(list.get(0));
        }
    }

    /**
     * Routes one question and keeps its name for the chat extras. A positive groupId sends the
     * user to that group; otherwise questionOrganizationType 2 goes to service routing and any
     * other value to supplier routing. The merchant app calls the merchant variant of each.
     */
    private void distributeByQuestionData(QuestionData questionData){
        this.questionName = questionData.getQuestionName();
        if(questionData.getGroupId() > 0){
            if(BTR_IM.APP_FLAG.equals("merchant")){
                merchantDistributeToGroup(questionData.getGroupId());
            }else {
                distributeToGroup(questionData.getGroupId());
            }
        }else {
            if (questionData.getQuestionOrganizationType() == 2) {
                if(BTR_IM.APP_FLAG.equals("merchant")){
                    merchantDistributeToService();
                }else {
                    distributeToService();
                }
            } else {
                if(BTR_IM.APP_FLAG.equals("merchant")){
                    merchantDistributeToSupplier();
                }else {
                    distributeToSupplier();
                }
            }
        }
    }

    /**
     * Looks up a session already tied to entryId. Without an entryId, sessionId becomes 0 at once,
     * so getQuestionList distributes when it answers. A positive result reopens that session's
     * chat; otherwise the dialog closes and, if the list already arrived, distribution runs here.
     * A failed lookup finishes the activity.
     */
    private void getByEntryId(){
        if(TextUtils.isEmpty(entryId)){
            sessionId = 0;
            return;
        }
        showLoading();
        WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
            @Override
            public void success(ResponseData<Long> data) {
                // A null model is treated like 0: no existing session.
                if(data.getModel() == null){
                    sessionId = 0;
                }else {
                    sessionId = data.getModel();
                }
                if(sessionId > 0){
                    // Reopens by session id through the client recent-session list; the loading
                    // dialog stays up until startMessageActivity(long) has a list to search.
                    startMessageActivity(data.getModel().longValue());
                }else {
                    dismissLoading();
                    // If the list has not arrived yet, getQuestionList will see sessionId 0 and
                    // distribute instead.
                    if(list != null){
                        distributeByQuestionSize(list.size());
                    }
                }
            }

            @Override
            public void fail(ResponseData<Long> data) {
                super.fail(data);
                QuestionListActivity.this.finish();
                dismissLoading();
            }
        });
    }


    /**
     * Merchant counterpart of getByEntryId with the same entryId and sessionId handling; only the
     * way a positive session is reopened differs.
     */
    private void getMerchantByEntryId(){
        if(TextUtils.isEmpty(entryId)){
            sessionId = 0;
            return;
        }
        showLoading();
        WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
            @Override
            public void success(ResponseData<Long> data) {
                if(data.getModel() == null){
                    sessionId = 0;
                }else {
                    sessionId = data.getModel();
                }
                // In this merchant variant the session is matched on the merchant recent-session
                // list by latest session id, so an ended session reopens too, not through
                // recentContacts. The dialog is dismissed before that list loads. Only the first
                // matching contact is used. With no match nothing opens, and the question list
                // stays hidden because getQuestionList returns early for a positive sessionId.
                if(sessionId > 0){
                    dismissLoading();
                    BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                        @Override
                        public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                            for (BtrRecentContact btrRecentContact : btrRecentContacts) {
                                if(btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getSessionId() == sessionId){
                                    // The outer test already requires a latest session, so only
                                    // the group name decides here: a non-empty one opens the chat
                                    // at once with no ext.
                                    if(!TextUtils.isEmpty(btrRecentContact.getGroupName()) || btrRecentContact.getLatestSession() == null) {
                                        startMessageActivity(btrRecentContact, null);
                                    }else{
                                        // 组名为空时先按组 id 查询商家名称
                                        String toGroupId = ""+btrRecentContact.getLatestSession().getToGroupId();
                                        List<String> toGroupIds = new ArrayList<>();
                                        toGroupIds.add(toGroupId);
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("groupIds", toGroupIds);
                                        // The request sends a one-element groupIds list holding
                                        // the group id as a string, and the answer map is read by
                                        // that same string key. With no map, or no name for that
                                        // key, no chat is opened.
                                        WebService.getService().getMerchantNameByGroupIds(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>(){
                                            @Override
                                            public void success(ResponseData<Map<String, String>> data) {
                                                dismissLoading();
                                                if(data.getModel() != null){
                                                    String name = data.getModel().get(toGroupId);
                                                    if(!TextUtils.isEmpty(name)){
                                                        btrRecentContact.setGroupName(name);
                                                        btrRecentContact.setToOrganizationName(name);
                                                        btrRecentContact.setGroupShowName(name);
                                                        btrRecentContact.setUserShowName(name);
                                                        startMessageActivity(btrRecentContact, null);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // The loop stops at the first match even while the name
                                    // request above is still pending.
                                    break;
                                }
                            }
                        }
                    });
                }else {
                    // Same fallback as getByEntryId: distribution runs here only if the question
                    // list has already loaded.
                    dismissLoading();
                    if(list != null){
                        distributeByQuestionSize(list.size());
                    }
                }
            }

            @Override
            public void fail(ResponseData<Long> data) {
                super.fail(data);
                QuestionListActivity.this.finish();
                dismissLoading();
            }
        });
    }

    private void startMessageActivity(long sessionId){
        // recentContacts stays null until a recent-session fetch completes. The fetch is then
        // started with load=true and calls back here once it has set recentContacts.
        if(recentContacts == null){
            getClientRecentSession(true, sessionId);
            return;
        }
        // With a loaded list, the first contact whose latest session carries this id is opened;
        // contacts without a latest session are skipped. An empty list or no match leaves the
        // screen as it is, with no chat started. The parameter shadows the sessionId field.
        dismissLoading();
        if(!recentContacts.isEmpty()) {
            for (BtrRecentContact recentContact : recentContacts) {
                if (recentContact.getLatestSession() != null && recentContact.getLatestSession().getSessionId() == sessionId) {
                    startMessageActivityAndCheckGroupName(recentContact, null);
                    break;
                }
            }
        }
    }

    /**
     * Opens a chat for a GroupData from distribution or routing. recentContacts must be loaded
     * first, so a null list triggers a fetch that calls back into this method with the same group.
     */
    private void startMessageActivity(GroupData groupData){
        if(recentContacts == null){
            getClientRecentSession(true, groupData);
            return;
        }
        BtrRecentContact recentContact = null;
        if(!recentContacts.isEmpty()) {
            for (BtrRecentContact contact : recentContacts) {
                // A contact matches when its latest session targets this group id; the first match
                // wins and later contacts are not examined.
                if (contact.getLatestSession() != null) {
                    if (contact.getLatestSession().getToGroupId() == groupData.getGroupId()) {
                        recentContact = contact;
                        // Overwrites the matched contact's latest-session recipient with the
                        // account the server just assigned, so the chat opens to that account.
                        // This mutates the object held in recentContacts.
                        recentContact.getLatestSession().setTo(groupData.getAccId());
                        break;
                    }
                }
            }
        }
        // No matching contact: a fresh contact is built whose CurrentQueue holds the target group,
        // organisation type, organisation id and the returned account, so the chat can open
        // without an earlier session. Such a contact has no latest session, so the name lookup in
        // startMessageActivityAndCheckGroupName is skipped for it.
        if(recentContact == null){
            recentContact = new BtrRecentContact();
            CurrentQueue currentQueue = new CurrentQueue();
            currentQueue.setTargetGroupId(groupData.getGroupId());
            currentQueue.setTargetOrgType(groupData.getOrganizationType());
            currentQueue.setTargetOrgId(groupData.getOrganizationId());
            currentQueue.setAccId(groupData.getAccId());
            recentContact.setCurrentQueue(currentQueue);
        }
        // The group's ext is forwarded so startMessageActivity(BtrRecentContact, Object) can put
        // it into the chat extras.
        startMessageActivityAndCheckGroupName(recentContact, groupData.getExt());
    }

    /**
     * A contact with a group name, or with no latest session and so no group id to look up, opens
     * at once. Otherwise the name is requested first and copied into the group, organisation,
     * group-show and user-show names before opening; an answer without that name opens nothing.
     */
    private void startMessageActivityAndCheckGroupName(BtrRecentContact btrRecentContact, Object ext){
        if(!TextUtils.isEmpty(btrRecentContact.getGroupName()) || btrRecentContact.getLatestSession() == null) {
            startMessageActivity(btrRecentContact, ext);
        }else{
            // 组名为空时先按组 id 查询商家名称
            String toGroupId = ""+btrRecentContact.getLatestSession().getToGroupId();
            List<String> toGroupIds = new ArrayList<>();
            toGroupIds.add(toGroupId);
            Map<String, Object> params = new HashMap<>();
            params.put("groupIds", toGroupIds);
            // Only success is handled; the failure path keeps the WebObserver default, and no chat
            // opens in that case.
            WebService.getService().getMerchantNameByGroupIds(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>(){
                @Override
                public void success(ResponseData<Map<String, String>> data) {
                    dismissLoading();
                    if(data.getModel() != null){
                        String name = data.getModel().get(toGroupId);
                        if(!TextUtils.isEmpty(name)){
                            btrRecentContact.setGroupName(name);
                            btrRecentContact.setToOrganizationName(name);
                            btrRecentContact.setGroupShowName(name);
                            btrRecentContact.setUserShowName(name);
                            startMessageActivity(btrRecentContact, ext);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the chat activity for a contact and finishes this one. The title comes from
     * BTR_IM_UI.getBtrSessionTitle, and the contact's unread session ids are cleared before
     * starting. The ESTABLISH_DATA extra is a map of the payload fields, the chosen question,
     * optional messageText and ext, and an order descriptor.
     */
    private void startMessageActivity(BtrRecentContact btrRecentContact, Object ext) {
        ToolBarStyle chatToolBarStyle = new ToolBarStyle();
        chatToolBarStyle.titleString = BTR_IM_UI.getBtrSessionTitle(btrRecentContact);
        UnreadMessageCountHelper.clearUnreadCount(btrRecentContact.getUnreadSessionIds());
        Intent intent = new Intent();
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("entryId", entryId);
        extras.put("questionType", questionType);
        extras.put("questionName", questionName);
        extras.put("applyUserId", applyUserId);
        extras.put("groupId", groupId);
        extras.put("postType", postType);
        // The descriptor takes the first non-empty id in fixed precedence: quote detail 9,
        // exchange detail 8, exchange 7, return detail 6, return 5, inquiry detail 4 (adding
        // inquiryId), inquiry 3, new exchange 11, order detail 2, order 1, sku 10. For example,
        // orderId plus inquiryDetailId gives type 4 with id inquiryDetailId. With none set the map
        // is empty but still sent.
        Map<String, Object> order = new HashMap<>();
        if(!TextUtils.isEmpty(quoteDetailId)){
            order.put("type", 9);
            order.put("id", quoteDetailId);
        }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
            order.put("type", 8);
            order.put("id", exchangeGoodsDetailId);
        }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
            order.put("type", 7);
            order.put("id", exchangeGoodsId);
        }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
            order.put("type", 6);
            order.put("id", returnGoodsDetailId);
        }else if(!TextUtils.isEmpty(returnGoodsId)) {
            order.put("type", 5);
            order.put("id", returnGoodsId);
        }else if(!TextUtils.isEmpty(inquiryDetailId)) {
            order.put("type", 4);
            order.put("id", inquiryDetailId);
            order.put("inquiryId", inquiryId);
        }else if(!TextUtils.isEmpty(inquiryId)) {
            order.put("type", 3);
            order.put("id", inquiryId);
        }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
            order.put("type", 11);
            order.put("id", newExchangeGoodsId);
        }else if(!TextUtils.isEmpty(orderDetailId)){
            order.put("type", 2);
            order.put("id", orderDetailId);
        }else if(!TextUtils.isEmpty(orderId)){
            order.put("type", 1);
            order.put("id", orderId);
        }else if(!TextUtils.isEmpty(skuId)){
            order.put("type", 10);
            order.put("id", skuId);
        }
        // messageText and ext are added only when present, so the chat sees their keys missing
        // rather than null values.
        if(!TextUtils.isEmpty(messageText)) {
            extras.put("messageText", messageText);
        }
        if(ext != null){
            extras.put("ext", ext);
        }
        extras.put("order", order);
        intent.putExtra("ESTABLISH_DATA", extras);
        // The merchant app opens the merchant chat activity and the client app the plain P2P one;
        // both receive the same contact, customization, style and intent.
        if(BTR_IM.APP_FLAG.equals("merchant")){
            BtrMP2PMessageActivity.start(this, btrRecentContact, SessionHelper.getP2pCustomization(), chatToolBarStyle, true, intent);
        }else {
            BtrP2PMessageActivity.start(this, btrRecentContact, SessionHelper.getP2pCustomization(), chatToolBarStyle, true, intent);
        }
        finish();
    }

    /**
     * Narrow order type for route requests: orderDetailId gives "2", else orderId "1", else
     * inquiryId "3", else "". For example, orderId with inquiryId gives "1"; quote, return and
     * exchange ids are not considered.
     */
    private String getRouteOrderType() {
        if (!TextUtils.isEmpty(orderDetailId)) {
            return "2";
        } else if (!TextUtils.isEmpty(orderId)) {
            return "1";
        } else if (!TextUtils.isEmpty(inquiryId)) {
            return "3";
        }
        return "";
    }

    /**
     * Same precedence and codes as the order descriptor in startMessageActivity, returned as text,
     * with "" when no id is set. For example, returnGoodsId alone gives "5"; returnGoodsId with
     * quoteDetailId gives "9".
     */
    private String getOrderType() {
        if (!TextUtils.isEmpty(quoteDetailId)) {
            return "9";
        } else if (!TextUtils.isEmpty(exchangeGoodsDetailId)) {
            return "8";
        } else if (!TextUtils.isEmpty(exchangeGoodsId)) {
            return "7";
        } else if (!TextUtils.isEmpty(returnGoodsDetailId)) {
            return "6";
        } else if (!TextUtils.isEmpty(returnGoodsId)) {
            return "5";
        } else if (!TextUtils.isEmpty(inquiryDetailId)) {
            return "4";
        } else if (!TextUtils.isEmpty(inquiryId)) {
            return "3";
        } else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
            return "11";
        }  else if (!TextUtils.isEmpty(orderDetailId)) {
            return "2";
        } else if (!TextUtils.isEmpty(orderId)) {
            return "1";
        } else if (!TextUtils.isEmpty(skuId)) {
            return "10";
        }
        return "";
    }

    /**
     * Same codes as getOrderType, but inquiryId ranks after newExchangeGoodsId, orderDetailId and
     * orderId. For example, orderId with inquiryId gives "1" here and "3" from getOrderType.
     */
    private String getOrderType2() {
        if (!TextUtils.isEmpty(quoteDetailId)) {
            return "9";
        } else if (!TextUtils.isEmpty(exchangeGoodsDetailId)) {
            return "8";
        } else if (!TextUtils.isEmpty(exchangeGoodsId)) {
            return "7";
        } else if (!TextUtils.isEmpty(returnGoodsDetailId)) {
            return "6";
        } else if (!TextUtils.isEmpty(returnGoodsId)) {
            return "5";
        } else if (!TextUtils.isEmpty(inquiryDetailId)) {
            return "4";
        } else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
            return "11";
        } else if (!TextUtils.isEmpty(orderDetailId)) {
            return "2";
        } else if (!TextUtils.isEmpty(orderId)) {
            return "1";
        } else if (!TextUtils.isEmpty(inquiryId)) {
            return "3";
        } else if (!TextUtils.isEmpty(skuId)) {
            return "10";
        }
        return "";
    }

    /**
     * Refreshes recentContacts. With load=true and a groupData, the dialog is shown and the chat
     * for that group opens once the list arrives. With load=false the list is only cached for
     * later lookups.
     */
    public void getClientRecentSession(final boolean load, final GroupData groupData){
        // The dialog shown here is dismissed only in the groupData branch below; with load true
        // and a null groupData it stays up.
        if(load) {
            showLoading();
        }
        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
            @Override
            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                // The fetched list replaces recentContacts whole, whether or not load is set, so
                // later lookups see only this latest fetch.
                recentContacts = btrRecentContacts;
                if(load){
                    if(groupData != null) {
                        dismissLoading();
                        startMessageActivity(groupData);
                    }
                }
            }
        });
    }

    /**
     * Writes the merchant list into the same recentContacts field. In the merchant app, lookups by
     * group or session id therefore search merchant contacts.
     */
    public void getMerchantClientRecentSession(final boolean load, final GroupData groupData){
        // Dialog and callback behave as in getClientRecentSession(boolean, GroupData), including
        // the dialog staying up for load true with a null groupData.
        if(load) {
            showLoading();
        }
        BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
            @Override
            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                // The list is stored as returned, so later changes such as the setTo in
                // startMessageActivity(GroupData) act on these same contact objects.
                recentContacts = btrRecentContacts;
                if(load){
                    if(groupData != null) {
                        dismissLoading();
                        startMessageActivity(groupData);
                    }
                }
            }
        });
    }

    /**
     * With load=true this always continues into startMessageActivity(sessionId), which then finds
     * recentContacts set.
     */
    public void getClientRecentSession(final boolean load, final long sessionId){
        // Shows the dialog only when a lookup will follow; with load false the fetch just
        // refreshes the cache silently.
        if(load) {
            showLoading();
        }
        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
            @Override
            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                recentContacts = btrRecentContacts;
                if(load){
                    // The dialog is hidden before the lookup, which also hides it itself;
                    // dismissLoading does nothing on the second call because it checks isShowing.
                    dismissLoading();
                    startMessageActivity(sessionId);
                }
            }
        });
    }

    /**
     * Shows the shared progress dialog only if none is showing, so chained requests that each call
     * this do not stack dialogs. Back cancels it, which only hides it because the cancel listener
     * is empty and no request is stopped; touches outside do not.
     */
    public void showLoading(){
        if(!DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(this, null, "加载中", true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            }).setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Hides the shared dialog only when one is showing, so the many paths that call it twice do
     * nothing on the second call.
     */
    public void dismissLoading(){
        if(DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }

    /**
     * 分配到某个组
     */
    public void distributeToGroup(long groupId){
        // Asks distributeToGroup for the logged-in account and the given group, then opens the
        // returned GroupData through startMessageActivity(GroupData). A null model ends with no
        // chat started; a failure closes the screen.
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("groupId", groupId);
        WebService.getService().distributeToGroup(params).subscribe(new WebObserver<ResponseData<GroupData>>(){
            @Override
            public void success(ResponseData<GroupData> data) {
                if(data.getModel() != null){
                    startMessageActivity(data.getModel());
                }
            }

            @Override
            public void fail(ResponseData<GroupData> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }

    /**
     * 商家端分配到某个组
     */
    public void merchantDistributeToGroup(long groupId){
        // Same distribution request as distributeToGroup, but the merchant path registers the
        // session with establish before opening it, then finds the new contact in the merchant
        // recent-session list by recipient account.
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("groupId", groupId);
        WebService.getService().distributeToGroup(params).subscribe(new WebObserver<ResponseData<GroupData>>(){
            @Override
            public void success(ResponseData<GroupData> data) {
                if(data.getModel() != null){
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("entryId", entryId);
                    extras.put("questionType", questionType);
                    extras.put("questionName", questionName);
                    extras.put("applyUserId", applyUserId);
                    // groupId here is the method parameter, which shadows the field, so the extras
                    // carry the numeric group distributed to, not the payload's groupId text. For
                    // example, merchantDistributeToGroup(1) puts 1.
                    extras.put("groupId", groupId);
                    extras.put("postType", postType);
                    // Same descriptor precedence as in startMessageActivity, built here because
                    // this path never calls that method.
                    Map<String, Object> order = new HashMap<>();
                    if(!TextUtils.isEmpty(quoteDetailId)){
                        order.put("type", 9);
                        order.put("id", quoteDetailId);
                    }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                        order.put("type", 8);
                        order.put("id", exchangeGoodsDetailId);
                    }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                        order.put("type", 7);
                        order.put("id", exchangeGoodsId);
                    }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                        order.put("type", 6);
                        order.put("id", returnGoodsDetailId);
                    }else if(!TextUtils.isEmpty(returnGoodsId)) {
                        order.put("type", 5);
                        order.put("id", returnGoodsId);
                    }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                        order.put("type", 4);
                        order.put("id", inquiryDetailId);
                        order.put("inquiryId", inquiryId);
                    }else if(!TextUtils.isEmpty(inquiryId)) {
                        order.put("type", 3);
                        order.put("id", inquiryId);
                    }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                        order.put("type", 11);
                        order.put("id", newExchangeGoodsId);
                    }else if(!TextUtils.isEmpty(orderDetailId)){
                        order.put("type", 2);
                        order.put("id", orderDetailId);
                    }else if(!TextUtils.isEmpty(orderId)){
                        order.put("type", 1);
                        order.put("id", orderId);
                    }else if(!TextUtils.isEmpty(skuId)){
                        order.put("type", 10);
                        order.put("id", skuId);
                    }
                    if(!TextUtils.isEmpty(messageText)) {
                        extras.put("messageText", messageText);
                    }
                    if(data.getModel().getExt() != null){
                        extras.put("ext", data.getModel().getExt());
                    }
                    extras.put("order", order);

                    // establish receives from, source, to and toGroupId plus every extras entry
                    // merged flat, including the nested order map and ext. A returned group id of
                    // 0 is sent as "".
                    Map<String, Object> establishParams = new HashMap<>();
                    establishParams.put("from", BTR_IM.getLoginInfo().getAccount());
                    establishParams.put("source", BTR_IM.CHANNEL);
                    establishParams.put("to", data.getModel().getAccId());
                    establishParams.put("toGroupId", data.getModel().getGroupId()==0?"":data.getModel().getGroupId());
                    establishParams.putAll(extras);
                    WebService.getService().establish(establishParams).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                        @Override
                        public void success(ResponseData<EstablishData> establishData) {
                            // The dialog is hidden first; then all further work is skipped when
                            // the activity was destroyed while the request was pending, so no chat
                            // is started from a dead screen.
                            dismissLoading();
                            if(isDestroyed()){
                                return;
                            }
                            // Codes 0 and 1 run the same lookup; code 5 and every other code show
                            // the server message and finish.
                            if(establishData.getModel().getCode() == 0){
                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                    @Override
                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                        for(BtrRecentContact contact: btrRecentContacts){
                                            // The first contact whose latest session is addressed
                                            // to the returned account opens with the same extras
                                            // and this screen finishes. With no match nothing
                                            // opens and the screen stays.
                                            if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                Intent intent = new Intent();
                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                QuestionListActivity.this.finish();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }else if(establishData.getModel().getCode() == 1){
                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                    @Override
                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                        for(BtrRecentContact contact: btrRecentContacts){
                                            if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                Intent intent = new Intent();
                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                QuestionListActivity.this.finish();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }else if(establishData.getModel().getCode() == 5){
                                // Code 5 has its own branch but does exactly what the final else
                                // does.
                                dismissLoading();
                                ToastUtils.show(establishData.getModel().getMsg());
                                QuestionListActivity.this.finish();
                            }else {
                                dismissLoading();
                                ToastUtils.show(establishData.getModel().getMsg());
                                QuestionListActivity.this.finish();
                            }
                        }

                        @Override
                        public void fail(ResponseData<EstablishData> data) {
                            // A failed establish closes the screen after the base handling; no
                            // chat is opened.
                            super.fail(data);
                            dismissLoading();
                            QuestionListActivity.this.finish();
                        }

                    });
                }
            }

            @Override
            public void fail(ResponseData<GroupData> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }

    /**
     * Client service routing keyed by the payload's order detail, order and inquiry ids, any of
     * which may be null in the request map. The returned group opens through
     * startMessageActivity(GroupData); a failure closes the screen.
     */
    public void distributeToService(){
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("orderDetailId", orderDetailId);
        params.put("orderId", orderId);
        params.put("inquiryId", inquiryId);
        WebService.getService().distributeToService(params).subscribe(new WebObserver<ResponseData<GroupData>>(){
            @Override
            public void success(ResponseData<GroupData> data) {
                if(data.getModel() != null){
                    startMessageActivity(data.getModel());
                }
            }

            @Override
            public void fail(ResponseData<GroupData> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }


    /**
     * Merchant service routing: the same request as distributeToService, followed by the
     * establish-and-lookup sequence of merchantDistributeToGroup.
     */
    private void merchantDistributeToService(){
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("orderDetailId", orderDetailId);
        params.put("orderId", orderId);
        params.put("inquiryId", inquiryId);
        WebService.getService().distributeToService(params).subscribe(new WebObserver<ResponseData<GroupData>>(){
            @Override
            public void success(ResponseData<GroupData> data) {
                if(data.getModel() != null){
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("entryId", entryId);
                    extras.put("questionType", questionType);
                    extras.put("questionName", questionName);
                    extras.put("applyUserId", applyUserId);
                    // No parameter shadows the field here, so the extras carry the payload's
                    // normalised groupId text.
                    extras.put("groupId", groupId);
                    extras.put("postType", postType);
                    Map<String, Object> order = new HashMap<>();
                    if(!TextUtils.isEmpty(quoteDetailId)){
                        order.put("type", 9);
                        order.put("id", quoteDetailId);
                    }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                        order.put("type", 8);
                        order.put("id", exchangeGoodsDetailId);
                    }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                        order.put("type", 7);
                        order.put("id", exchangeGoodsId);
                    }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                        order.put("type", 6);
                        order.put("id", returnGoodsDetailId);
                    }else if(!TextUtils.isEmpty(returnGoodsId)) {
                        order.put("type", 5);
                        order.put("id", returnGoodsId);
                    }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                        order.put("type", 4);
                        order.put("id", inquiryDetailId);
                        order.put("inquiryId", inquiryId);
                    }else if(!TextUtils.isEmpty(inquiryId)) {
                        order.put("type", 3);
                        order.put("id", inquiryId);
                    }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                        order.put("type", 11);
                        order.put("id", newExchangeGoodsId);
                    }else if(!TextUtils.isEmpty(orderDetailId)){
                        order.put("type", 2);
                        order.put("id", orderDetailId);
                    }else if(!TextUtils.isEmpty(orderId)){
                        order.put("type", 1);
                        order.put("id", orderId);
                    }else if(!TextUtils.isEmpty(skuId)){
                        order.put("type", 10);
                        order.put("id", skuId);
                    }
                    if(!TextUtils.isEmpty(messageText)) {
                        extras.put("messageText", messageText);
                    }
                    if(data.getModel().getExt() != null){
                        extras.put("ext", data.getModel().getExt());
                    }
                    extras.put("order", order);

                    Map<String, Object> establishParams = new HashMap<>();
                    establishParams.put("from", BTR_IM.getLoginInfo().getAccount());
                    establishParams.put("source", BTR_IM.CHANNEL);
                    establishParams.put("to", data.getModel().getAccId());
                    // toGroupId comes from the group the service routing returned, not from the
                    // payload's groupId.
                    establishParams.put("toGroupId", data.getModel().getGroupId()==0?"":data.getModel().getGroupId());
                    establishParams.putAll(extras);
                    WebService.getService().establish(establishParams).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                        @Override
                        public void success(ResponseData<EstablishData> establishData) {
                            dismissLoading();
                            if(isDestroyed()){
                                return;
                            }
                            // Codes 0 and 1 both lead to the same search of the merchant
                            // recent-session list by the returned account.
                            if(establishData.getModel().getCode() == 0){
                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                    @Override
                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                        for(BtrRecentContact contact: btrRecentContacts){
                                            if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                Intent intent = new Intent();
                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                QuestionListActivity.this.finish();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }else if(establishData.getModel().getCode() == 1){
                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                    @Override
                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                        for(BtrRecentContact contact: btrRecentContacts){
                                            if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                Intent intent = new Intent();
                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                QuestionListActivity.this.finish();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }else if(establishData.getModel().getCode() == 5){
                                // Code 5 and the final else behave identically: hide the dialog,
                                // show the server message, finish.
                                dismissLoading();
                                ToastUtils.show(establishData.getModel().getMsg());
                                QuestionListActivity.this.finish();
                            }else {
                                dismissLoading();
                                ToastUtils.show(establishData.getModel().getMsg());
                                QuestionListActivity.this.finish();
                            }
                        }

                        @Override
                        public void fail(ResponseData<EstablishData> establishData) {
                            super.fail(establishData);
                            dismissLoading();
                            QuestionListActivity.this.finish();
                        }

                    });
                }
            }

            @Override
            public void fail(ResponseData<GroupData> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }

    /**
     * Client direct routing. Without applyUserId, the directRouting request picks the target from
     * order detail, inquiry and supplier ids, and the result opens like any returned group. With
     * applyUserId it first reuses a session tied to entryId, otherwise it establishes a session
     * with the account getGarageInfo returns for applyUserId.
     */
    public void directRouting(){
        showLoading();
        if(TextUtils.isEmpty(applyUserId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("accId", BTR_IM.getLoginInfo().getAccount());
            params.put("orderDetailId", orderDetailId);
            params.put("inquiryId", inquiryId);
            params.put("supplierId", supplierId);
            WebService.getService().directRouting(params).subscribe(new WebObserver<ResponseData<GroupData>>() {
                @Override
                public void success(ResponseData<GroupData> data) {
                    if (data.getModel() != null) {
                        startMessageActivity(data.getModel());
                    }
                }

                @Override
                public void fail(ResponseData<GroupData> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }else{
            // With applyUserId but no entryId, nothing is requested and sessionId is set to 0
            // while the dialog shown above stays up.
            if(TextUtils.isEmpty(entryId)){
                sessionId = 0;
                return;
            }
            // These extras have no groupId or ext entries, unlike the ones startMessageActivity
            // builds; the payload's groupId goes only into toGroupId below.
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("entryId", entryId);
            extras.put("questionType", questionType);
            extras.put("questionName", questionName);
            extras.put("applyUserId", applyUserId);
            extras.put("postType", postType);
            Map<String, Object> order = new HashMap<>();
            if(!TextUtils.isEmpty(quoteDetailId)){
                order.put("type", 9);
                order.put("id", quoteDetailId);
            }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                order.put("type", 8);
                order.put("id", exchangeGoodsDetailId);
            }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                order.put("type", 7);
                order.put("id", exchangeGoodsId);
            }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                order.put("type", 6);
                order.put("id", returnGoodsDetailId);
            }else if(!TextUtils.isEmpty(returnGoodsId)) {
                order.put("type", 5);
                order.put("id", returnGoodsId);
            }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                order.put("type", 4);
                order.put("id", inquiryDetailId);
                order.put("inquiryId", inquiryId);
            }else if(!TextUtils.isEmpty(inquiryId)) {
                order.put("type", 3);
                order.put("id", inquiryId);
            }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                order.put("type", 11);
                order.put("id", newExchangeGoodsId);
            }else if(!TextUtils.isEmpty(orderDetailId)){
                order.put("type", 2);
                order.put("id", orderDetailId);
            }else if(!TextUtils.isEmpty(orderId)){
                order.put("type", 1);
                order.put("id", orderId);
            }else if(!TextUtils.isEmpty(skuId)){
                order.put("type", 10);
                order.put("id", skuId);
            }
            if(!TextUtils.isEmpty(messageText)) {
                extras.put("messageText", messageText);
            }

            extras.put("order", order);
            // The lookup decides between reopening and creating: a positive id reopens, null or 0
            // goes on to getGarageInfo.
            WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
                @Override
                public void success(ResponseData<Long> data) {
                    if(data.getModel() == null){
                        sessionId = 0;
                    }else {
                        sessionId = data.getModel();
                    }
                    if(sessionId > 0){
                        // The session's chat is opened once, by the lookup below.
                        dismissLoading();
                        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                            @Override
                            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                // Matches by session id in the client recent-session list. The
                                // merchant app opens the merchant chat activity and the client app
                                // the FS variant, both with the extras built above, then this
                                // screen finishes.
                                for(BtrRecentContact contact: btrRecentContacts){
                                    if(sessionId == contact.getLatestSession().getSessionId()){
                                        Intent intent = new Intent();
                                        intent.putExtra("ESTABLISH_DATA", extras);
                                        if(BTR_IM.APP_FLAG.equals("merchant")){
                                            BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                        }else {
                                            BtrFSP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                        }
                                        QuestionListActivity.this.finish();
                                        break;
                                    }
                                }
                            }
                        });
                    }else {
                        // No session yet: the target account comes from getGarageInfo for userId
                        // applyUserId with organizationType "4".
                        Map<String, Object> garageInfoParams = new HashMap<>();
                        garageInfoParams.put("userId", applyUserId);
                        garageInfoParams.put("organizationType", "4");
                        WebService.getService().getGarageInfo(garageInfoParams).subscribe(new WebObserver<ResponseData<GarageInfoData>>() {
                            @Override
                            public void success(ResponseData<GarageInfoData> data) {
                                GarageInfoData garageInfoData = data.getModel();
                                if(garageInfoData != null){
                                    UserInfoHelper.getUserName(garageInfoData.getAccId());
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("from", BTR_IM.getLoginInfo().getAccount());
                                    params.put("source", BTR_IM.CHANNEL);
                                    // The session is established with the returned account and the
                                    // payload's normalised groupId; the extras are merged flat
                                    // into the request.
                                    params.put("to", garageInfoData.getAccId());
                                    params.put("toGroupId", groupId);
                                    params.putAll(extras);
                                    WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                                        @Override
                                        public void success(ResponseData<EstablishData> data) {
                                            dismissLoading();
                                            if(isDestroyed()){
                                                return;
                                            }
                                            // Only code 0 leads to a chat here; code 1, handled
                                            // like 0 in the merchant variants, falls into the
                                            // message-and-finish branch with every other code.
                                            if(data.getModel().getCode() == 0){
                                                BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                    @Override
                                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                        for(BtrRecentContact contact: btrRecentContacts){
                                                            // The new contact is found by comparing its latest
                                                            // session's recipient with the account getGarageInfo
                                                            // returned; the first match is opened.
                                                            if(contact.getLatestSession().getTo().equals(garageInfoData.getAccId())){
                                                                Intent intent = new Intent();
                                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                                if(BTR_IM.APP_FLAG.equals("merchant")){
                                                                    BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                }else {
                                                                    BtrFSP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                }
                                                                QuestionListActivity.this.finish();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });

                                            }else if(data.getModel().getCode() == 5){
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }else {
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }
                                        }

                                        @Override
                                        public void fail(ResponseData<EstablishData> data) {
                                            super.fail(data);
                                            dismissLoading();
                                            QuestionListActivity.this.finish();
                                        }

                                    });
                                }
                            }

                            @Override
                            public void fail(ResponseData<GarageInfoData> data) {
                                // A failed getGarageInfo closes the screen; a success with a null
                                // model leaves it open with no chat and the dialog still shown.
                                super.fail(data);
                                dismissLoading();
                                QuestionListActivity.this.finish();
                            }
                        });
                    }
                }



                @Override
                public void fail(ResponseData<Long> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }
    }

    /**
     * Client route for mode "2". Without applyUserId, the sessionRoute service picks the target
     * and its first connect user is converted into a GroupData and opened like a returned group.
     * With applyUserId the flow matches directRouting: reuse the entryId session, otherwise
     * establish with the account getGarageInfo returns.
     */
    public void directRoutingBySessionRoute(){
        showLoading();
        if(TextUtils.isEmpty(applyUserId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
            // bizOrderId falls back from orderDetailId to inquiryId to skuId to "", while
            // orderType from getRouteOrderType looks at orderDetailId, orderId and inquiryId. For
            // example, only skuId set gives bizOrderId skuId with orderType ""; only orderId set
            // gives orderType "1" with an empty bizOrderId.
            params.put("bizOrderId", !TextUtils.isEmpty(orderDetailId)?orderDetailId: (!TextUtils.isEmpty(inquiryId)? inquiryId:(!TextUtils.isEmpty(skuId)?skuId:"")));
            params.put("orderType", getRouteOrderType());
            params.put("quoteDetailId", quoteDetailId);
            params.put("toSupplierId", supplierId);
            params.put("postType", postType);
            WebService.getService().sessionRoute(params).subscribe(new WebObserver<ResponseData<SessionRouteEntity>>() {
                @Override
                public void success(ResponseData<SessionRouteEntity> data) {
                    if (data.getModel() != null) {
                        // Only the first connect user is used; a missing or empty list, or a null
                        // model, opens no chat.
                        if(data.getModel().getConnectUsers() != null && data.getModel().getConnectUsers().size() > 0){
                            SessionRouteEntity.ConnectUsersEntity connectUsersEntity = data.getModel().getConnectUsers().get(0);
                            GroupData groupData = new GroupData();
                            groupData.setAccId(connectUsersEntity.getAccId());
                            groupData.setGroupId(connectUsersEntity.getGroupId());
                            groupData.setNickName(connectUsersEntity.getNickName());
                            groupData.setGroupName(connectUsersEntity.getGroupName());
                            groupData.setUserName(connectUsersEntity.getUserName());
                            // organizationId arrives as text and is parsed with Integer.parseInt,
                            // which throws NumberFormatException for null or non-numeric text.
                            groupData.setOrganizationId(Integer.parseInt(connectUsersEntity.getOrganizationId()));
                            groupData.setOrganizationName(connectUsersEntity.getOrganizationName());
                            groupData.setOrganizationType(connectUsersEntity.getOrganizationType());
                            // ext is copied into the GroupData so startMessageActivity(GroupData)
                            // forwards it to the chat extras.
                            groupData.setExt(connectUsersEntity.getExt());
                            startMessageActivity(groupData);
                        }
                    }
                }

                @Override
                public void fail(ResponseData<SessionRouteEntity> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }else{
            // From here the applyUserId branch repeats directRouting, including the entryId check
            // and the client or merchant choice of chat activity.
            if(TextUtils.isEmpty(entryId)){
                sessionId = 0;
                return;
            }
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("entryId", entryId);
            extras.put("questionType", questionType);
            extras.put("questionName", questionName);
            extras.put("applyUserId", applyUserId);
            extras.put("postType", postType);
            Map<String, Object> order = new HashMap<>();
            if(!TextUtils.isEmpty(quoteDetailId)){
                order.put("type", 9);
                order.put("id", quoteDetailId);
            }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                order.put("type", 8);
                order.put("id", exchangeGoodsDetailId);
            }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                order.put("type", 7);
                order.put("id", exchangeGoodsId);
            }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                order.put("type", 6);
                order.put("id", returnGoodsDetailId);
            }else if(!TextUtils.isEmpty(returnGoodsId)) {
                order.put("type", 5);
                order.put("id", returnGoodsId);
            }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                order.put("type", 4);
                order.put("id", inquiryDetailId);
                order.put("inquiryId", inquiryId);
            }else if(!TextUtils.isEmpty(inquiryId)) {
                order.put("type", 3);
                order.put("id", inquiryId);
            }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                order.put("type", 11);
                order.put("id", newExchangeGoodsId);
            }else if(!TextUtils.isEmpty(orderDetailId)){
                order.put("type", 2);
                order.put("id", orderDetailId);
            }else if(!TextUtils.isEmpty(orderId)){
                order.put("type", 1);
                order.put("id", orderId);
            }else if(!TextUtils.isEmpty(skuId)){
                order.put("type", 10);
                order.put("id", skuId);
            }
            if(!TextUtils.isEmpty(messageText)) {
                extras.put("messageText", messageText);
            }

            extras.put("order", order);
            WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
                @Override
                public void success(ResponseData<Long> data) {
                    if(data.getModel() == null){
                        sessionId = 0;
                    }else {
                        sessionId = data.getModel();
                    }
                    if(sessionId > 0){
                        // The session's chat is opened once, by the lookup below.
                        dismissLoading();
                        BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                            @Override
                            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                for(BtrRecentContact contact: btrRecentContacts){
                                    // The first contact whose latest session has the looked-up id
                                    // opens; the others are not examined.
                                    if(sessionId == contact.getLatestSession().getSessionId()){
                                        Intent intent = new Intent();
                                        intent.putExtra("ESTABLISH_DATA", extras);
                                        if(BTR_IM.APP_FLAG.equals("merchant")){
                                            BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                        }else {
                                            BtrFSP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                        }
                                        QuestionListActivity.this.finish();
                                        break;
                                    }
                                }
                            }
                        });
                    }else {
                        Map<String, Object> garageInfoParams = new HashMap<>();
                        garageInfoParams.put("userId", applyUserId);
                        garageInfoParams.put("organizationType", "4");
                        WebService.getService().getGarageInfo(garageInfoParams).subscribe(new WebObserver<ResponseData<GarageInfoData>>() {
                            @Override
                            public void success(ResponseData<GarageInfoData> data) {
                                GarageInfoData garageInfoData = data.getModel();
                                if(garageInfoData != null){
                                    UserInfoHelper.getUserName(garageInfoData.getAccId());
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("from", BTR_IM.getLoginInfo().getAccount());
                                    params.put("source", BTR_IM.CHANNEL);
                                    params.put("to", garageInfoData.getAccId());
                                    // The payload's groupId, "" when it was missing or "0", is
                                    // sent as toGroupId.
                                    params.put("toGroupId", groupId);
                                    params.putAll(extras);
                                    WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                                        @Override
                                        public void success(ResponseData<EstablishData> data) {
                                            dismissLoading();
                                            if(isDestroyed()){
                                                return;
                                            }
                                            // As in directRouting, only code 0 looks the contact
                                            // up; code 1, code 5 and any other code show the
                                            // server message and finish.
                                            if(data.getModel().getCode() == 0){
                                                BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                    @Override
                                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                        for(BtrRecentContact contact: btrRecentContacts){
                                                            if(contact.getLatestSession().getTo().equals(garageInfoData.getAccId())){
                                                                Intent intent = new Intent();
                                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                                if(BTR_IM.APP_FLAG.equals("merchant")){
                                                                    BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                }else {
                                                                    BtrFSP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                }
                                                                QuestionListActivity.this.finish();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });

                                            }else if(data.getModel().getCode() == 5){
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }else {
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }
                                        }

                                        @Override
                                        public void fail(ResponseData<EstablishData> data) {
                                            super.fail(data);
                                            dismissLoading();
                                            QuestionListActivity.this.finish();
                                        }

                                    });
                                }
                            }

                            @Override
                            public void fail(ResponseData<GarageInfoData> data) {
                                super.fail(data);
                                dismissLoading();
                                QuestionListActivity.this.finish();
                            }
                        });
                    }
                }

                // A failed entry lookup closes the screen before any routing request is made.
                @Override
                public void fail(ResponseData<Long> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }
    }

    /**
     * Merchant form of directRouting. Without applyUserId, the directRouting result is established
     * on the server and then found in the merchant recent-session list; with applyUserId, existing
     * sessions and newly established ones are looked up in the merchant list only and always open
     * the merchant chat activity.
     */
    public void merchantDirectRouting(){
        showLoading();
        if(TextUtils.isEmpty(applyUserId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("accId", BTR_IM.getLoginInfo().getAccount());
            params.put("orderDetailId", orderDetailId);
            params.put("inquiryId", inquiryId);
            params.put("supplierId", supplierId);
            WebService.getService().directRouting(params).subscribe(new WebObserver<ResponseData<GroupData>>() {
                @Override
                public void success(ResponseData<GroupData> data) {
                    if (data.getModel() != null) {
                        HashMap<String, Object> extras = new HashMap<>();
                        extras.put("entryId", entryId);
                        extras.put("questionType", questionType);
                        extras.put("questionName", questionName);
                        extras.put("applyUserId", applyUserId);
                        // Here the extras carry the payload's groupId text, while toGroupId in the
                        // establish request comes from the returned group.
                        extras.put("groupId", groupId);
                        extras.put("postType", postType);
                        Map<String, Object> order = new HashMap<>();
                        if(!TextUtils.isEmpty(quoteDetailId)){
                            order.put("type", 9);
                            order.put("id", quoteDetailId);
                        }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                            order.put("type", 8);
                            order.put("id", exchangeGoodsDetailId);
                        }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                            order.put("type", 7);
                            order.put("id", exchangeGoodsId);
                        }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                            order.put("type", 6);
                            order.put("id", returnGoodsDetailId);
                        }else if(!TextUtils.isEmpty(returnGoodsId)) {
                            order.put("type", 5);
                            order.put("id", returnGoodsId);
                        }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                            order.put("type", 4);
                            order.put("id", inquiryDetailId);
                            order.put("inquiryId", inquiryId);
                        }else if(!TextUtils.isEmpty(inquiryId)) {
                            order.put("type", 3);
                            order.put("id", inquiryId);
                        }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                            order.put("type", 11);
                            order.put("id", newExchangeGoodsId);
                        }else if(!TextUtils.isEmpty(orderDetailId)){
                            order.put("type", 2);
                            order.put("id", orderDetailId);
                        }else if(!TextUtils.isEmpty(orderId)){
                            order.put("type", 1);
                            order.put("id", orderId);
                        }else if(!TextUtils.isEmpty(skuId)){
                            order.put("type", 10);
                            order.put("id", skuId);
                        }
                        if(!TextUtils.isEmpty(messageText)) {
                            extras.put("messageText", messageText);
                        }
                        if(data.getModel().getExt() != null){
                            extras.put("ext", data.getModel().getExt());
                        }
                        extras.put("order", order);

                        Map<String, Object> establishParams = new HashMap<>();
                        establishParams.put("from", BTR_IM.getLoginInfo().getAccount());
                        establishParams.put("source", BTR_IM.CHANNEL);
                        establishParams.put("to", data.getModel().getAccId());
                        // A returned group id of 0 becomes "" in toGroupId.
                        establishParams.put("toGroupId", data.getModel().getGroupId()==0?"":data.getModel().getGroupId());
                        establishParams.putAll(extras);
                        WebService.getService().establish(establishParams).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                            @Override
                            public void success(ResponseData<EstablishData> establishData) {
                                dismissLoading();
                                if(isDestroyed()){
                                    return;
                                }
                                // Codes 0 and 1 both search the merchant list by the returned
                                // account; other codes show the server message and finish.
                                if(establishData.getModel().getCode() == 0){
                                    BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                        @Override
                                        public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                            for(BtrRecentContact contact: btrRecentContacts){
                                                if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                    Intent intent = new Intent();
                                                    intent.putExtra("ESTABLISH_DATA", extras);
                                                    BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                    QuestionListActivity.this.finish();
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }else if(establishData.getModel().getCode() == 1){
                                    BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                        @Override
                                        public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                            for(BtrRecentContact contact: btrRecentContacts){
                                                if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                    Intent intent = new Intent();
                                                    intent.putExtra("ESTABLISH_DATA", extras);
                                                    BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                    QuestionListActivity.this.finish();
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }else if(establishData.getModel().getCode() == 5){
                                    dismissLoading();
                                    ToastUtils.show(establishData.getModel().getMsg());
                                    QuestionListActivity.this.finish();
                                }else {
                                    dismissLoading();
                                    ToastUtils.show(establishData.getModel().getMsg());
                                    QuestionListActivity.this.finish();
                                }
                            }

                            @Override
                            public void fail(ResponseData<EstablishData> data) {
                                super.fail(data);
                                dismissLoading();
                                QuestionListActivity.this.finish();
                            }

                        });
                    }
                }

                @Override
                public void fail(ResponseData<GroupData> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }else {
            // As in directRouting, a missing entryId stops here with sessionId 0 and the dialog
            // still shown.
            if(TextUtils.isEmpty(entryId)){
                sessionId = 0;
                return;
            }
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("entryId", entryId);
            extras.put("questionType", questionType);
            extras.put("questionName", questionName);
            extras.put("applyUserId", applyUserId);
            extras.put("postType", postType);
            Map<String, Object> order = new HashMap<>();
            if (!TextUtils.isEmpty(quoteDetailId)) {
                order.put("type", 9);
                order.put("id", quoteDetailId);
            } else if (!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                order.put("type", 8);
                order.put("id", exchangeGoodsDetailId);
            } else if (!TextUtils.isEmpty(exchangeGoodsId)) {
                order.put("type", 7);
                order.put("id", exchangeGoodsId);
            } else if (!TextUtils.isEmpty(returnGoodsDetailId)) {
                order.put("type", 6);
                order.put("id", returnGoodsDetailId);
            } else if (!TextUtils.isEmpty(returnGoodsId)) {
                order.put("type", 5);
                order.put("id", returnGoodsId);
            } else if (!TextUtils.isEmpty(inquiryDetailId)) {
                order.put("type", 4);
                order.put("id", inquiryDetailId);
                order.put("inquiryId", inquiryId);
            } else if (!TextUtils.isEmpty(inquiryId)) {
                order.put("type", 3);
                order.put("id", inquiryId);
            } else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                order.put("type", 11);
                order.put("id", newExchangeGoodsId);
            } else if (!TextUtils.isEmpty(orderDetailId)) {
                order.put("type", 2);
                order.put("id", orderDetailId);
            } else if (!TextUtils.isEmpty(orderId)) {
                order.put("type", 1);
                order.put("id", orderId);
            } else if (!TextUtils.isEmpty(skuId)) {
                order.put("type", 10);
                order.put("id", skuId);
            }
            if (!TextUtils.isEmpty(messageText)) {
                extras.put("messageText", messageText);
            }

            extras.put("order", order);
            WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
                @Override
                public void success(ResponseData<Long> data) {
                    if (data.getModel() == null) {
                        sessionId = 0;
                    } else {
                        sessionId = data.getModel();
                    }
                    // An existing session is reopened from the merchant list by session id; the
                    // dialog is not hidden on this path before the chat starts and this screen
                    // finishes.
                    if (sessionId > 0) {
                        BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                            @Override
                            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                for (BtrRecentContact contact : btrRecentContacts) {
                                    if (sessionId == contact.getLatestSession().getSessionId()) {
                                        Intent intent = new Intent();
                                        intent.putExtra("ESTABLISH_DATA", extras);
                                        BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                        QuestionListActivity.this.finish();
                                        break;
                                    }
                                }
                            }
                        });
                    } else {
                        // No session yet: the target account comes from getGarageInfo and is
                        // established as in directRouting, except that codes 0 and 1 both lead to
                        // the merchant-list search.
                        Map<String, Object> garageInfoParams = new HashMap<>();
                        garageInfoParams.put("userId", applyUserId);
                        garageInfoParams.put("organizationType", "4");
                        WebService.getService().getGarageInfo(garageInfoParams).subscribe(new WebObserver<ResponseData<GarageInfoData>>() {
                            @Override
                            public void success(ResponseData<GarageInfoData> data) {
                                GarageInfoData garageInfoData = data.getModel();
                                if (garageInfoData != null) {
                                    UserInfoHelper.getUserName(garageInfoData.getAccId());
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("from", BTR_IM.getLoginInfo().getAccount());
                                    params.put("source", BTR_IM.CHANNEL);
                                    params.put("to", garageInfoData.getAccId());
                                    params.put("toGroupId", groupId);
                                    params.putAll(extras);
                                    WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                                        @Override
                                        public void success(ResponseData<EstablishData> data) {
                                            dismissLoading();
                                            if (isDestroyed()) {
                                                return;
                                            }
                                            if (data.getModel().getCode() == 0) {
                                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                    @Override
                                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                        for (BtrRecentContact contact : btrRecentContacts) {
                                                            if (contact.getLatestSession().getTo().equals(garageInfoData.getAccId())) {
                                                                Intent intent = new Intent();
                                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                QuestionListActivity.this.finish();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                            } else if (data.getModel().getCode() == 1) {
                                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                    @Override
                                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                        for (BtrRecentContact contact : btrRecentContacts) {
                                                            if (contact.getLatestSession().getTo().equals(garageInfoData.getAccId())) {
                                                                Intent intent = new Intent();
                                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                QuestionListActivity.this.finish();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                            } else if (data.getModel().getCode() == 5) {
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            } else {
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }
                                        }

                                        @Override
                                        public void fail(ResponseData<EstablishData> data) {
                                            super.fail(data);
                                            dismissLoading();
                                            QuestionListActivity.this.finish();
                                        }

                                    });
                                }
                            }

                            @Override
                            public void fail(ResponseData<GarageInfoData> data) {
                                super.fail(data);
                                dismissLoading();
                                QuestionListActivity.this.finish();
                            }
                        });
                    }
                }


                @Override
                public void fail(ResponseData<Long> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }
    }

    /**
     * Merchant variant of directRoutingBySessionRoute. The routed user is established on the
     * server before the chat opens, and the extras carry that user's group id.
     */
    public void merchantDirectRoutingBySessionRoute(){
        showLoading();
        if(TextUtils.isEmpty(applyUserId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
            // Unlike directRoutingBySessionRoute, skuId is not a bizOrderId candidate here, while
            // orderType comes from the full getOrderType table. For example, only quoteDetailId set
            // gives bizOrderId "" and orderType 9, with the quote id sent separately as quoteDetailId.
            params.put("bizOrderId", !TextUtils.isEmpty(orderDetailId)?orderDetailId: (!TextUtils.isEmpty(inquiryId)? inquiryId:""));
            params.put("orderType", getOrderType());
            params.put("quoteDetailId", quoteDetailId);
            params.put("toSupplierId", supplierId);
            params.put("postType", postType);
            WebService.getService().sessionRoute(params).subscribe(new WebObserver<ResponseData<SessionRouteEntity>>() {
                @Override
                public void success(ResponseData<SessionRouteEntity> data) {
                    if (data.getModel() != null) {
                        // A null model or an empty connect-user list ends with no establish
                        // request and no chat.
                        if(data.getModel().getConnectUsers() != null && data.getModel().getConnectUsers().size() > 0){
                            SessionRouteEntity.ConnectUsersEntity connectUsersEntity = data.getModel().getConnectUsers().get(0);
                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("entryId", entryId);
                            extras.put("questionType", questionType);
                            extras.put("questionName", questionName);
                            extras.put("applyUserId", applyUserId);
                            extras.put("groupId", connectUsersEntity.getGroupId());
                            extras.put("postType", postType);
                            Map<String, Object> order = new HashMap<>();
                            if (!TextUtils.isEmpty(quoteDetailId)) {
                                order.put("type", 9);
                                order.put("id", quoteDetailId);
                            } else if (!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                                order.put("type", 8);
                                order.put("id", exchangeGoodsDetailId);
                            } else if (!TextUtils.isEmpty(exchangeGoodsId)) {
                                order.put("type", 7);
                                order.put("id", exchangeGoodsId);
                            }  else if (!TextUtils.isEmpty(returnGoodsDetailId)) {
                                order.put("type", 6);
                                order.put("id", returnGoodsDetailId);
                            } else if (!TextUtils.isEmpty(returnGoodsId)) {
                                order.put("type", 5);
                                order.put("id", returnGoodsId);
                            } else if (!TextUtils.isEmpty(inquiryDetailId)) {
                                order.put("type", 4);
                                order.put("id", inquiryDetailId);
                                order.put("inquiryId", inquiryId);
                            } else if (!TextUtils.isEmpty(inquiryId)) {
                                order.put("type", 3);
                                order.put("id", inquiryId);
                            } else if (!TextUtils.isEmpty(newExchangeGoodsId)) {
                                order.put("type", 11);
                                order.put("id", newExchangeGoodsId);
                            } else if (!TextUtils.isEmpty(orderDetailId)) {
                                order.put("type", 2);
                                order.put("id", orderDetailId);
                            } else if (!TextUtils.isEmpty(orderId)) {
                                order.put("type", 1);
                                order.put("id", orderId);
                            } else if (!TextUtils.isEmpty(skuId)) {
                                order.put("type", 10);
                                order.put("id", skuId);
                            }
                            if (!TextUtils.isEmpty(messageText)) {
                                extras.put("messageText", messageText);
                            }
                            // The routed user's ext, when present, travels in the extras and so
                            // also into the establish request.
                            if(connectUsersEntity.getExt() != null){
                                extras.put("ext", connectUsersEntity.getExt());
                            }
                            extras.put("order", order);

                            Map<String, Object> establishParams = new HashMap<>();
                            establishParams.put("from", BTR_IM.getLoginInfo().getAccount());
                            establishParams.put("source", BTR_IM.CHANNEL);
                            establishParams.put("to", connectUsersEntity.getAccId());
                            // A routed group id of 0 is sent as "" in toGroupId.
                            establishParams.put("toGroupId", connectUsersEntity.getGroupId()==0?"":connectUsersEntity.getGroupId());
                            establishParams.putAll(extras);
                            WebService.getService().establish(establishParams).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                                @Override
                                public void success(ResponseData<EstablishData> establishData) {
                                    dismissLoading();
                                    if(isDestroyed()){
                                        return;
                                    }
                                    // Codes 0 and 1 both search the merchant list for a contact
                                    // addressed to the routed account; any other code shows the
                                    // server message and finishes.
                                    if(establishData.getModel().getCode() == 0){
                                        BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                            @Override
                                            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                for(BtrRecentContact contact: btrRecentContacts){
                                                    if(contact.getLatestSession().getTo().equals(connectUsersEntity.getAccId())){
                                                        Intent intent = new Intent();
                                                        intent.putExtra("ESTABLISH_DATA", extras);
                                                        BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                        QuestionListActivity.this.finish();
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                    }else if(establishData.getModel().getCode() == 1){
                                        BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                            @Override
                                            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                for(BtrRecentContact contact: btrRecentContacts){
                                                    if(contact.getLatestSession().getTo().equals(connectUsersEntity.getAccId())){
                                                        Intent intent = new Intent();
                                                        intent.putExtra("ESTABLISH_DATA", extras);
                                                        BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                        QuestionListActivity.this.finish();
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                    }else if(establishData.getModel().getCode() == 5){
                                        dismissLoading();
                                        ToastUtils.show(establishData.getModel().getMsg());
                                        QuestionListActivity.this.finish();
                                    }else {
                                        dismissLoading();
                                        ToastUtils.show(establishData.getModel().getMsg());
                                        QuestionListActivity.this.finish();
                                    }
                                }

                                @Override
                                public void fail(ResponseData<EstablishData> data) {
                                    super.fail(data);
                                    dismissLoading();
                                    QuestionListActivity.this.finish();
                                }

                            });
                        }
                    }
                }

                @Override
                public void fail(ResponseData<SessionRouteEntity> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }else{
            // The applyUserId branch matches merchantDirectRouting's: entryId lookup, then
            // getGarageInfo and establish when no session exists.
            if(TextUtils.isEmpty(entryId)){
                sessionId = 0;
                return;
            }
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("entryId", entryId);
            extras.put("questionType", questionType);
            extras.put("questionName", questionName);
            extras.put("applyUserId", applyUserId);
            extras.put("postType", postType);
            Map<String, Object> order = new HashMap<>();
            if(!TextUtils.isEmpty(quoteDetailId)){
                order.put("type", 9);
                order.put("id", quoteDetailId);
            }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                order.put("type", 8);
                order.put("id", exchangeGoodsDetailId);
            }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                order.put("type", 7);
                order.put("id", exchangeGoodsId);
            }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                order.put("type", 6);
                order.put("id", returnGoodsDetailId);
            }else if(!TextUtils.isEmpty(returnGoodsId)) {
                order.put("type", 5);
                order.put("id", returnGoodsId);
            }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                order.put("type", 4);
                order.put("id", inquiryDetailId);
                order.put("inquiryId", inquiryId);
            }else if(!TextUtils.isEmpty(inquiryId)) {
                order.put("type", 3);
                order.put("id", inquiryId);
            }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                order.put("type", 11);
                order.put("id", newExchangeGoodsId);
            }else if(!TextUtils.isEmpty(orderDetailId)){
                order.put("type", 2);
                order.put("id", orderDetailId);
            }else if(!TextUtils.isEmpty(orderId)){
                order.put("type", 1);
                order.put("id", orderId);
            }else if(!TextUtils.isEmpty(skuId)){
                order.put("type", 10);
                order.put("id", skuId);
            }
            if(!TextUtils.isEmpty(messageText)) {
                extras.put("messageText", messageText);
            }

            extras.put("order", order);
            WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
                @Override
                public void success(ResponseData<Long> data) {
                    if(data.getModel() == null){
                        sessionId = 0;
                    }else {
                        sessionId = data.getModel();
                    }
                    // The first merchant contact whose latest session has this id opens the
                    // merchant chat with the extras built above.
                    if(sessionId > 0){
                        BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                            @Override
                            public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                for(BtrRecentContact contact: btrRecentContacts){
                                    if(sessionId == contact.getLatestSession().getSessionId()){
                                        Intent intent = new Intent();
                                        intent.putExtra("ESTABLISH_DATA", extras);
                                        BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                        QuestionListActivity.this.finish();
                                        break;
                                    }
                                }
                            }
                        });
                    }else {
                        Map<String, Object> garageInfoParams = new HashMap<>();
                        garageInfoParams.put("userId", applyUserId);
                        garageInfoParams.put("organizationType", "4");
                        WebService.getService().getGarageInfo(garageInfoParams).subscribe(new WebObserver<ResponseData<GarageInfoData>>() {
                            @Override
                            public void success(ResponseData<GarageInfoData> data) {
                                GarageInfoData garageInfoData = data.getModel();
                                if(garageInfoData != null){
                                    UserInfoHelper.getUserName(garageInfoData.getAccId());
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("from", BTR_IM.getLoginInfo().getAccount());
                                    params.put("source", BTR_IM.CHANNEL);
                                    params.put("to", garageInfoData.getAccId());
                                    // The payload's normalised groupId is the toGroupId; this
                                    // branch never uses a routed group.
                                    params.put("toGroupId", groupId);
                                    params.putAll(extras);
                                    WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                                        @Override
                                        public void success(ResponseData<EstablishData> data) {
                                            dismissLoading();
                                            if(isDestroyed()){
                                                return;
                                            }
                                            if(data.getModel().getCode() == 0){
                                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                    @Override
                                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                        for(BtrRecentContact contact: btrRecentContacts){
                                                            if(contact.getLatestSession().getTo().equals(garageInfoData.getAccId())){
                                                                Intent intent = new Intent();
                                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                QuestionListActivity.this.finish();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });

                                            }else if(data.getModel().getCode() == 1){
                                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                    @Override
                                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                        for(BtrRecentContact contact: btrRecentContacts){
                                                            if(contact.getLatestSession().getTo().equals(garageInfoData.getAccId())){
                                                                Intent intent = new Intent();
                                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                                QuestionListActivity.this.finish();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                            }else if(data.getModel().getCode() == 5){
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }else {
                                                dismissLoading();
                                                ToastUtils.show(data.getModel().getMsg());
                                                QuestionListActivity.this.finish();
                                            }
                                        }

                                        @Override
                                        public void fail(ResponseData<EstablishData> data) {
                                            super.fail(data);
                                            dismissLoading();
                                            QuestionListActivity.this.finish();
                                        }

                                    });
                                }
                            }

                            @Override
                            public void fail(ResponseData<GarageInfoData> data) {
                                super.fail(data);
                                dismissLoading();
                                QuestionListActivity.this.finish();
                            }
                        });
                    }
                }

                @Override
                public void fail(ResponseData<Long> data) {
                    super.fail(data);
                    dismissLoading();
                    QuestionListActivity.this.finish();
                }
            });
        }
    }

    /**
     * 直接路由
     */
    public void merchantDirectRoutingByTargetOrgType(){
        // Merchant route for mode "2". The dialog is shown before the entryId check, so a missing
        // entryId returns with the dialog up and the content hidden by init.
        showLoading();
        if(TextUtils.isEmpty(entryId)){
            sessionId = 0;
            return;
        }
        // The extras have no groupId entry; the payload's groupId is sent only as toGroupId in
        // establish.
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("entryId", entryId);
        extras.put("questionType", questionType);
        extras.put("questionName", questionName);
        extras.put("applyUserId", applyUserId);
        extras.put("postType", postType);
        Map<String, Object> order = new HashMap<>();
        if(!TextUtils.isEmpty(quoteDetailId)){
            order.put("type", 9);
            order.put("id", quoteDetailId);
        }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
            order.put("type", 8);
            order.put("id", exchangeGoodsDetailId);
        }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
            order.put("type", 7);
            order.put("id", exchangeGoodsId);
        }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
            order.put("type", 6);
            order.put("id", returnGoodsDetailId);
        }else if(!TextUtils.isEmpty(returnGoodsId)) {
            order.put("type", 5);
            order.put("id", returnGoodsId);
        }else if(!TextUtils.isEmpty(inquiryDetailId)) {
            order.put("type", 4);
            order.put("id", inquiryDetailId);
            order.put("inquiryId", inquiryId);
        }else if(!TextUtils.isEmpty(inquiryId)) {
            order.put("type", 3);
            order.put("id", inquiryId);
        }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
            order.put("type", 11);
            order.put("id", newExchangeGoodsId);
        }else if(!TextUtils.isEmpty(orderDetailId)){
            order.put("type", 2);
            order.put("id", orderDetailId);
        }else if(!TextUtils.isEmpty(orderId)){
            order.put("type", 1);
            order.put("id", orderId);
        }else if(!TextUtils.isEmpty(skuId)){
            order.put("type", 10);
            order.put("id", skuId);
        }
        if(!TextUtils.isEmpty(messageText)) {
            extras.put("messageText", messageText);
        }

        extras.put("order", order);
        WebService.getService().getByEntryId(entryId).subscribe(new WebObserver<ResponseData<Long>>() {
            @Override
            public void success(ResponseData<Long> data) {
                if(data.getModel() == null){
                    sessionId = 0;
                }else {
                    sessionId = data.getModel();
                }
                // A session already tied to entryId is reopened from the merchant list by session
                // id, and no route request is made.
                if(sessionId > 0){
                    BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                        @Override
                        public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                            for(BtrRecentContact contact: btrRecentContacts){
                                if(sessionId == contact.getLatestSession().getSessionId()){
                                    Intent intent = new Intent();
                                    intent.putExtra("ESTABLISH_DATA", extras);
                                    BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                    QuestionListActivity.this.finish();
                                    break;
                                }
                            }
                        }
                    });
                }else {
                    Map<String, Object> params = new HashMap<>();
                    // The route parameters depend on targetOrgType from the payload. 4 routes to
                    // the user applyUserId. 3 routes by business order, with bizOrderId taken from
                    // orderDetailId, then orderId, then inquiryId. 6 or 1 route to supplierId, with
                    // bizOrderId taken the same way. Any other value, including
                    // empty, leaves params empty and sessionRoute is called without them.
                    if(!TextUtils.isEmpty(targetOrgType) && "4".equals(targetOrgType)){
                        // This branch targets the applyUserId user directly; no business ids are
                        // sent.
                        params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
                        params.put("toUserId", applyUserId);
                        params.put("toOrgType", targetOrgType);
                        params.put("postType", postType);
                    }else if(!TextUtils.isEmpty(targetOrgType) && "3".equals(targetOrgType)){
                        params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
                        // bizOrderId follows the precedence of orderType (getRouteOrderType):
                        // orderDetailId, then orderId, then inquiryId.
                        params.put("orderType", getRouteOrderType());
                        params.put("bizOrderId", !TextUtils.isEmpty(orderDetailId) ? orderDetailId : (!TextUtils.isEmpty(orderId)? orderId: (!TextUtils.isEmpty(inquiryId)?inquiryId:"")));
                        params.put("toOrgType", targetOrgType);
                        params.put("postType", postType);
                    } else if(!TextUtils.isEmpty(targetOrgType) && ("6".equals(targetOrgType)||"1".equals(targetOrgType))) {
                        params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
                        params.put("toSupplierId", supplierId);
                        params.put("orderType", getRouteOrderType());
                        params.put("bizOrderId", !TextUtils.isEmpty(orderDetailId) ? orderDetailId:(!TextUtils.isEmpty(orderId)?orderId: (!TextUtils.isEmpty(inquiryId) ? inquiryId : "")));
                        params.put("postType", postType);
                    }
                    WebService.getService().sessionRoute(params).subscribe(new WebObserver<ResponseData<SessionRouteEntity>>(){
                        @Override
                        public void success(ResponseData<SessionRouteEntity> data) {
                            // Only the first connect user is used: its account is the establish
                            // target, while toGroupId stays the payload's groupId. A null model or
                            // empty list opens no chat and leaves the dialog shown.
                            if(data.getModel() != null && data.getModel().getConnectUsers() != null && data.getModel().getConnectUsers().size() > 0){
                                SessionRouteEntity.ConnectUsersEntity entity = data.getModel().getConnectUsers().get(0);
                                UserInfoHelper.getUserName(entity.getAccId());

                                Map<String, Object> establishParams = new HashMap<>();
                                establishParams.put("from", BTR_IM.getLoginInfo().getAccount());
                                establishParams.put("source", BTR_IM.CHANNEL);
                                establishParams.put("to", entity.getAccId());
                                establishParams.put("toGroupId", groupId);
                                establishParams.putAll(extras);
                                WebService.getService().establish(establishParams).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                                    @Override
                                    public void success(ResponseData<EstablishData> data) {
                                        dismissLoading();
                                        if(isDestroyed()){
                                            return;
                                        }
                                        // Codes 0 and 1 both look the new contact up by the routed
                                        // account; any other code shows the server message and
                                        // finishes.
                                        if(data.getModel().getCode() == 0){
                                            BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                @Override
                                                public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                    for(BtrRecentContact contact: btrRecentContacts){
                                                        if(contact.getLatestSession().getTo().equals(entity.getAccId())){
                                                            Intent intent = new Intent();
                                                            intent.putExtra("ESTABLISH_DATA", extras);
                                                            BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                            QuestionListActivity.this.finish();
                                                            break;
                                                        }
                                                    }
                                                }
                                            });

                                        }else if(data.getModel().getCode() == 1){
                                            BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                                @Override
                                                public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                                    for(BtrRecentContact contact: btrRecentContacts){
                                                        if(contact.getLatestSession().getTo().equals(entity.getAccId())){
                                                            Intent intent = new Intent();
                                                            intent.putExtra("ESTABLISH_DATA", extras);
                                                            BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                            QuestionListActivity.this.finish();
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
                                        }else if(data.getModel().getCode() == 5){
                                            dismissLoading();
                                            ToastUtils.show(data.getModel().getMsg());
                                            QuestionListActivity.this.finish();
                                        }else {
                                            dismissLoading();
                                            ToastUtils.show(data.getModel().getMsg());
                                            QuestionListActivity.this.finish();
                                        }
                                    }

                                    @Override
                                    public void fail(ResponseData<EstablishData> data) {
                                        super.fail(data);
                                        dismissLoading();
                                        QuestionListActivity.this.finish();
                                    }

                                });

                            }
                        }

                        // A failed sessionRoute closes the screen before anything is established.
                        @Override
                        public void fail(ResponseData<SessionRouteEntity> data) {
                            super.fail(data);
                            dismissLoading();
                            QuestionListActivity.this.finish();
                        }
                    });
                }
            }



            @Override
            public void fail(ResponseData<Long> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }

    /**
     * Client supplier routing keyed by order detail, inquiry and supplier ids; unlike service
     * routing, orderId is not sent. The returned group opens through
     * startMessageActivity(GroupData), and a failure closes the screen.
     */
    public void distributeToSupplier(){
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("orderDetailId", orderDetailId);
        params.put("inquiryId", inquiryId);
        params.put("supplierId", supplierId);
        WebService.getService().distributeToSupplier(params).subscribe(new WebObserver<ResponseData<GroupData>>(){
            @Override
            public void success(ResponseData<GroupData> data) {
                if(data.getModel() != null){
                    startMessageActivity(data.getModel());
                }
            }

            @Override
            public void fail(ResponseData<GroupData> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }

    /**
     * Merchant supplier routing: the same request as distributeToSupplier, followed by the
     * establish-and-lookup sequence used by merchantDistributeToService.
     */
    public void merchantDistributeToSupplier(){
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("orderDetailId", orderDetailId);
        params.put("inquiryId", inquiryId);
        params.put("supplierId", supplierId);
        WebService.getService().distributeToSupplier(params).subscribe(new WebObserver<ResponseData<GroupData>>(){
            @Override
            public void success(ResponseData<GroupData> data) {
                if(data.getModel() != null){
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("entryId", entryId);
                    extras.put("questionType", questionType);
                    extras.put("questionName", questionName);
                    extras.put("applyUserId", applyUserId);
                    // The payload's normalised groupId text goes into the extras; toGroupId below
                    // comes from the returned group instead.
                    extras.put("groupId", groupId);
                    extras.put("postType", postType);
                    Map<String, Object> order = new HashMap<>();
                    if(!TextUtils.isEmpty(quoteDetailId)){
                        order.put("type", 9);
                        order.put("id", quoteDetailId);
                    }else if(!TextUtils.isEmpty(exchangeGoodsDetailId)) {
                        order.put("type", 8);
                        order.put("id", exchangeGoodsDetailId);
                    }else if(!TextUtils.isEmpty(exchangeGoodsId)) {
                        order.put("type", 7);
                        order.put("id", exchangeGoodsId);
                    }else if(!TextUtils.isEmpty(returnGoodsDetailId)) {
                        order.put("type", 6);
                        order.put("id", returnGoodsDetailId);
                    }else if(!TextUtils.isEmpty(returnGoodsId)) {
                        order.put("type", 5);
                        order.put("id", returnGoodsId);
                    }else if(!TextUtils.isEmpty(inquiryDetailId)) {
                        order.put("type", 4);
                        order.put("id", inquiryDetailId);
                        order.put("inquiryId", inquiryId);
                    }else if(!TextUtils.isEmpty(inquiryId)) {
                        order.put("type", 3);
                        order.put("id", inquiryId);
                    }else if(!TextUtils.isEmpty(newExchangeGoodsId)) {
                        order.put("type", 11);
                        order.put("id", newExchangeGoodsId);
                    }else if(!TextUtils.isEmpty(orderDetailId)){
                        order.put("type", 2);
                        order.put("id", orderDetailId);
                    }else if(!TextUtils.isEmpty(orderId)){
                        order.put("type", 1);
                        order.put("id", orderId);
                    }else if(!TextUtils.isEmpty(skuId)){
                        order.put("type", 10);
                        order.put("id", skuId);
                    }
                    if(!TextUtils.isEmpty(messageText)) {
                        extras.put("messageText", messageText);
                    }
                    if(data.getModel().getExt() != null){
                        extras.put("ext", data.getModel().getExt());
                    }
                    extras.put("order", order);

                    Map<String, Object> establishParams = new HashMap<>();
                    establishParams.put("from", BTR_IM.getLoginInfo().getAccount());
                    establishParams.put("source", BTR_IM.CHANNEL);
                    establishParams.put("to", data.getModel().getAccId());
                    establishParams.put("toGroupId", data.getModel().getGroupId()==0?"":data.getModel().getGroupId());
                    establishParams.putAll(extras);
                    WebService.getService().establish(establishParams).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                        @Override
                        public void success(ResponseData<EstablishData> establishData) {
                            dismissLoading();
                            if(isDestroyed()){
                                return;
                            }
                            // Codes 0 and 1 both search the merchant list by the returned account;
                            // code 5 and any other code show the server message and finish.
                            if(establishData.getModel().getCode() == 0){
                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                    @Override
                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                        for(BtrRecentContact contact: btrRecentContacts){
                                            if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                Intent intent = new Intent();
                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                QuestionListActivity.this.finish();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }else if(establishData.getModel().getCode() == 1){
                                BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                                    @Override
                                    public void accept(List<BtrRecentContact> btrRecentContacts) throws Exception {
                                        for(BtrRecentContact contact: btrRecentContacts){
                                            if(contact.getLatestSession().getTo().equals(data.getModel().getAccId())){
                                                Intent intent = new Intent();
                                                intent.putExtra("ESTABLISH_DATA", extras);
                                                BtrMP2PMessageActivity.start(QuestionListActivity.this, contact, SessionHelper.getP2pCustomization(), toolBarStyle, true, intent);
                                                QuestionListActivity.this.finish();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }else if(establishData.getModel().getCode() == 5){
                                dismissLoading();
                                ToastUtils.show(establishData.getModel().getMsg());
                                QuestionListActivity.this.finish();
                            }else {
                                dismissLoading();
                                ToastUtils.show(establishData.getModel().getMsg());
                                QuestionListActivity.this.finish();
                            }
                        }

                        @Override
                        public void fail(ResponseData<EstablishData> data) {
                            super.fail(data);
                            dismissLoading();
                            QuestionListActivity.this.finish();
                        }

                    });
                }
            }

            @Override
            public void fail(ResponseData<GroupData> data) {
                super.fail(data);
                dismissLoading();
                QuestionListActivity.this.finish();
            }
        });
    }

    /**
     * Row taps route the tagged question through distributeByQuestionData; a view without a
     * QuestionData tag returns at once.
     */
    @Override
    public void onClick(View v) {
        QuestionData questionData = (QuestionData) v.getTag();
        if(questionData == null){
            return;
        }
        distributeByQuestionData(questionData);

    }
}
