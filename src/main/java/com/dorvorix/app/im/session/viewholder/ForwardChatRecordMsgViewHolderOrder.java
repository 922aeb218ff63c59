/*
 * Binds one order-card record in a forwarded chat history list. The date header, separator line
 * and sender/time line follow the same neighbour comparison as the file record holder. The card
 * fields come from the record's attach JSON, whose content object is mapped onto OrderInfo. Each
 * field row is hidden when its value is empty and shown with the value otherwise, and brand and
 * origin share one row. Tapping the order number copies it to the clipboard and shows a toast.
 */
package com.dorvorix.app.im.session.viewholder;

import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;
import com.netease.nim.uikit.common.ui.recyclerview.holder.RecyclerViewHolder;
import com.netease.nim.uikit.common.util.sys.ClipboardUtil;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.utils.DateTimeUtil;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;

public class ForwardChatRecordMsgViewHolderOrder extends RecyclerViewHolder<BaseQuickAdapter, BaseViewHolder, ForwardChatRecordEntity> {
    /**
     * Each text view sits inside a row view, and the row is what gets hidden when the value is
     * empty. All of them are fetched again from the holder on every convert.
     */
    protected TextView orderNoTextView;
    protected View orderNoView;
    protected TextView partsNameTextView;
    protected View partsNameView;
    protected TextView partsCodeTextView;
    protected View partsCodeView;
    protected TextView brandNameTextView;
    protected View brandNameView;
    protected TextView publishTimeTextView;
    protected View publishTimeView;
    protected TextView vinCodeTextView;
    protected View vinCodeView;
    protected TextView carTypeTextView;
    protected View carTypeView;

    public ForwardChatRecordMsgViewHolderOrder(BaseQuickAdapter adapter) {

        super(adapter);
    }

