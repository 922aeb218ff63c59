/*
 * Lets the user pick recipients for forwarded chat messages, with up to five in forward mode and
 * exactly one in the other mode, then submits the forward request and returns RESULT_OK to the
 * caller. start() passes the initial candidate list, a map of request fields and the mode, and
 * onCreate reads them back. It then wires a vertical candidate list, a horizontal strip of current
 * picks, a search box and a confirm button. Typing queries the server, and the search results
 * reuse the matching objects already in the initial list, so both views share the same check
 * flags. On confirm, the picked account and group ids are written into the map and copied with the
 * caller's fields into a CreateForwardMsgEntity, then sent; for some picks the non-forward mode
 * first asks the server for a group account.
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
import com.dorvorix.app.im.session.adapter.ForwardFSChoosePersonAdapter;
import com.dorvorix.app.im.session.adapter.ForwardFSChoosePersonHorizontalAdapter;
import com.dorvorix.app.im.session.extension.OrderAttachment;
import com.dorvorix.app.im.session.extension.QueueMessageAttachment;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.CreateForwardMsgEntity;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.dorvorix.app.im.webservice.response.PageData;
import com.dorvorix.app.im.webservice.response.GroupData;
import com.dorvorix.app.im.webservice.response.ResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 转发选择人的界面
 */
public class ForwardFSChoosePersonActivity extends UI {

    /**
     * Default request code.
     */
    public static int REQUEST_CODE = 10001;

    private TextView mTv_confirm;
    private String defaultTitle = "搜索";
    private EditText mEt_search;
    private ImageView mIv_delete;
    private RecyclerView mRecyclerView;
    private ForwardFSChoosePersonAdapter mAdapter;//转发选择人的adapter
    private RecyclerView mRec_h;
    private ForwardFSChoosePersonHorizontalAdapter mAdapter_h;//水平方向的选择显示的adapter

    /**
     * Initial candidates from the intent. It is also the master list that search-mode picks are
     * merged back into, either by setting the check flag or by inserting at index 0, and the list
     * restored whenever the search box becomes empty.
     */
    private List<ForwardChoosePersonEntity> mData;//列表展示的全部的数据
    /**
     * Request fields supplied by the caller, keyed by the constants below. createJsonDataAndSubmit
     * writes targetAccounts and targetGroupIds into it and then reads fields back out with casts,
     * so the caller must store Lists under msgIds and abbreviatedMsg and Strings under firstDate,
     * lastDate, from and fromGroupId.
     */
    private HashMap<String, Object> map;
    /**
     * Handed to the horizontal adapter as its data. The confirm button checks its size, and
     * submission reads account ids, group ids and, in the non-forward mode, the first entry's
     * organization type from it.
     */
    private List<ForwardChoosePersonEntity> mCheckedList = new ArrayList<>();//被选中的数据

    /**
     * Both id lists are cleared at the start of each submission, so repeated confirm taps do not
     * accumulate ids from earlier attempts.
     */
    private List<String> targetAccountsList = new ArrayList<>();
    private List<String> targetGroupIdsList = new ArrayList<>();
    /**
     * True selects up to five picks, the history search and the createForwardMsg endpoint. False
     * selects one pick, the getForwardPerson2 search and the CRM endpoints. onCreate falls back to
     * true when the extra is missing.
     */
    private boolean isForward = true;//是否是转发功能

    /**
     * Keys into the caller's map; from and fromGroupId are read only in the non-forward mode,
     * while targetAccounts and targetGroupIds are overwritten here before they are read.
     */
    public static final String from = "from";
    public static final String target = "target";
    public static final String fromGroupId = "fromGroupId";
    public static final String targetAccounts = "targetAccounts";
    public static final String targetGroupIds = "targetGroupIds";
    public static final String msgIds = "msgIds";
    public static final String abbreviatedMsg = "abbreviatedMsg";
    public static final String firstDate = "firstDate";
    public static final String lastDate = "lastDate";

