/*
 * Runs WarpActivity under Robolectric with native graphics, waits for queued main-thread work,
 * then draws the whole window into a bitmap and writes it out.
 */
package com.ixvoro.photo.rhinoplasty.nose.editor;

import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.view.View;

import com.zentenia.app_photoeditor.WarpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start (not a test): the launcher screen on -Dphoto; what the window shows goes to -Dshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The launcher action and category are set, but buildActivity targets WarpActivity by
        // class; the photo path travels in the "files" extra.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("files", System.getProperty("photo"));
        View window = Robolectric.buildActivity(WarpActivity.class, intent).setup().windowFocusChanged(true)
                .get().getWindow().getDecorView();
        // Runs everything posted to the main looper, so the drawing shows its results.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // PNG ignores the quality value 100.
        shot.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(System.getProperty("shot")));
    }
}
