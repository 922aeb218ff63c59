/*
 * Adapts RxJava Observer and SingleObserver callbacks to the ResponseListener success/fail pair,
 * funnelling both onNext and onSuccess into one check of the response's isSuccess flag. Failures
 * of any kind, such as a stream error, a null response or an exception thrown by the listener,
 * reach fail as a response of type T built by reflection with a negative status and a message.
 * Each subscription's Disposable is added to an optional CompositeDisposable so its owner can
 * cancel requests together. When no listener is supplied the observer acts as its own listener, so
 * subclasses override the empty success and fail.
 */
package com.dorvorix.app.im.webservice.base.observer;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.dorvorix.app.im.webservice.base.resp.BaseResponse;
import com.dorvorix.app.im.webservice.base.resp.ResponseListener;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;

import java.lang.reflect.ParameterizedType;

/**
 * 针对Rx接口的回调处理
 */
public class RxObserver<T extends BaseResponse> implements Observer<T>, ResponseListener<T>, SingleObserver<T> {

    protected ResponseListener mResponseListener;
    protected CompositeDisposable mCompositeDisposable;

    public RxObserver() {
        this(null, null);
    }

    public RxObserver(CompositeDisposable compositeDisposable) {
        this(compositeDisposable, null);
    }

    public RxObserver(ResponseListener responseListener) {
        this(null, responseListener);
    }

    public RxObserver(CompositeDisposable compositeDisposable, ResponseListener responseListener) {
        this.mCompositeDisposable = compositeDisposable;
        // Falling back to this means the success/fail overrides in a subclass receive the results.
        this.mResponseListener = (null == responseListener) ? this : responseListener;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (null != mCompositeDisposable) {
            // With no container the Disposable is not kept, so the caller cannot cancel the
            // request.
            mCompositeDisposable.add(d);
        }
    }

    @Override
    public void onNext(T response) {
        onSuccess(response);
    }

    @Override
    public void onError(Throwable e) {
        Log.d("RxObserver-onError", e.getLocalizedMessage(), e);
        // The argument may be null if createErrorResponse could not build an instance.
        mResponseListener.fail(createErrorResponse(-501, "网络异常"));
    }

    protected T createErrorResponse(int status, String msg) {
        try {
            // The generic superclass is a ParameterizedType only when a subclass, often anonymous,
            // fixes T; a plain new RxObserver<X>() has Object as superclass, the cast fails, and
            // null is returned. T also needs a public no-argument constructor.
            ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
            TypeToken typeToken = TypeToken.get(parameterizedType.getActualTypeArguments()[0]);
            Class<? extends BaseResponse> responseClass = (Class<? extends BaseResponse>)typeToken.getRawType();
            BaseResponse errorResponse = responseClass.getConstructor().newInstance();
            if (null != errorResponse) {
                errorResponse.setStatus(status);
                errorResponse.setMessage(msg);
            }
            return (T) errorResponse;
        } catch (Exception e) {
            Log.d("RxObserver-createError", e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onSuccess(T response) {
        if (null == response) {
            // 以异常的方式处理，统一处理提示语
            onError(new NullPointerException());
            return;
        }

        if (response.isSuccess()) {
            try {
                mResponseListener.success(response);
            } catch (Throwable t) {
                // Fatal errors are rethrown; any other throwable from the listener's success
                // becomes a -502 failure.
                Exceptions.throwIfFatal(t);
                Log.d("RxObserver-onSuccess()", t.getLocalizedMessage(), t);
                mResponseListener.fail(createErrorResponse(-502, "系统异常"));
            }
        } else {
            // A non-success response is passed to fail unchanged, keeping the server's status and
            // message.
            mResponseListener.fail(response);
        }
    }

    @Override
    public void success(T response) {

    }

    @Override
    public void fail(T response) {

    }
}
