// Stand-in for NetEase NIM SDK's Observer: the callback type of every observe* registration.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
