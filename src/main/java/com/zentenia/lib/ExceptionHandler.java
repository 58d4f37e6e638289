/*
 * Constructing one logs the throwable at error level under the given tag, with its stack trace.
 */
package com.zentenia.lib;

import android.util.Log;

public class ExceptionHandler {

    public ExceptionHandler(Throwable e, String tag) {
        Log.e(tag, e.toString(), e);
    }
}
