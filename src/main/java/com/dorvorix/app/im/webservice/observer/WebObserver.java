package com.dorvorix.app.im.webservice.observer;

import com.dorvorix.app.im.webservice.base.observer.RxObserver;
import com.dorvorix.app.im.webservice.base.resp.BaseResponse;

/**
 * The callback subscribed to every WebService result. RxObserver does the dispatch: success for a
 * successful response, fail for a failed one or a stream error (-501 "网络异常"). WebService
 * delivers on the main thread, so subclasses may touch views.
 */
public class WebObserver<T extends BaseResponse> extends RxObserver<T> {

    public WebObserver() {
        super();
    }
}