    /**
     * The context is cast to Activity, so it must be one, and the list must be Serializable at
     * runtime for the cast in putExtra. The caller receives RESULT_OK under requestCode after a
     * successful submit.
     */
    public static void start(Context context ,List<ForwardChoosePersonEntity> data,HashMap<String, Object> map,boolean isForward, int requestCode) {
        Intent intent = new Intent(context, ForwardFSChoosePersonActivity.class);
        intent.putExtra("dataList", (Serializable) data);
        intent.putExtra("jsonMap", map);
        intent.putExtra("isForward", isForward);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private ToolBarStyle toolBarStyle;

    /**
     * Reads the three extras before any view is built, because initView hands mData straight to
     * the vertical adapter and initEvent needs the views and adapters that initView creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_choose_person);
        mData = (List<ForwardChoosePersonEntity>)getIntent().getSerializableExtra("dataList");
        map = (HashMap<String, Object>)getIntent().getSerializableExtra("jsonMap");
        isForward = getIntent().getBooleanExtra("isForward", true);

        initToolBar();
        initView();
        initData();
        initEvent();
    }

    /**
     * A style passed as the CUSTOM_TOOLBAR_STYLE extra takes priority over the library default. A
     * background color is applied only for a positive resource id, and the title falls back to the
     * search title unless the style has both a non-empty titleString and a positive titleId.
     */
    protected void initToolBar() {
        // 定制化ToolBar
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if (toolBarStyle == null) {
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }


        setToolBar(R.id.toolbar, toolBarStyle);

        //设置下toolbar的背景色
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }

        // 配置ToolBar
        if (TextUtils.isEmpty(toolBarStyle.titleString) || toolBarStyle.titleId <= 0) {
            //默认是检索页面

            setTitle("搜索");
            defaultTitle = "搜索";
        } else {
            defaultTitle = getToolBar().getTitle().toString();
        }
    }

