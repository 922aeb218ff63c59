package com.dorvorix.app.im.webservice.response;

/**
 * Model of checkUserWorkingTime: whether the target works now, and the off-hours notice.
 */
public class UserWorkingTimeEntity {

    private boolean workTime;
    private String tip;

    public boolean isWorkTime() {
        return workTime;
    }

    public String getTip() {
        return tip;
    }
}
