/*
 * Yes/No confirmation dialogs. Each public method builds its question through confirm, which
 * attaches one listener to both buttons, and the listener tells the answers apart by the button id
 * it receives.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class RateUs {

    public interface OnRevertAll {
        void onRevertResult(boolean value);
    }

    /**
     * The listener gets true for Yes and false for No. Closing the dialog without pressing a
     * button calls neither.
     */
    public static void showRevertDialog(Activity activity, final OnRevertAll listener) {
        confirm(activity, "Revert all changes?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRevertResult(which == DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Only Yes finishes the activity; No just closes the dialog.
     */
    public static void showCancelDialog(final Activity activity) {
        confirm(activity, "Leave the editor?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activity.finish();
                }
            }
        });
    }

    private static void confirm(Activity activity, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .show();
    }
}
