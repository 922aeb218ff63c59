package com.dorvorix.app.im.webservice.response;

/**
 * One number shown by TelPhoneDialog: type 0 own, 1 link, 2 company.
 */
public class PhoneEntity {

    private int type;
    private String phone;

    public PhoneEntity(int type, String phone) {
        this.type = type;
        this.phone = phone;
    }

    public int getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }
}
