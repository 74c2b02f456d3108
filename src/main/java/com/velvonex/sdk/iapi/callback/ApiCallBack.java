package com.velvonex.sdk.iapi.callback;

/**
 * Answer of an SDK call: a result code and its data.
 */
public interface ApiCallBack<T> {
    void onFinished(int retCode, T data);
}
