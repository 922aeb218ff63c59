package com.dorvorix.app.im.session.extension;

import com.alibaba.fastjson.JSONObject;
import com.dorvorix.app.im.session.viewholder.ForwardChatRecordMsgViewHolderOrder.OrderInfo;

/**
 * 订单消息: the order card. content holds the order fields (orderNo, partsName, partsCode,
 * brandName, originPlace, supplier, publishTime, vinCode, carType, status, orderId, orderType).
 */
public class OrderAttachment extends CustomAttachment {

    private transient OrderInfo orderInfo;

    public OrderAttachment() {
        super(CustomAttachment.ORDER);
    }

    /**
     * Fills the card from the order's JSON (an OrderData bean plus carType).
     */
    public void parseContent(JSONObject data) {
        fromJson(data);
    }

    @Override
    protected void parseData(JSONObject data) {
        orderInfo = null;
    }

    public OrderInfo getOrderInfo() {
        if (orderInfo == null && content != null) {
            orderInfo = JSONObject.parseObject(content, OrderInfo.class);
        }
        return orderInfo;
    }
}
