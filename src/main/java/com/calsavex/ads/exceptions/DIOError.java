package com.calsavex.ads.exceptions;

/**
 * Error handed to the app's listeners: a DioErrorCode with a message or the cause behind it.
 */
public class DIOError extends Exception {
    private final DioErrorCode errorCode;

    public DIOError(DioErrorCode errorCode, Throwable cause) {
        super(cause != null ? cause.getMessage() : errorCode.toString(), cause);
        this.errorCode = errorCode;
    }

    public DIOError(DioErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DioErrorCode getErrorCode() {
        return errorCode;
    }
}
