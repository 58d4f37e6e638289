/*
 * Displays the picture named by the "files" extra, decoded to fit 1024 by 1024, as the screen's
 * only view; a static helper stores an effects string under "savedEffects" in the default
 * preferences.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.zentenia.core.Utils;

public class ChooseProcessingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView photo = new ImageView(this);
        // A 200 by 200 picture stays at sample size 1, so it shows at its full 200 pixels.
        photo.setImageBitmap(Utils.getThumbnailFromPath(getIntent().getStringExtra("files"), 1024, 1024));
        setContentView(photo);
    }

    /** Keeps the saved effects in the app's preferences; null clears them. */
    public static void setSavedEffects(Context context, String effects) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("savedEffects", effects).apply();
    }
}