    /**
     * The confirm button's background is the theme's colorAccent, resolved from the attribute at
     * runtime. The vertical list starts on mData, and the horizontal list shows mCheckedList, the
     * current picks.
     */
    private void initView() {
        mTv_confirm = findView(R.id.tv_confirm);
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int accentColor = typedValue.data;
        mTv_confirm.setBackgroundColor(accentColor);
        mEt_search = findView(R.id.et_search);
        mIv_delete = findView(R.id.iv_delete);
        mRecyclerView = findView(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ForwardFSChoosePersonAdapter(mRecyclerView, R.layout.item_forward_fs_choose_person, mData,isForward);
        mRecyclerView.setAdapter(mAdapter);

        //水平方向的数据展示
        mRec_h = findView(R.id.rec_h);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);//设置水平方向显示
        mRec_h.setLayoutManager(manager);
        mAdapter_h = new ForwardFSChoosePersonHorizontalAdapter(mRec_h, R.layout.item_forward_fs_choose_person_h, mCheckedList,isForward);
        mRec_h.setAdapter(mAdapter_h);
    }
    /**
     * True while the vertical list shows server search results rather than mData. It is set when a
     * search reply is applied and cleared when the box becomes empty; item clicks use it to decide
     * whether a pick must be merged back into mData.
     */
    private boolean isShowSearchData = false;//是否展示的搜索的数据
    /**
     * Attaches the listeners for clearing, searching, picking, unpicking and confirming. Picking
     * and unpicking change the entities' check flags and the lists in place, then refresh both
     * adapters in full.
     */
    private void initEvent() {
        mIv_delete.setOnClickListener(v -> {
            // Clearing the text fires onTextChanged with an empty keyword, which puts mData back
            // into the vertical list.
            mEt_search.setText("");
        });
        //输入框监听
        mEt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box rather than s. Every change with non-empty text sends a new
                // request, and loadData drops replies whose keyword no longer matches the box.
                String keyword = mEt_search.getText().toString();
                if(TextUtils.isEmpty(keyword)) {
                    isShowSearchData = false;//没有查询数据
                    mAdapter.setNewData(mData);
                } else {
                    loadData(keyword);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //列表选中的方法
        mRecyclerView.addOnItemTouchListener(new SimpleClickListener<ForwardFSChoosePersonAdapter>() {
            // The pick limit is checked only when the tapped entry is about to become checked, so
            // unchecking is always allowed. A rejected pick returns before the refresh at the end
            // and leaves both lists unchanged.
            @Override
            public void onItemClick(ForwardFSChoosePersonAdapter adapter, View view, int position) {
                List<ForwardChoosePersonEntity> data = mAdapter.getData();
                List<ForwardChoosePersonEntity> oldData_h = mAdapter_h.getData();
                //判断是否是转发,转发多选,客服转发单选
                if(!data.get(position).isCheck()) {
                    // Example in forward mode: with five picks in the strip, tapping a sixth
                    // unchecked entry shows the toast and changes nothing, while tapping one of
                    // the five unchecks it.
                    if(isForward) {
                        if(oldData_h.size() >= 5) {
                            Toast.makeText(ForwardFSChoosePersonActivity.this, "最多同时选择5个", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        if(oldData_h.size() >= 1) {
                            Toast.makeText(ForwardFSChoosePersonActivity.this, "最多选择1个", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // In search mode the tapped entity may not be in mData yet. The search text is
                // cleared in both branches, which switches the vertical list back to mData.
                if(isShowSearchData) {
                    boolean wasChecked = data.get(position).isCheck();
                    data.get(position).setCheck(!wasChecked);
                    if(data.get(position).isCheck()) {
                        //判断当前条目是否在列表中
                        int matchIndex = -1;
                        boolean found = false;
                        // In both modes entries match by getOtherAccId, and if several entries
                        // match, the last matching index is kept.
                        for(int i = 0; i < mData.size(); i++) {
                            boolean isSame = false;
                            if(isForward) {
                                isSame = mData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                            } else {
                                isSame = mData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                            }
                            if(isSame) {
                                found = true;
                                matchIndex = i;
                            }
                        }
                        //如果在列表中,将isCheck改为true
                        if(found) {
                            mData.get(matchIndex).setCheck(true);
                        } else {
                            // An entity found only through search goes to the top of mData, so it
                            // is still listed and checked once the list returns to mData.
                            mData.add(0,data.get(position));
                        }

                        // The strip gets the same entity object, so a later unpick from the strip
                        // flips the flag that the vertical list draws.
                        oldData_h.add(data.get(position));
                        mEt_search.setText("");
                    } else {
                        // Removes strip entries whose account id equals the tapped entry's.
                        for(int i = 0 ; i < oldData_h.size(); i++) {
                            boolean isSame = false;
                            if(isForward) {
                                isSame = oldData_h.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                            } else {
                                isSame = oldData_h.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                            }
                            if(isSame) {
                                oldData_h.remove(i);
                            }
                        }
                        mEt_search.setText("");
                    }
                } else {
                    // Outside search mode nothing is merged: the flag is toggled, and the entity
                    // is added to the strip or strip entries with its account id are removed.
                    boolean wasChecked = data.get(position).isCheck();
                    data.get(position).setCheck(!wasChecked);
                    if(data.get(position).isCheck()) {
                        oldData_h.add(data.get(position));
                    } else {
                        for(int i = 0 ; i < oldData_h.size(); i++) {
                            boolean isSame = false;
                            if(isForward) {
                                isSame = oldData_h.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                            } else {
                                isSame = oldData_h.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                            }
                            if(isSame) {
                                oldData_h.remove(i);
                            }
                        }
                    }
                }

                mAdapter.notifyDataSetChanged();
                mAdapter_h.notifyDataSetChanged();

            }

            @Override
            public void onItemLongClick(ForwardFSChoosePersonAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemChildClick(ForwardFSChoosePersonAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemChildLongClick(ForwardFSChoosePersonAdapter adapter, View view, int position) {

            }
        });
        //水平列表选中的方法
        mRec_h.addOnItemTouchListener(new SimpleClickListener<ForwardFSChoosePersonHorizontalAdapter>() {
            @Override
            public void onItemClick(ForwardFSChoosePersonHorizontalAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemLongClick(ForwardFSChoosePersonHorizontalAdapter adapter, View view, int position) {

            }

            // A child-view click on a strip entry unpicks it. Every vertical-list entry with the
            // same account id is unchecked, and in search mode the matching mData entries are
            // unchecked too, since the vertical list then shows search results. The strip entry is
            // removed by position only after both loops, because they read data.get(position).
            @Override
            public void onItemChildClick(ForwardFSChoosePersonHorizontalAdapter adapter, View view, int position) {
                List<ForwardChoosePersonEntity> data = mAdapter_h.getData();
                List<ForwardChoosePersonEntity> oldData = mAdapter.getData();

                for(int i = 0; i < oldData.size(); i++) {
                    boolean isSame = false;
                    if(isForward) {
                        isSame = oldData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                    } else {
                        isSame = oldData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                    }
                    if(isSame) {
                        oldData.get(i).setCheck(false);
                    }
                }

                if(isShowSearchData) {
                    for(int i = 0; i < mData.size(); i++) {
                        boolean isSame = false;
                        if(isForward) {
                            isSame = mData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                        } else {
                            isSame = mData.get(i).getOtherAccId().equals(data.get(position).getOtherAccId());
                        }
                        if(isSame) {
                            mData.get(i).setCheck(false);
                        }
                    }
                }

                data.remove(position);
                mAdapter_h.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemChildLongClick(ForwardFSChoosePersonHorizontalAdapter adapter, View view, int position) {

            }
        });
        //确认点击
        mTv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check also protects createJsonDataAndSubmit, which reads
                // mCheckedList.get(0) in the non-forward mode.
                if(mCheckedList.size() == 0) {
                    Toast.makeText(ForwardFSChoosePersonActivity.this, "请选择联系人", Toast.LENGTH_SHORT).show();
                    return;
                }

                createJsonDataAndSubmit();

            }
        });

    }

    /**
     * Forward mode searches getForwardHistoryPerson2 and takes the records of a paged reply; the
     * other mode searches getForwardPerson2 and takes the list directly. Both replies then go
     * through the same merge and display steps.
     */
    private void loadData(String wd) {
        //接口的区别
        if(isForward) {
            WebService.getService().getForwardHistoryPerson2(wd)
                    .subscribe(new WebObserver<ResponseData<PageData<List<ForwardChoosePersonEntity>>>>() {
                        @Override
                        public void success(ResponseData<PageData<List<ForwardChoosePersonEntity>>> data) {
                            // A response that arrives after the screen is destroyed, or for a
                            // search text no longer in the box, is dropped.
                            if(isDestroyed() || !wd.equals(mEt_search.getText().toString())) return;
                            //搜索接口返回的对象
                            List<ForwardChoosePersonEntity> model = data.getModel().getRecords();
                            //用列表中已有的对象替换搜索结果中相同的条目,保留选中状态
                            if(model.isEmpty()) {
                                //什么都不做
                            } else {
                                // Example: mData holds A (checked) and B, and a reply holds A'
                                // (same account id as A) and C. The reply becomes A and C, and A
                                // is drawn checked. The nested loops cost the size of mData times
                                // the reply size.
                                for(int i = 0; i < mData.size(); i++) {
                                    for(int j = 0; j < model.size(); j++) {
                                        boolean isSame = false;
                                        if(isForward) {
                                            isSame = mData.get(i).getOtherAccId().equals(model.get(j).getOtherAccId());
                                        } else {
                                            isSame = mData.get(i).getOtherAccId().equals(model.get(j).getOtherAccId());
                                        }
                                        if(isSame) {
                                            model.set(j,mData.get(i));
                                        }
                                    }
                                }
                            }

                            // The flag turns true only when a reply is shown, so taps made before
                            // the first reply are handled as taps on mData.
                            mAdapter.setNewData(model);
                            isShowSearchData = true;//搜索过后的请求数据,就要判断mData中是否有选中的
                        }

                        @Override
                        public void fail(ResponseData<PageData<List<ForwardChoosePersonEntity>>> data) {
                            // A failed search leaves the list and isShowSearchData unchanged; only
                            // the base class's fail runs.
                            super.fail(data);
                        }
                    });
        } else {
            WebService.getService().getForwardPerson2(wd)
                    .subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
                        @Override
                        public void success(ResponseData<List<ForwardChoosePersonEntity>> data) {
                            // A response that arrives after the screen is destroyed, or for a
                            // search text no longer in the box, is dropped.
                            if(isDestroyed() || !wd.equals(mEt_search.getText().toString()))return;
                            //搜索接口返回的对象
                            List<ForwardChoosePersonEntity> model = data.getModel();
                            //用列表中已有的对象替换搜索结果中相同的条目,保留选中状态
                            if(model.isEmpty()) {
                                //什么都不做
                            } else {
                                // Same merge as in the forward branch.
                                for(int i = 0; i < mData.size(); i++) {
                                    for(int j = 0; j < model.size(); j++) {
                                        boolean isSame = false;
                                        if(isForward) {
                                            isSame = mData.get(i).getOtherAccId().equals(model.get(j).getOtherAccId());
                                        } else {
                                            isSame = mData.get(i).getOtherAccId().equals(model.get(j).getOtherAccId());
                                        }
                                        if(isSame) {
                                            model.set(j,mData.get(i));
                                        }
                                    }
                                }
                            }

                            mAdapter.setNewData(model);
                            isShowSearchData = true;//搜索过后的请求数据,就要判断mData中是否有选中的
                        }

                        @Override
                        public void fail(ResponseData<List<ForwardChoosePersonEntity>> data) {
                            super.fail(data);
                        }
                    });
        }

    }

    /**
     * 数据提交接口
     */
    public void createJsonDataAndSubmit() {
        // Writes the picked ids into map and then reads them back through the same keys into the
        // request entity, so the puts must come first. Every pick adds its account id, but only
        // picks with a non-empty group id add a group id. Example: P1 (account a1, group g1) and
        // P2 (account a2, no group) give targetAccounts [a1, a2] and targetGroupIds [g1].
        targetAccountsList.clear();
        targetGroupIdsList.clear();
        //获取所有的targetAccounts
        for(ForwardChoosePersonEntity entity : mCheckedList) {
            targetAccountsList.add(entity.getOtherAccId());
        }
        map.put(targetAccounts,targetAccountsList);
        //获取所有的groupId
        for(ForwardChoosePersonEntity entity : mCheckedList) {
            if(!TextUtils.isEmpty(entity.getOtherGroupId())) {
                targetGroupIdsList.add(entity.getOtherGroupId());
            }
        }
        map.put(targetGroupIds,targetGroupIdsList);
        // The values read from map are cast without checks: a missing key yields null, and a value
        // of the wrong type throws ClassCastException.
        CreateForwardMsgEntity createForwardMsgEntity = new CreateForwardMsgEntity();
        createForwardMsgEntity.setMsgIds((List)map.get(msgIds));
        createForwardMsgEntity.setTargetAccounts((List)map.get(targetAccounts));
        createForwardMsgEntity.setTargetGroupIds((List)map.get(targetGroupIds));
        createForwardMsgEntity.setAbbreviatedMsg((List)map.get(abbreviatedMsg));
        createForwardMsgEntity.setFirstDate((String)map.get(firstDate));
        createForwardMsgEntity.setLastDate((String)map.get(lastDate));
        createForwardMsgEntity.setSource(BTR_IM.CHANNEL);
        // The non-forward mode sends one target, the first picked account, which the pick limit of
        // one makes the only account.
        if(!isForward) {
            createForwardMsgEntity.setFrom((String)map.get(from));
            createForwardMsgEntity.setTarget((String)((List)map.get(targetAccounts)).get(0));
            // An organization type of "2" on the pick makes the pick's own group id the
            // fromGroupId; any other type keeps the caller's fromGroupId.
            if(mCheckedList.get(0) != null && !TextUtils.isEmpty(mCheckedList.get(0).getOtherOrganizationType()) && "2".equals(mCheckedList.get(0).getOtherOrganizationType())) {
                createForwardMsgEntity.setFromGroupId(mCheckedList.get(0).getOtherGroupId());
            } else {
                createForwardMsgEntity.setFromGroupId((String)map.get(fromGroupId));
            }

        }
        //同步接口
        showLoading();
        // On every failure path the loading dialog is dismissed before the base fail runs. On
        // success, nothing more happens if the screen is already finishing; otherwise the dialog
        // is dismissed, RESULT_OK is set and the screen closes.
        if(isForward) {
            WebService.getService().createForwardMsg(createForwardMsgEntity)
                .subscribe(new WebObserver<ResponseData<Object>>() {
                    @Override
                    public void success(ResponseData<Object> data) {
                        super.success(data);
                        if(isFinishing())return;
                        dismissLoading();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void fail(ResponseData<Object> data) {
                        dismissLoading();
                        super.fail(data);
                    }
                });
        } else {
            // Every non-forward request is tagged with origin organization type "6".
            createForwardMsgEntity.setOriginOrganizationType("6");
            // Picks of type "2" go through distributeToGroup first; picks of any other type are
            // sent to createCRMForwardMsg directly.
            if(!"2".equals(mCheckedList.get(0).getOtherOrganizationType())) {
                WebService.getService().createCRMForwardMsg(createForwardMsgEntity)
                        .subscribe(new WebObserver<ResponseData<Object>>() {
                            @Override
                            public void success(ResponseData<Object> data) {
                                super.success(data);
                                if(isFinishing())return;
                                dismissLoading();
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void fail(ResponseData<Object> data) {
                                dismissLoading();
                                super.fail(data);
                            }
                        });
            } else {

                // The group request carries the logged-in account and the pick's group id,
                // converted to a string.
                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("accId",  BTR_IM.getLoginInfo().getAccount());
                body.put("groupId",  "" + mCheckedList.get(0).getOtherGroupId());
                WebService.getService().distributeToGroup(body).subscribe(new WebObserver<ResponseData<GroupData>>() {

                    @Override
                    public void success(ResponseData<GroupData> data) {
                        super.success(data);
                        if(isFinishing())return;
                        // The reply's account and group id replace the targetAccounts, target and
                        // targetGroupIds set earlier, so the CRM forward goes to what the server
                        // returned rather than to the pick's own ids.
                        List<String> accounts = new ArrayList<>();
                        accounts.add(data.getModel().getAccId());
                        createForwardMsgEntity.setTargetAccounts(accounts);
                        createForwardMsgEntity.setTarget(data.getModel().getAccId());

                        List<String> groupIds = new ArrayList<>();
                        groupIds.add("" + data.getModel().getGroupId());
                        createForwardMsgEntity.setTargetGroupIds(groupIds);


                        // The second request runs only after the first succeeds. The loading
                        // dialog stays up across both requests and is closed by whichever request
                        // ends the chain.
                        WebService.getService().createCRMForwardMsg(createForwardMsgEntity)
                                .subscribe(new WebObserver<ResponseData<Object>>() {
                                    @Override
                                    public void success(ResponseData<Object> data) {
                                        super.success(data);
                                        if(isFinishing())return;
                                        dismissLoading();
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void fail(ResponseData<Object> data) {
                                        dismissLoading();
                                        super.fail(data);
                                    }
                                });

                    }

                    @Override
                    public void fail(ResponseData<GroupData> data) {
                        dismissLoading();
                        super.fail(data);
                    }
                });
            }

        }

    }

    private void initData() {
    }


    /**
     * Builds a one-line preview. Text messages return their content, image, file, audio, video and
     * location messages return a bracketed label, and custom messages return a label for order or
     * queue attachments. Any other type, including other custom attachments, gets the generic
     * label.
     */
    private String parseMsgType(IMMessage message) {
        if (message.getMsgType() == MsgTypeEnum.image) {
            return "[图片]";
        } else if (message.getMsgType() == MsgTypeEnum.file) {
            return "[文件]";
        } else if (message.getMsgType() == MsgTypeEnum.audio) {
            return "[语音]";
        } else if (message.getMsgType() == MsgTypeEnum.video) {
            return "[视频]";
        } else if (message.getMsgType() == MsgTypeEnum.location) {
            return "[定位]";
        } else if (message.getMsgType() == MsgTypeEnum.text) {
            return message.getContent();
        } else if (message.getMsgType() == MsgTypeEnum.custom) {
            if (message.getAttachment() instanceof OrderAttachment) {
                return "[订单消息]";
            } else if (message.getAttachment() instanceof QueueMessageAttachment) {
                return "[排队消息]";
            }
        }
        return "[消息]";

    }


    /**
     * Does nothing if the screen is finishing or a dialog is already showing, so repeated confirm
     * taps do not stack dialogs. Touches outside the dialog do not dismiss it.
     */
    public void showLoading() {
        if (!isFinishing() && !DialogMaker.isShowing()) {
            DialogInterface.OnCancelListener onCancelListener = dialog -> {
            };
            DialogMaker.showProgressDialog(ForwardFSChoosePersonActivity.this, null, "加载中", true,
                    onCancelListener).setCanceledOnTouchOutside(false);

        }
    }

    /**
     * Checks first, so a call while no dialog is showing does nothing.
     */
    public void dismissLoading() {
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }

}
