package com.lidroid.xutils.http;

/**
 * Part of the small replacement for xUtils' download client (see HttpUtils): what a finished
 * request gives back.
 */
public class ResponseInfo<T> {

    public final int statusCode;
    public final T result;

    public ResponseInfo(int statusCode, T result) {
        this.statusCode = statusCode;
        this.result = result;
    }
}
