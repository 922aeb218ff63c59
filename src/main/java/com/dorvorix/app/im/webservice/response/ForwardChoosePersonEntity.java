package com.dorvorix.app.im.webservice.response;

import java.io.Serializable;

/**
 * One forward or transfer target. It travels in the "dataList" intent extra; check is the local selection flag.
 */
public class ForwardChoosePersonEntity implements Serializable {

    private boolean check;
    private String otherGroupId;
    private String otherAccId;
    private String otherOrganizationType;
    private String otherNickName;
    private String otherGroupName;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getOtherGroupId() {
        return otherGroupId;
    }

    public String getOtherAccId() {
        return otherAccId;
    }

    public String getOtherOrganizationType() {
        return otherOrganizationType;
    }

    public String getOtherNickName() {
        return otherNickName;
    }

    public String getOtherGroupName() {
        return otherGroupName;
    }
}
