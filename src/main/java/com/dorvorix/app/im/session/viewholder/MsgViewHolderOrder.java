/*
 * Shows an order card in the chat list: inflateContentView looks up one row container and one text
 * view per order field, and bindContentView fills them from the message's OrderAttachment. Each
 * row is hidden when its field is empty, so the card shrinks to the fields the order carries.
 * bindContentView uses the views found by inflateContentView, so that lookup has to run first.
 * Tapping the underlined order number copies it to the clipboard.
 */
package com.dorvorix.app.im.session.viewholder;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nim.uikit.common.util.sys.ClipboardUtil;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.extension.OrderAttachment;

/**
 * 询盘消息
 */
public class MsgViewHolderOrder extends MsgViewHolderBase {

    /**
     * Each pair of fields below is a row container, which is switched between GONE and VISIBLE as
     * a whole, plus the text view inside it that receives the value.
     */
    protected View orderNoView;
    /*单号*/
    protected TextView orderNoTextView;
    protected View partsNameView;
    protected TextView partsNameTextView;
    protected View partsCodeView;
    protected TextView partsCodeTextView;
    protected View brandNameView;
    protected TextView brandNameTextView;
    protected View publishTimeView;
    protected TextView publishTimeTextView;
    protected View vinCodeView;
    protected TextView vinCodeTextView;
    protected View carTypeView;
    protected TextView carTypeTextView;


    public MsgViewHolderOrder(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.btr_nim_message_item_order;
    }

    @Override
    protected void inflateContentView() {
        orderNoView= view.findViewById(R.id.ll_orderNo);
        orderNoTextView=orderNoView.findViewById(R.id.tv_orderNo);
        //设置下划线“_”
        orderNoTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //点击复制单号
        orderNoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set once at inflation but reads the text view at click time, so
                // it copies whatever order number was bound last, trimmed of surrounding spaces.
                ClipboardUtil.clipboardCopyText(v.getContext(), orderNoTextView.getText().toString().trim());
                Toast.makeText(v.getContext(), "复制单号成功", Toast.LENGTH_LONG).show();
            }
        });

        partsNameView= view.findViewById(R.id.ll_partsName);
        partsNameTextView=partsNameView.findViewById(R.id.tv_partsName);
        partsCodeView=view.findViewById(R.id.ll_partsCode);
        partsCodeTextView=partsCodeView.findViewById(R.id.tv_partsCode);
        brandNameView=view.findViewById(R.id.ll_brandName);
        brandNameTextView=view.findViewById(R.id.tv_brandName);
        publishTimeView=view.findViewById(R.id.ll_publishTime);
        publishTimeTextView=publishTimeView.findViewById(R.id.tv_publishTime);
        vinCodeView=view.findViewById(R.id.ll_vinCode);
        vinCodeTextView=vinCodeView.findViewById(R.id.tv_vinCode);
        carTypeView=view.findViewById(R.id.ll_carType);
        carTypeTextView=carTypeView.findViewById(R.id.tv_carType);
    }

    @Override
    protected void bindContentView() {
        OrderAttachment orderAttachment = (OrderAttachment) message.getAttachment();
        // With no attachment or no order info, binding stops here and every row keeps the
        // visibility and text it had before.
        if (null==orderAttachment||null==orderAttachment.getOrderInfo()) {
            return;
        }
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().orderNo)){
            orderNoView.setVisibility(View.GONE);
        }else {
            orderNoView.setVisibility(View.VISIBLE);
            orderNoTextView.setText(orderAttachment.getOrderInfo().orderNo);
        }
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().partsName)){
            partsNameView.setVisibility(View.GONE);
        }else {
            partsNameView.setVisibility(View.VISIBLE);
            partsNameTextView.setText(orderAttachment.getOrderInfo().partsName);
        }
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().partsCode)){
            partsCodeView.setVisibility(View.GONE);
        }else {
            partsCodeView.setVisibility(View.VISIBLE);
            partsCodeTextView.setText(orderAttachment.getOrderInfo().partsCode);
        }
        // Brand and origin place share one row, which is hidden only when both are empty. For
        // brand "A" and origin "B" the text is "A B"; with only one present, it is that one alone.
        // The three branches cover every case that reaches the else block, so the row never shows
        // the initial empty string.
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().brandName)&&
                TextUtils.isEmpty(orderAttachment.getOrderInfo().originPlace)){
            brandNameView.setVisibility(View.GONE);
        }else {
            brandNameView.setVisibility(View.VISIBLE);
            String brandName="";
            if(!TextUtils.isEmpty(orderAttachment.getOrderInfo().brandName)&&!TextUtils.isEmpty(orderAttachment.getOrderInfo().originPlace)){
                brandName=orderAttachment.getOrderInfo().brandName+" "+orderAttachment.getOrderInfo().originPlace;

            }else if(!TextUtils.isEmpty(orderAttachment.getOrderInfo().brandName)&&TextUtils.isEmpty(orderAttachment.getOrderInfo().originPlace)){

                brandName=orderAttachment.getOrderInfo().brandName;
            }else if(TextUtils.isEmpty(orderAttachment.getOrderInfo().brandName)&&!TextUtils.isEmpty(orderAttachment.getOrderInfo().originPlace)){

                brandName=orderAttachment.getOrderInfo().originPlace;
            }
            brandNameTextView.setText(brandName);
        }
        // Publish time is shown as the raw string from the order info; no date formatting happens
        // here.
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().publishTime)){
            publishTimeView.setVisibility(View.GONE);
        }else {
            publishTimeView.setVisibility(View.VISIBLE);
            publishTimeTextView.setText(orderAttachment.getOrderInfo().publishTime);
        }
        // Car type and VIN follow the same rule as the other rows: empty hides the row, and any
        // other value is shown verbatim.
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().carType)){
            carTypeView.setVisibility(View.GONE);
        }else {
            carTypeView.setVisibility(View.VISIBLE);
            carTypeTextView.setText(orderAttachment.getOrderInfo().carType);
        }
        if(TextUtils.isEmpty(orderAttachment.getOrderInfo().vinCode)){
            vinCodeView.setVisibility(View.GONE);
        }else {
            vinCodeView.setVisibility(View.VISIBLE);
            vinCodeTextView.setText(orderAttachment.getOrderInfo().vinCode);
        }
    }

    /**
     * Both bubble-background overrides return the same transparent color, so the card gets no
     * colored bubble on either side.
     */
    @Override
    protected int leftBackground() {
        return R.color.transparent;
    }

    @Override
    protected int rightBackground() {
        return R.color.transparent;
    }

}
