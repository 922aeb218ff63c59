// Stand-in for Huawei HMS's ActivityMgr: keeps the Application that HMS push would track activities with.
package com.huawei.hms.support.common;

import android.app.Application;

public enum ActivityMgr {
    INST;

    private Application application;

    public void init(Application application) {
        this.application = application;
    }
}
