package com.lidroid.xutils.exception;

/**
 * Part of the small replacement for xUtils' download client (see HttpUtils): a failed download.
 */
public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
