/*
 * Holds one notice as read-only fields with no setters. createTime stays the server's text rather
 * than a parsed time, and both order ids are strings.
 */
package com.dorvorix.app.im.webservice.response;

/**
 * One fulfilment notice (getFulfillmentMessageList); orderId and orderDetailId go to distributeToService.
 */
public class NoticeData {

    private String title;
    private String content;
    private String orderId;
    private String orderDetailId;
    private String createTime;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public String getCreateTime() {
        return createTime;
    }
}
