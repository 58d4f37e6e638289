/*
 * Drives WarpActivity under Robolectric with native graphics and checks it by what it draws. photo
 * writes a white JPEG with a black square in the middle, and dark counts the dark pixels in the
 * right half of the view, so a tool that grows the square raises the count and one that shrinks it
 * lowers it. The helpers open the activity, click views, answer the latest dialog and wait for
 * saving. The tests cover loading, each tool, the grid, undo and redo, revert, saving, leaving,
 * ads, purchases and the camera.
 */
package com.ixvoro.photo.rhinoplasty.nose.editor;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.ImageView;

import com.android.billingclient.api.Purchase;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.zentenia.app_photoeditor.*;
import com.zentenia.camera.AndroidCamera;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.views.WarpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpActivityTest {
    /**
     * The application object, which the purchase test casts to MyApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WarpActivity> controller;
    private WarpActivity activity;
    private WarpView view;

    private String photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.WHITE);
        // The square spans 40% to 60% of each side, which is 40 by 40 pixels in a 200 by 200
        // photo.
        new Canvas(bitmap).drawRect(width * 0.4f, height * 0.4f, width * 0.6f, height * 0.6f, new Paint());
        // Named after its size, so a second photo of the same size overwrites the first.
        File file = new File(app.getCacheDir(), width + "x" + height + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    private void open(Intent intent) {
        // setup runs create, start and resume; the looper is then idled so posted work finishes
        // before the view is looked up.
        controller = Robolectric.buildActivity(WarpActivity.class, intent.setClass(app, WarpActivity.class)).setup();
        idle();
        activity = controller.windowFocusChanged(true).get();
        view = activity.findViewById(R.id.warpView);
    }

    private int open() throws IOException {
        // Returns the untouched picture's dark count, the baseline for the tool tests.
        open(new Intent().putExtra("files", photo(200, 200)));
        return dark();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int dark() {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Painted white first, so parts the view leaves bare don't count as dark.
        new Canvas(shot).drawColor(Color.WHITE);
        view.draw(new Canvas(shot));
        return dark(shot);
    }

    private static int dark(Bitmap bitmap) {
        int count = 0;
        // Counts x only from the middle to the right edge. For the 200 by 200 photo's square that
        // is 20 by 40 = 800 pixels, and a rightward drag pushes more of the square into the
        // counted half.
        for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // A pixel is dark when its red channel is below 128.
                count += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Down at the view's centre, then move and up at dx to the right; with dx 0 the move repeats
     * the tool at the same point.
     */
    private void stroke(float dx) {
        for (int action : new int[]{ACTION_DOWN, ACTION_MOVE, ACTION_UP}) {
            float x = view.getWidth() / 2f + (action == ACTION_DOWN ? 0 : dx);
            // Down time and event time are 0, with no meta state; dispatch goes through the view's
            // normal touch path.
            view.dispatchTouchEvent(obtain(0, 0, action, x, view.getHeight() / 2f, 0));
        }
    }

    private String image(int id) {
        // Robolectric records which resource a drawable came from, which gives the icon or hint
        // name.
        int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return app.getResources().getResourceEntryName(res);
    }

    /** Clicks tool 0 to 3 (only its icon on, its hint shown), strokes; returns dark(). */
    private int warp(int tool, String hint, float dx) {
        int[] tools = {R.id.toolPull, R.id.toolPush, R.id.toolMove, R.id.toolEraser};
        click(tools[tool]);
        for (int i = 0; i < tools.length; i++) {
            assertEquals(i == tool, image(tools[i]).endsWith("_on"));
        }
        assertEquals(hint, image(R.id.ivToast));
        stroke(dx);
        return dark();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Intent save() throws InterruptedException {
        click(R.id.btnSavePhoto);
        assertEquals(View.VISIBLE, visibility(R.id.imgLockScreen));
        // Polls up to 200 × 50 ms = 10 s while the lock screen stays up, idling the main looper
        // each time so results posted by the saving work get run.
        for (int i = 0; i < 200 && visibility(R.id.imgLockScreen) == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // Null when saving started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensTheFilesExtraRotatedAndBounded() throws IOException {
        String path = photo(2400, 1200);
        ExifInterface exif = new ExifInterface(path);
        // EXIF orientation 6 is a 90° rotation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        open(new Intent().putExtra("files", path));
        // The 2:1 landscape file comes out as a 1:2 portrait, turned a quarter and at a quarter of
        // its size.
        assertEquals(300, view.getWarpBitmap().getWidth());
        assertEquals(600, view.getWarpBitmap().getHeight());
    }

    @Test
    public void opensUrisByDataColumnContentOrPathAndKeepsTheFirstElseEmpty() throws IOException {
        // A path that doesn't exist: the stroke changes nothing and the view has no dark pixel.
        open(new Intent().putExtra("files", "/no/such.jpg"));
        stroke(0);
        assertEquals(0, dark());
        // With no extras there is no warp bitmap.
        open(new Intent());
        assertNull(view.getWarpBitmap());
        Uri[] uris = {Uri.parse("content://photos/1"), Uri.parse("content://photos/2"), Uri.fromFile(new File(photo(90, 80)))};
        for (int i = 0; i < 2; i++) {
            RoboCursor cursor = new RoboCursor();
            // The first uri's cursor offers the data column with a file path. The second's offers
            // only _id, so its 60-wide picture comes from the content stream registered below.
            cursor.setColumnNames(List.of(i == 0 ? MediaStore.Images.Media.DATA : "_id"));
            cursor.setResults(new Object[][]{{photo(120, 60)}});
            shadowOf(app.getContentResolver()).setCursor(uris[i], cursor);
        }
        shadowOf(app.getContentResolver()).registerInputStream(uris[1], new FileInputStream(photo(60, 120)));
        // Expected widths are 120 from the data column, 60 from the stream, 90 from the file uri,
        // and 90 again when the fourth open has no extras.
        for (int i = 0; i < 4; i++) {
            open(i < 3 ? new Intent().putExtra(WarpActivity.INTENT_PARAM_URIS, new Uri[]{uris[i]}) : new Intent());
            assertEquals(new int[]{120, 60, 90, 90}[i], view.getWarpBitmap().getWidth());
        }
    }

    @Test
    public void pullEnlarges() throws IOException {
        // Pull must raise the dark count by more than 10%.
        assertTrue(open() * 1.1 < warp(0, "tap_to_enlarge", 0));
    }

    @Test
    public void pushReduces() throws IOException {
        // Push must lower it by more than 10%.
        assertTrue(open() * 0.9 > warp(1, "tap_to_reduce", 0));
    }

    @Test
    public void moveStretchesAlongTheDrag() throws IOException {
        // A 25-pixel drag to the right must raise it by more than half.
        assertTrue(open() * 1.5 < warp(2, "move_to_stretch", 25));
    }

    @Test
    public void eraserBringsTheOriginalBack() throws IOException {
        int before = open();
        int pulled = warp(0, "tap_to_enlarge", 0);
        // After the eraser stroke the count must be back within half of what the pull added.
        assertTrue(Math.abs(warp(3, "tap_to_erase_changes", 0) - before) < (pulled - before) / 2);
    }

    @Test
    public void gridShowsAndHides() throws IOException {
        int before = open();
        click(R.id.grid);
        // White grid lines over the black square lower the count, and a second toggle restores it
        // exactly.
        assertTrue(dark() < before);
        click(R.id.grid);
        assertEquals(before, dark());
    }

    @Test
    public void undoAndRedoEachStrokeWhileAvailable() throws IOException {
        int before = open();
        // Undo is hidden until there is a stroke to undo.
        assertEquals(View.INVISIBLE, visibility(R.id.btnUndo));
        stroke(0);
        int pulled = dark();
        click(R.id.btnUndo);
        // Undo gives back the exact original picture and redo the exact warped one; each button is
        // visible only while its stack has entries.
        assertEquals(before, dark());
        assertEquals(View.INVISIBLE, visibility(R.id.btnUndo));
        assertEquals(View.VISIBLE, visibility(R.id.btnRedo));
        click(R.id.btnRedo);
        assertEquals(pulled, dark());
        assertEquals(View.VISIBLE, visibility(R.id.btnUndo));
        assertEquals(View.INVISIBLE, visibility(R.id.btnRedo));
    }

    @Test
    public void revertAsksAndOnlyYesRestores() throws IOException {
        int before = open();
        stroke(0);
        click(R.id.imgRevert);
        // No leaves the warp in place, and Yes restores the original exactly.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNotEquals(before, dark());
        click(R.id.imgRevert);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before, dark());
    }

    @Test
    public void saveWritesTheWarpedJpegThatChooseProcessingShowsElseStays() throws Exception {
        open();
        stroke(0);
        File folder = new File(app.getExternalFilesDir("Pictures"), "NoseEditor");
        // A plain file with the folder's name makes saving fail, so no activity starts; once that
        // file is deleted, the save succeeds.
        folder.createNewFile();
        assertNull(save());
        folder.delete();
        Intent next = save();
        assertEquals(ChooseProcessingActivity.class.getName(), next.getComponent().getClassName());
        String saved = next.getStringExtra("files");
        // The saved path appears both as the "files" extra and as the first uri extra.
        assertEquals(saved, next.getParcelableArrayExtra(WarpActivity.INTENT_PARAM_URIS)[0].toString());
        assertTrue(saved.contains("/NoseEditor/") && next.getBooleanExtra("start_warp_activity", false) && activity.isFinishing());
        // The saved JPEG must have more than 20 × 40 × 1.1 = 880 dark pixels in its right half,
        // over 10% above the 800 of the unwarped square.
        assertTrue(dark(BitmapFactory.decodeFile(saved)) > 20 * 40 * 1.1);
        // After saving, the view draws nothing dark.
        assertEquals(0, dark());
        Activity screen = Robolectric.buildActivity(ChooseProcessingActivity.class, next).setup().get();
        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The saved picture is 200 pixels wide, inside the 1024 bound, so it shows unsampled.
        assertEquals(200, ((ImageView) content).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void backAsksAndOnlyYesLeaves() throws IOException {
        open();
        // The back press and the back button both ask; No keeps the activity and Yes finishes it.
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        click(R.id.processing_back);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsShowABannerAndTheInterstitialOnTheFirstResumeUnlessRemoved() throws IOException {
        open();
        ViewGroup container = activity.findViewById(R.id.adViewContainer);
        // Without the remove_ads flag, a banner with the demo unit is added.
        assertEquals("demo-banner", ((BannerAdView) container.getChildAt(0)).getAdUnitId());
        controller.pause().resume();
        // A resume tries the interstitial. The second YandexAd log comes from show, which found
        // nothing loaded, and there are exactly two logs.
        assertEquals("no interstitial loaded for demo-interstitial", ShadowLog.getLogsForTag("YandexAd").get(1).msg);
        assertEquals(2, ShadowLog.getLogsForTag("YandexAd").size());
        // With the flag set before opening, no banner is added and the remove-ads button is gone.
        SettingsHelper.setBoolean(app, "remove_ads", true);
        open();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildCount());
        assertEquals(View.GONE, visibility(R.id.btnRemoveAds));
    }

    @Test
    public void aPurchaseFromTheButtonOrFoundOnResumeHidesIt() throws IOException {
        // Runs twice, so the purchase reaches the activity once through the button and once
        // through a resume. It sets a test purchase on billingClient, which is package-private in
        // MyApplication and reachable because this test shares its package; the purchase is
        // cleared at the end of each round.
        for (boolean fromButton : new boolean[]{true, false}) {
            SettingsHelper.setBoolean(app, "remove_ads", false);
            open();
            // A click with no purchase available leaves the button visible.
            click(R.id.btnRemoveAds);
            assertEquals(View.VISIBLE, visibility(R.id.btnRemoveAds));
            ((MyApplication) app).billingClient.setTestPurchase(new Purchase(Purchase.PurchaseState.PURCHASED));
            if (fromButton) {
                click(R.id.btnRemoveAds);
            } else {
                controller.pause().resume();
            }
            assertEquals(View.GONE, visibility(R.id.btnRemoveAds));
            ((MyApplication) app).billingClient.setTestPurchase(null);
        }
    }

    @Test
    public void cameraPermissionResultsAndTheCameraPhoto() throws IOException {
        open();
        String[] camera = {android.Manifest.permission.CAMERA};
        // Request code 7 isn't the camera's, so a denial there shows no toast; code 100 with -1, a
        // denial, does show one.
        activity.onRequestPermissionsResult(7, camera, new int[]{-1});
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, camera, new int[]{-1});
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        // Without the permission, startCamera only asks, with request code 100.
        AndroidCamera.startCamera(activity);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(camera);
        // 0 is PERMISSION_GRANTED, so this result starts the capture with request code 200 and a
        // content uri as the output.
        activity.onRequestPermissionsResult(100, camera, new int[]{0});
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, capture.requestCode);
        assertEquals("content", ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // Set just before the capture result, which must clear it.
        ChooseProcessingActivity.setSavedEffects(app, "effects");
        // RESULT_OK passes the camera file to the next screen with start_from_camera and finishes
        // this one.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidCamera.getImageFileName(app), next.getStringExtra("files"));
        assertTrue(next.getBooleanExtra("start_from_camera", false) && activity.isFinishing());
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("savedEffects", null));
    }
}
