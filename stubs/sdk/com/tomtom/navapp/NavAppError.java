/* Stand-in for the navigation app's client SDK (not served by any registry). */
package com.tomtom.navapp;

import android.util.Log;

public class NavAppError {

    private final Throwable mCause;

    public NavAppError(Throwable cause) {
        mCause = cause;
    }

    public String getErrorMessage() {
        return mCause.getMessage();
    }

    public String getStackTraceString() {
        return Log.getStackTraceString(mCause);
    }
}
