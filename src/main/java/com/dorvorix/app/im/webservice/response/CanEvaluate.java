package com.dorvorix.app.im.webservice.response;

/**
 * Model of canEvaluate: whether the ended session may be rated, and the dialog title.
 */
public class CanEvaluate {

    private boolean canEvaluate;
    private String displayName;

    public boolean isCanEvaluate() {
        return canEvaluate;
    }

    public String getDisplayName() {
        return displayName;
    }
}
