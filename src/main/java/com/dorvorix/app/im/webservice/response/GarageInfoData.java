package com.dorvorix.app.im.webservice.response;

/**
 * Model of getGarageInfo: the IM account of a garage user.
 */
public class GarageInfoData {

    private String accId;

    public String getAccId() {
        return accId;
    }
}
