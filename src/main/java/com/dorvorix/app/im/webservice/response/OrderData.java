/*
 * Holds one order or inquiry card as read-only fields, one getter each and no setters. The same
 * class serves both orders and inquiries, so any field the answer leaves out stays null, or 0 for
 * orderType.
 */
package com.dorvorix.app.im.webservice.response;

/**
 * Order or inquiry card (getOrderInfo, getOrderDetailInfo, getInquiryInfo, getInquiryDetailInfo). The whole bean goes through fastjson's JSONObject.toJSON, so every field has a getter.
 */
public class OrderData {

    private String orderNo;
    private String orderId;
    /**
     * The only numeric field; every other value, including publishTime and status, is kept as the
     * server's text.
     */
    private int orderType;
    private String publishTime;
    private String carType;
    private String partsCode;
    private String vinCode;
    private String partsName;
    /**
     * Compared as text, not as a code number.
     */
    private String status;
    private String brandName;
    private String originPlace;
    private String supplier;

    public String getOrderNo() {
        return orderNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getCarType() {
        return carType;
    }

    public String getPartsCode() {
        return partsCode;
    }

    public String getVinCode() {
        return vinCode;
    }

    public String getPartsName() {
        return partsName;
    }

    public String getStatus() {
        return status;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getOriginPlace() {
        return originPlace;
    }

    public String getSupplier() {
        return supplier;
    }
}
