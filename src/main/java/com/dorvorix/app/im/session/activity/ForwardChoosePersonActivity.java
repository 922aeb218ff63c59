/*
 * Lets the user pick recipients for forwarding or passing on chat messages, then submits that
 * choice to the web service. The caller's candidate list and a map of message fields arrive in the
 * intent. The vertical list shows either those candidates or search results for the text in the
 * box, and the horizontal strip shows the picks. Tapping a row toggles its check flag and adds it
 * to or removes it from the picks, matching rows by group id when forwarding and by account id
 * when passing on. Confirm writes the picks into the map, builds the request from it, and on
 * success returns RESULT_OK to the caller.
 */
package com.dorvorix.app.im.session.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.ui.recyclerview.listener.SimpleClickListener;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.adapter.ForwardChoosePersonAdapter;
import com.dorvorix.app.im.session.adapter.ForwardChoosePersonHorizontalAdapter;
import com.dorvorix.app.im.session.extension.OrderAttachment;
import com.dorvorix.app.im.session.extension.QueueMessageAttachment;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.CreateForwardMsgEntity;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.dorvorix.app.im.webservice.response.ResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择转发人
 */
public class ForwardChoosePersonActivity extends UI {

    public static int REQUEST_CODE = 10001;

    /**
     * Candidate list from the caller's intent. A checked search result is also kept here, either
     * found by its key or inserted at the top, so the choice survives leaving the search.
     */
    private List<ForwardChoosePersonEntity> mData;

    private RecyclerView mRecyclerView;
    private TextView mTv_confirm;
    private EditText mEt_search;
    private ImageView mIv_delete;

    private ForwardChoosePersonAdapter mAdapter;
    private ForwardChoosePersonHorizontalAdapter mAdapter_h;

    private RecyclerView mRec_h;

    private String defaultTitle = "搜索";
    private ToolBarStyle toolBarStyle;
    /**
     * Field map from the caller; the key constants below name its entries, and
     * createJsonDataAndSubmit adds the target lists to it before reading it back into the request.
     */
    private HashMap<String, Object> map;

    /**
     * Picks handed to the horizontal adapter; confirm refuses an empty list, and
     * createJsonDataAndSubmit turns each entry into a target id.
     */
    private List<ForwardChoosePersonEntity> mCheckedList = new ArrayList<>();
    /**
     * Rebuilt on each submit, and filled only in pass-on mode, from account ids.
     */
    private List<String> targetAccountsList = new ArrayList<>();
    /**
     * Rebuilt on each submit from the group id of every pick, in both modes.
     */
    private List<String> targetGroupIdsList = new ArrayList<>();

    private boolean isForward = true;//true转发 false传递
    /**
     * Set only once a search response has been applied, and cleared as soon as the box becomes
     * empty.
     */
    private boolean isShowSearchData = false;//true显示搜索结果


    /**
     * Keys of the caller's map; createJsonDataAndSubmit reads each one into the matching request
     * field, casting it to a string list or a string.
     */
    public static final String msgIds = "msgIds";
    public static final String targetAccounts = "targetAccounts";
    public static final String targetGroupIds = "targetGroupIds";
    public static final String abbreviatedMsg = "abbreviatedMsg";
    public static final String firstDate = "firstDate";
    public static final String lastDate = "lastDate";

    public static final String from = "from"; //传递时
    public static final String target = "target";
    public static final String fromGroupId = "fromGroupId"; //传递时


    /**
     * Opens the picker for a result. The context must be an Activity because it is cast to one,
     * and dataList must be Serializable at runtime since it travels as an extra.
     * setResult(RESULT_OK) is called only after the server accepts the request.
     */
    public static void start(Context context, List<ForwardChoosePersonEntity> dataList ,
                             HashMap<String, Object> jsonMap, boolean isForward, int requestCode) {
        Intent intent = new Intent(context, ForwardChoosePersonActivity.class);
        intent.putExtra("dataList", (Serializable) dataList);
        intent.putExtra("jsonMap", jsonMap);
        intent.putExtra("isForward", isForward);
        ((Activity) context).startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forward_choose_person);

