package com.zentenia.lib;

import android.util.Log;

/** Logs a caught error under its tag. */
public class ExceptionHandler {

    public ExceptionHandler(Throwable e, String tag) {
        Log.e(tag, e.toString(), e);
    }
}
