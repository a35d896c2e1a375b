/*
 * Checked exception that reports itself as soon as it is constructed. Every constructor passes a
 * message, a stack-trace string and the given ErrorLevel to the Controller singleton's logError,
 * so merely creating one logs it even if it is never thrown.
 */
package com.calsavex.ads.exceptions;

import android.util.Log;

import com.calsavex.ads.Controller;

public class DioSdkInternalException extends Exception {
    public DioSdkInternalException(String message, ErrorLevel errorLevel) {
        super(message);

        Controller.getInstance().logError(message,
                Log.getStackTraceString(this), errorLevel);
    }

    public DioSdkInternalException(Throwable throwable, ErrorLevel errorLevel) {
        super(throwable);

        Controller.getInstance().logError(throwable.getMessage(),
                Log.getStackTraceString(throwable), errorLevel);
    }

    public DioSdkInternalException(String message , Throwable throwable, ErrorLevel errorLevel) {
        super(message, throwable);

        Controller.getInstance().logError(message,
                Log.getStackTraceString(throwable), errorLevel);
    }
}