        // Unchecked casts: the extras are expected to be the ones written by start; when isForward
        // is missing, the screen forwards.
        mData = (List<ForwardChoosePersonEntity>) getIntent().getSerializableExtra("dataList");
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("jsonMap");
        isForward = getIntent().getBooleanExtra("isForward", true);
        // Views must exist before initEvent attaches listeners to them.
        initToolBar();
        initView();
        initData();
        initEvent();
    }

    /**
     * Uses a style passed as CUSTOM_TOOLBAR_STYLE if there is one, otherwise the app-wide style;
     * the background is recolored only for a positive resource id. When the style carries both a
     * title string and a positive title id, the toolbar's own title is kept; otherwise the title
     * is set to 搜索.
     */
    protected void initToolBar() {
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if (toolBarStyle == null) {
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }
        setToolBar(R.id.toolbar, toolBarStyle);
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }

        if (!TextUtils.isEmpty(toolBarStyle.titleString) && toolBarStyle.titleId > 0) {
            defaultTitle = getToolBar().getTitle().toString();
        } else {
            defaultTitle = "搜索";

            setTitle(defaultTitle);
        }
    }

    private void initView(){
        mTv_confirm = findView(R.id.tv_confirm);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, theme references are followed down to the final value, so data
        // holds the accent color itself.
        getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        mTv_confirm.setBackgroundColor(typedValue.data);
        mEt_search = findView(R.id.et_search);
        mIv_delete = findView(R.id.iv_delete);

        mRecyclerView = findView(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts on the caller's candidates; loadData and the search box later swap in search
        // results or restore these.
        mAdapter = new ForwardChoosePersonAdapter(mRecyclerView, R.layout.item_forward_choose_person, mData);
        mRecyclerView.setAdapter(mAdapter);

        mRec_h = findView(R.id.rec_h);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRec_h.setLayoutManager(linearLayoutManager);
        mAdapter_h = new ForwardChoosePersonHorizontalAdapter(mRec_h, R.layout.item_forward_choose_person_h, mCheckedList);
        mRec_h.setAdapter(mAdapter_h);

    }

    /**
     * Wires the clear button, live search, row toggling, removal from the picks strip, and
     * confirm.
     */
    private void initEvent(){
        /**
         * 删除搜索框内容
         */
        mIv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEt_search.setText("");
            }
        });

        /**
         * 更新数据
         */
        mEt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every edit triggers a search. An empty box instead restores the candidate list
                // directly and leaves search mode at once.
                String keyword = mEt_search.getText().toString();
                if (TextUtils.isEmpty(keyword)){
                    isShowSearchData = false;
                    mAdapter.setNewData(mData);
                    return;
                }
                loadData(keyword);


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        /**
         * item点击
         */
        mRecyclerView.addOnItemTouchListener(new SimpleClickListener<ForwardChoosePersonAdapter>() {
            @Override
            public void onItemClick(ForwardChoosePersonAdapter adapter, View view, int position) {


                // data is the list the vertical adapter currently shows: the candidates, or the
                // search results while searching.
                List<ForwardChoosePersonEntity> data = mAdapter.getData();
                List<ForwardChoosePersonEntity> data_h = mAdapter_h.getData();


                // Limits apply only when a row is about to be checked, so unchecking always works:
                // up to 5 picks when forwarding, at most 1 when passing on. Example: with 5 picks,
                // tapping a sixth unchecked row only shows a toast.
                if (!data.get(position).isCheck()){
                    if (isForward){
                        if (data_h.size() >= 5){
                            Toast.makeText(ForwardChoosePersonActivity.this, "最多同时选择5个", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }else {
                        if (data_h.size() >= 1){
                            Toast.makeText(ForwardChoosePersonActivity.this, "最多选择1个", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // A search result is a separate object unless loadData replaced it with the
                // candidate sharing its key, so the candidate list must be updated as well.
                if (isShowSearchData){
                    boolean isCheck = data.get(position).isCheck();
                    data.get(position).setCheck(!isCheck);

                    if (data.get(position).isCheck()){

                        boolean isAdd = false;
                        int temPosition = -1;
                        // Looks for a candidate with the same key (group id when forwarding,
                        // account id when passing on); the last match wins.
                        for (int i = 0; i < mData.size(); i++) {
                            if (isForward){
                                if (mData.get(i).getOtherGroupId().equals(data.get(position).getOtherGroupId())){
                                    isAdd = true;
                                    temPosition = i;
                                }
                            }else {
                                if (mData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId())){
                                    isAdd = true;
                                    temPosition = i;
                                }
                            }
                        }

                        // If found, the candidate is checked; if not, the result itself goes to
                        // the top of the candidates. Example: with 3 candidates and a new result,
                        // the list grows to 4 with the result first and checked.
                        if (isAdd){
                            mData.get(temPosition).setCheck(true);
                        }else {
                            mData.add(0, data.get(position));
                        }
                        data_h.add(data.get(position));
                        // Clearing the box fires onTextChanged with empty text, which leaves
                        // search mode and shows the candidate list again, now including the pick.
                        mEt_search.setText("");

                    }else {
                        // Unchecked: drop each pick whose key equals this row's key.
                        for (int i = 0; i < data_h.size(); i++) {
                            if (isForward){
                                if (data_h.get(i).getOtherGroupId().equals(data.get(position).getOtherGroupId())){
                                    data_h.remove(i);
                                }
                            }else {
                                if (data_h.get(i).getOtherAccId().equals(data.get(position).getOtherAccId())){
                                    data_h.remove(i);
                                }
                            }

                        }
                        // As above, clearing the box returns to the candidate list.
                        mEt_search.setText("");
                    }

                }else {
                    // Not searching: the row is the candidate itself, so toggling its flag and
                    // updating the picks is all that is needed.
                    boolean isCheck = data.get(position).isCheck();
                    data.get(position).setCheck(!isCheck);

                    if (data.get(position).isCheck()){
                        data_h.add(data.get(position));
                    }else {
                        for (int i = 0; i < data_h.size(); i++) {
                            if (isForward){
                                if (data_h.get(i).getOtherGroupId().equals(data.get(position).getOtherGroupId())){
                                    data_h.remove(i);
                                }
                            }else {
                                if (data_h.get(i).getOtherAccId().equals(data.get(position).getOtherAccId())){
                                    data_h.remove(i);
                                }
                            }

                        }
                    }

                }

                // Both lists are refreshed after any path that did not return early, since check
                // flags and picks change together.
                mAdapter.notifyDataSetChanged();
                mAdapter_h.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(ForwardChoosePersonAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemChildClick(ForwardChoosePersonAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemChildLongClick(ForwardChoosePersonAdapter adapter, View view, int position) {

            }
        });


        /**
         * 已选联系人点击移除
         */
        mRec_h.addOnItemTouchListener(new SimpleClickListener<ForwardChoosePersonHorizontalAdapter>() {
            @Override
            public void onItemClick(ForwardChoosePersonHorizontalAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemLongClick(ForwardChoosePersonHorizontalAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemChildClick(ForwardChoosePersonHorizontalAdapter adapter, View view, int position) {
                // Removing a pick from the strip: first uncheck every shown row with the pick's
                // key, matched by group id or account id according to the mode.
                List<ForwardChoosePersonEntity> data_h = mAdapter_h.getData();
                List<ForwardChoosePersonEntity> data = mAdapter.getData();
                for (int i = 0; i < data.size(); i++) {
                    if (isForward){
                        if (data.get(i).getOtherGroupId().equals(data_h.get(position).getOtherGroupId())){
                            data.get(i).setCheck(false);
                        }
                    }else {
                        if (data.get(i).getOtherAccId().equals(data_h.get(position).getOtherAccId())){
                            data.get(i).setCheck(false);
                        }
                    }
                }

                // While searching, the shown rows are search results, so the same key is also
                // unchecked in the candidate list.
                if (isShowSearchData){
                    for (int i = 0; i < mData.size(); i++) {
                        if (isForward){
                            if (mData.get(i).getOtherGroupId().equals(data_h.get(position).getOtherGroupId())){
                                mData.get(i).setCheck(false);
                            }
                        }else {
                            if (mData.get(i).getOtherAccId().equals(data_h.get(position).getOtherAccId())){
                                mData.get(i).setCheck(false);
                            }
                        }
                    }
                }

                // Removed only after both loops, because they still read the pick at this
                // position.
                data_h.remove(position);

                mAdapter_h.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemChildLongClick(ForwardChoosePersonHorizontalAdapter adapter, View view, int position) {

            }
        });



        mTv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, only a toast is shown and no request is sent.
                if (mCheckedList.size() == 0){
                    Toast.makeText(ForwardChoosePersonActivity.this, "请选择联系人", Toast.LENGTH_SHORT).show();
                    return;
                }

                createJsonDataAndSubmit();


            }
        });
    }

    private void initData(){
    }

    /**
     * Searches by keyword through one of two service calls, chosen by isForward.
     */
    private void loadData(String keyword){
        (isForward ? WebService.getService().getForwardHistoryPerson(keyword)
                : WebService.getService().getForwardCRMPerson(keyword))
                .subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
            @Override
            public void success(ResponseData<List<ForwardChoosePersonEntity>> data) {
                // A response for a search text no longer in the box is dropped.
                if (ForwardChoosePersonActivity.this.isDestroyed() || !keyword.equals(mEt_search.getText().toString())) return;
                List<ForwardChoosePersonEntity> model = data.getModel();

                // 搜索结果中已在列表里的联系人，替换为列表中的对象以保留选中状态
                if (!model.isEmpty()){
                    // Example: if result j has the key of candidate i, slot j now holds candidate
                    // i. A checked candidate then shows as checked in the results, and toggling it
                    // there changes the candidate.
                    for (int i = 0; i < mData.size(); i++) {
                        for (int j = 0; j < model.size(); j++) {
                            if (isForward){
                                if (mData.get(i).getOtherGroupId().equals(model.get(j).getOtherGroupId())){
                                    model.set(j, mData.get(i));
                                }
                            }else {
                                if (mData.get(i).getOtherAccId().equals(model.get(j).getOtherAccId())){
                                    model.set(j, mData.get(i));
                                }
                            }
                        }
                    }
                }

                mAdapter.setNewData(model);

                // Set only after the response is applied; until then, taps act on the candidate
                // list.
                isShowSearchData = true;
            }

            // On failure the shown list and the search flag stay as they were.
            @Override
            public void fail(ResponseData<List<ForwardChoosePersonEntity>> data) {
                super.fail(data);
            }
        });
    }

    /**
     * Fills the caller's map with targets, copies its entries into a request and posts it. Called
     * after confirm has checked that at least one pick exists.
     */
    public void createJsonDataAndSubmit(){
        targetAccountsList.clear();
        targetGroupIdsList.clear();

        // Pass-on mode only: account ids become targetAccounts. In forward mode the request gets
        // whatever the caller stored under that key.
        if (!isForward){
            for (ForwardChoosePersonEntity entity : mCheckedList){
                targetAccountsList.add(entity.getOtherAccId());
            }

            map.put(targetAccounts, targetAccountsList);
        }

        // Group ids are sent in both modes.
        for (ForwardChoosePersonEntity entity : mCheckedList){
            targetGroupIdsList.add(entity.getOtherGroupId());
        }

        map.put(targetGroupIds, targetGroupIdsList);

        CreateForwardMsgEntity createForwardMsgEntity = new CreateForwardMsgEntity();
        createForwardMsgEntity.setMsgIds((List<String>) map.get(msgIds));
        createForwardMsgEntity.setTargetAccounts((List<String>) map.get(targetAccounts));
        createForwardMsgEntity.setTargetGroupIds((List<String>) map.get(targetGroupIds));
        createForwardMsgEntity.setAbbreviatedMsg((List<String>) map.get(abbreviatedMsg));
        createForwardMsgEntity.setFirstDate((String) map.get(firstDate));
        createForwardMsgEntity.setLastDate((String) map.get(lastDate));
        createForwardMsgEntity.setSource(BTR_IM.CHANNEL);

        if (!isForward){
            createForwardMsgEntity.setFrom((String) map.get(from));
            // The target is the first account; the pick limit of 1 in this mode makes it the only
            // one, and confirm ensures the list is not empty.
            createForwardMsgEntity.setTarget((String) ((List)map.get(targetAccounts)).get(0));
            createForwardMsgEntity.setFromGroupId((String) map.get(fromGroupId));
        }

        // The dialog stays up until the request succeeds or fails.
        showLoading();

        (isForward ? WebService.getService().createForwardMsg(createForwardMsgEntity)
                : WebService.getService().createCRMForwardMsg(createForwardMsgEntity))
                .subscribe(new WebObserver<ResponseData<Object>>() {
            @Override
            public void success(ResponseData<Object> data) {
                super.success(data);
                // If the screen is already finishing, nothing more is done.
                if (ForwardChoosePersonActivity.this.isFinishing()) return;
                dismissLoading();
                // RESULT_OK reaches the caller's onActivityResult under the request code given to
                // start.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void fail(ResponseData<Object> data) {
                dismissLoading();
                super.fail(data);
            }
        });



    }

    /**
     * Turns a message into a short preview: a bracketed label per media type, the text itself for
     * text messages, and, for custom messages, a label chosen by attachment class. Any other type
     * gets the generic label.
     */
    private String parseMsgType(IMMessage message) {
        if (message.getMsgType() == MsgTypeEnum.image) {
            return "[图片]";
        }
        if (message.getMsgType() == MsgTypeEnum.file) {
            return "[文件]";
        }
        if (message.getMsgType() == MsgTypeEnum.audio) {
            return "[语音]";
        }
        if (message.getMsgType() == MsgTypeEnum.video) {
            return "[视频]";
        }
        if (message.getMsgType() == MsgTypeEnum.location) {
            return "[定位]";
        }
        if (message.getMsgType() == MsgTypeEnum.text) {
            return message.getContent();
        }
        if (message.getMsgType() == MsgTypeEnum.custom) {
            if (message.getAttachment() instanceof OrderAttachment) {
                return "[订单消息]";
            } else if (message.getAttachment() instanceof QueueMessageAttachment) {
                return "[排队消息]";
            } else {
                return "[消息]";
            }
        }
        return "[消息]";
    }


    /**
     * Shows one shared progress dialog; it is skipped while finishing and not stacked if one is
     * already showing. Tapping outside does not close it.
     */
    public void showLoading() {
        if (isFinishing()) return;
        if (!DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(this, null, "加载中", true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            }).setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Closes the shared dialog only if one is showing, so extra calls do nothing.
     */
    public void dismissLoading() {
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }


}
