package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Part of the small replacement for xUtils' download client (see HttpUtils): the caller's
 * callbacks, run on the main thread.
 */
public abstract class RequestCallBack<T> {

    /**
     * xUtils 2's RequestCallBack also has onStart and onCancelled, which this stub lacks.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