    @Override
    public void convert(BaseViewHolder holder, ForwardChatRecordEntity data, int position, boolean isScrolling) {

        View llDate = holder.getView(R.id.ll_date);
        TextView tvDate = holder.getView(R.id.tv_date);
        TextView tvNameAndTime = holder.getView(R.id.tv_name_and_time);
        View viewBottomLine = holder.getView(R.id.view_bottom_line);

        // A header appears on the first row or when this row's yyyy-MM-dd differs from the
        // previous row's, so consecutive rows from the same day share one header.
        if(position != 0){
            ForwardChatRecordEntity prevData = (ForwardChatRecordEntity) getAdapter().getData().get(position-1);

            String currentDate = millis2String(data.getMsgTimestamp(),"yyyy-MM-dd");
            String prevDate = millis2String(prevData.getMsgTimestamp(),"yyyy-MM-dd");
            if(currentDate.equals(prevDate)){
                llDate.setVisibility(View.GONE);
            }else {
                llDate.setVisibility(View.VISIBLE);
                tvDate.setText(currentDate);
            }

        }else {
            llDate.setVisibility(View.VISIBLE);
            tvDate.setText(millis2String(data.getMsgTimestamp(),"yyyy-MM-dd"));
        }


        // A line is drawn under this row only if the next row is on the same day; the last row
        // never gets one.
        if(position != getAdapter().getData().size()-1){

            ForwardChatRecordEntity afterData = (ForwardChatRecordEntity) getAdapter().getData().get(position+1);
            String currentDate = millis2String(data.getMsgTimestamp(),"yyyy-MM-dd");
            String afterDate = millis2String(afterData.getMsgTimestamp(),"yyyy-MM-dd");
            if(currentDate.equals(afterDate)){
                viewBottomLine.setVisibility(View.VISIBLE);
            }else {
                viewBottomLine.setVisibility(View.GONE);
            }
        }else {
            viewBottomLine.setVisibility(View.GONE);
        }

        tvNameAndTime.setText(data.getFromNick() + "      "+millis2String(data.getMsgTimestamp(),"HH:mm:ss"));


        orderNoView = holder.getView(R.id.ll_orderNo);
        orderNoTextView =  holder.getView(R.id.tv_orderNo);
        // The underline marks the order number as tappable.
        orderNoTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        orderNoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text currently shown, trimmed, so the clipboard matches what the user
                // sees.
                ClipboardUtil.clipboardCopyText(v.getContext(), orderNoTextView.getText().toString().trim());
                Toast.makeText(v.getContext(), "复制单号成功", Toast.LENGTH_LONG).show();
            }
        });

        partsNameView = holder.getView(R.id.ll_partsName);
        partsNameTextView = holder.getView(R.id.tv_partsName);

        partsCodeView = holder.getView(R.id.ll_partsCode);
        partsCodeTextView = holder.getView(R.id.tv_partsCode);

        brandNameView = holder.getView(R.id.ll_brandName);
        brandNameTextView = holder.getView(R.id.tv_brandName);

        publishTimeView = holder.getView(R.id.ll_publishTime);
        publishTimeTextView = holder.getView(R.id.tv_publishTime);

        vinCodeView = holder.getView(R.id.ll_vinCode);
        vinCodeTextView = holder.getView(R.id.tv_vinCode);

        carTypeView = holder.getView(R.id.ll_carType);
        carTypeTextView = holder.getView(R.id.tv_carType);

        // Parses the attach string as JSON and maps its content object onto OrderInfo. When
        // orderInfo is null, no row below is touched.
        JSONObject object = JSON.parseObject(data.getAttach());
        OrderInfo orderInfo = object.getObject("content", OrderInfo.class);

        if (orderInfo != null) {
            Log.e("Tag", "orderInfo.orderNo="+orderInfo.orderNo);
            // Every row follows one rule: a null or empty value hides the row, and otherwise the
            // row is shown and filled. Setting VISIBLE explicitly matters because RecyclerView
            // reuses views that an earlier record may have hidden.
            if (TextUtils.isEmpty(orderInfo.orderNo)){
                orderNoView.setVisibility(View.GONE);
            }else {
                orderNoView.setVisibility(View.VISIBLE);
                orderNoTextView.setText(orderInfo.orderNo);
            }

            if (TextUtils.isEmpty(orderInfo.partsName)){
                partsNameView.setVisibility(View.GONE);
            }else {
                partsNameView.setVisibility(View.VISIBLE);
                partsNameTextView.setText(orderInfo.partsName);
            }

            if (TextUtils.isEmpty(orderInfo.partsCode)){
                partsCodeView.setVisibility(View.GONE);
            }else {
                partsCodeView.setVisibility(View.VISIBLE);
                partsCodeTextView.setText(orderInfo.partsCode);
            }

            // Brand and origin share one row, hidden only when both are empty. Brand A with origin
            // B shows "A B", brand only shows A, and origin only shows B.
            if (TextUtils.isEmpty(orderInfo.brandName) && TextUtils.isEmpty(orderInfo.originPlace)){
                brandNameView.setVisibility(View.GONE);
            }else {
                brandNameView.setVisibility(View.VISIBLE);
                String brandName ="";
                if (!TextUtils.isEmpty(orderInfo.brandName) && !TextUtils.isEmpty(orderInfo.originPlace)){
                    brandName = orderInfo.brandName +" "+ orderInfo.originPlace;
                }else if (!TextUtils.isEmpty(orderInfo.brandName) && TextUtils.isEmpty(orderInfo.originPlace)){
                    brandName = orderInfo.brandName;
                }else if (TextUtils.isEmpty(orderInfo.brandName) && !TextUtils.isEmpty(orderInfo.originPlace)){
                    brandName = orderInfo.originPlace;
                }
                brandNameTextView.setText(brandName);
            }

            // publishTime is displayed as the string it arrived as, without formatting.
            if (TextUtils.isEmpty(orderInfo.publishTime)){
                publishTimeView.setVisibility(View.GONE);
            }else {
                publishTimeView.setVisibility(View.VISIBLE);
                publishTimeTextView.setText(orderInfo.publishTime);
            }

            if (TextUtils.isEmpty(orderInfo.carType)){
                carTypeView.setVisibility(View.GONE);
            }else {
                carTypeView.setVisibility(View.VISIBLE);
                carTypeTextView.setText(orderInfo.carType);
            }

            if (TextUtils.isEmpty(orderInfo.vinCode)){
                vinCodeView.setVisibility(View.GONE);
            }else {
                vinCodeView.setVisibility(View.VISIBLE);
                vinCodeTextView.setText(orderInfo.vinCode);
            }
        }
    }

    /**
     * Formats the timestamp with the pattern through DateTimeUtil; the day comparisons in convert
     * depend on its output.
     */
    private  String millis2String(long timestamp, String pattern){

        return DateTimeUtil.ConvertLongToDateTime(timestamp,pattern);

    }


    /**
     * fastjson fills these public fields from the same-named keys of the content object. Missing
     * keys stay null, which TextUtils.isEmpty treats as empty.
     */
    public static class OrderInfo {
        public String orderNo;
        public String partsName;
        public String partsCode;
        public String brandName;
        public String originPlace;
        public String supplier;
        public String publishTime;
        public String vinCode;
        public String carType;
        public String status;

    }

}
