/*
 * Shows one image in a WarpView and lets the user pull, push, move or erase parts of it, with
 * undo, redo and revert, then saves the warped result as a JPEG and passes it to
 * ChooseProcessingActivity. initData fills originalFileNames from the intent or from stored
 * preferences, and the first window focus decodes index 0 into the view. Background work runs on
 * one single-thread executor, and results are posted back through a main-looper Handler. The
 * AsyncTask subclasses are never executed as AsyncTasks: their methods are called by hand in that
 * pattern. A banner and an interstitial ad are loaded unless isAdsHidden says ads are off.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.ixvoro.photo.rhinoplasty.nose.editor.MyApplication;
import com.ixvoro.photo.rhinoplasty.nose.editor.R;
import com.zentenia.billing.v3.YandexAd;
import com.zentenia.camera.AndroidCamera;
import com.zentenia.core.Utils;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.ui.BaseActivity;
import com.zentenia.util.PermissionUtils;
import com.zentenia.util.RateUs;
import com.zentenia.views.WarpView;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WarpActivity extends BaseActivity {
    /**
     * Extra key for a Parcelable array of image URIs; SaveTask also uses it to pass the saved file
     * on to ChooseProcessingActivity.
     */
    public static final String INTENT_PARAM_URIS = "uris";

    private ViewGroup adContainerView;

    private ImageView back;
    private ImageView grid;
    private ImageView btnSavePhoto;

    private ImageView toolPull;
    private ImageView toolPush;
    private ImageView toolMove;
    private ImageView toolEraser;
    private ImageView imgRevert;

    public ImageView btnUndo;
    public ImageView btnRedo;

    private ImageView ivToast;

    private ProgressBar bar;
    private ImageView imgLockScreen;

    /**
     * Only index 0 is ever read, by the preview, the save and the preferences entry; initData
     * clears and refills the list on every call.
     */
    private ArrayList<String> originalFileNames = new ArrayList<String>();

    private WarpView warpView;

    /**
     * Lets onWindowFocusChanged build the preview once, on the first focus, when warpView has
     * usually been laid out and has a size.
     */
    private boolean firstStart = true;
    private boolean returnToCameraActivity = false;
    private String imgFiles = null;
    private BannerAdView adView;

    private View btnRemoveAds;

    /**
     * Limits the interstitial to the first onResume; showPromo clears it.
     */
    private boolean isFirstTime = true;
    /**
     * A single thread, so WaitTask and SaveTask work runs one at a time in submission order; a
     * save queued behind a wait starts only after that one-second sleep.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the posted post-execute steps can touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData(getIntent());

        // At this point the container has usually not been laid out, so getAdSize normally falls
        // back to the full screen width.
        adContainerView = findViewById(R.id.adViewContainer);
        if (!isAdsHidden(this)) {
            adView = new BannerAdView(this);
            adView.setAdUnitId(getString(R.string.adUnitId));
            adView.setAdSize(getAdSize());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adContainerView.addView(adView);

            // Starts loading the interstitial here, before the first onResume calls showPromo to
            // display it.
            YandexAd.loadInterstitial(self(), 0, getString(R.string.adUnitIdInterstitial));
        }
    }

    /**
     * Any failure to show the ad is swallowed so the editor keeps running; the from argument is
     * not used.
     */
    public void loadAndShowInterstitialAd(String from) {
        try {
            YandexAd.show(this, getString(R.string.adUnitIdInterstitial));
        } catch (Throwable e) {
        }
    }

    public void displayInterstitialAd(String from) {
        try {
            YandexAd.show(this, getString(R.string.adUnitIdInterstitial));
        } catch (Throwable e) {
        }
    }

    /**
     * Only the first call tries to show the interstitial, and the flag is cleared even when ads
     * are hidden, so later resumes never retry.
     */
    private void showPromo() {
        if (isFirstTime) {
            if (!isAdsHidden(this))
                loadAndShowInterstitialAd("video");
        }
        isFirstTime = false;
    }

    private BannerAdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width is converted to dp below; for example, 1080 px at density 2.625 gives 1080 /
        // 2.625 = 411.43, which rounds to 411 dp.
        int adWidth = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidth == 0) {
            adWidth = displayMetrics.widthPixels;
        }

        // Get adaptive ad size and return for setting on the ad view.
        return BannerAdSize.stickySize(this, Math.round(adWidth / displayMetrics.density));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
            @Override
            public void update() {
                if (btnRemoveAds == null) {
                    return;
                }
                if (isAdsHidden(self())) {
                    btnRemoveAds.setVisibility(View.GONE);
                } else {
                    btnRemoveAds.setVisibility(View.VISIBLE);
                }
            }
        });
        ((MyApplication) getApplication()).runOnResume();

        // Redraws now and again about a second later through WaitTask, so the view repaints after
        // it comes back to the foreground.
        warpView.invalidate();

        // doInBackground runs on the executor thread and onPostExecute is posted to the UI thread,
        // which mirrors AsyncTask without calling execute.
        WaitTask waitTask = new WaitTask();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                waitTask.doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        waitTask.onPostExecute(null);
                    }
                });
            }
        });

        showPromo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the path list is refilled; firstStart is already false after the first focus, so
        // the preview is not rebuilt from the new intent.
        initData(intent);
        super.onNewIntent(intent);
    }

    private void initViews() {
        back = findViewById(R.id.processing_back);
        btnSavePhoto = findViewById(R.id.btnSavePhoto);

        grid = findViewById(R.id.grid);

        toolPull = findViewById(R.id.toolPull);
        toolPush = findViewById(R.id.toolPush);
        toolMove = findViewById(R.id.toolMove);
        toolEraser = findViewById(R.id.toolEraser);

        ivToast = findViewById(R.id.ivToast);

        imgLockScreen = findViewById(R.id.imgLockScreen);
        bar = findViewById(R.id.activity_document_touch_bar);

        warpView = findViewById(R.id.warpView);

        grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.toggleGrid();
            }
        });

        // Modes 0 to 3 are pull, push, move and eraser. Each tool handler sets its own icon on and
        // the other three off, and swaps the hint image shown in ivToast.
        toolPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(0);

                toolPull.setImageResource(R.drawable.tool_pull_on);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);

                ivToast.setImageResource(R.drawable.tap_to_enlarge);
            }
        });

        toolPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(1);

                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_on);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);

                ivToast.setImageResource(R.drawable.tap_to_reduce);
            }
        });

        toolMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(2);

                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_on);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);

                ivToast.setImageResource(R.drawable.move_to_stretch);
            }
        });

        toolEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(3);

                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_on);

                ivToast.setImageResource(R.drawable.tap_to_erase_changes);
            }
        });

        btnUndo = findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.undo();
            }
        });

        btnRedo = findViewById(R.id.btnRedo);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.redo();
            }
        });

        // The revert takes effect only when the dialog reports true; a cancelled dialog leaves the
        // warp as it is.
        imgRevert = findViewById(R.id.imgRevert);
        imgRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUs.showRevertDialog(WarpActivity.this, new RateUs.OnRevertAll() {
                    @Override
                    public void onRevertResult(boolean value) {
                        if (value) {
                            warpView.restore();
                        }
                    }
                });
            }
        });

        // WarpView reports whether undo or redo history exists; INVISIBLE keeps each button's
        // layout space, so the toolbar does not shift.
        warpView.setOnUndoRedoActiveChangesListener(new WarpView.OnUndoRedoActiveChangesListener() {
            @Override
            public void onActiveChange(boolean hasUndo, boolean hasRedo) {
                btnUndo.setVisibility(hasUndo ? View.VISIBLE : View.INVISIBLE);
                btnRedo.setVisibility(hasRedo ? View.VISIBLE : View.INVISIBLE);
            }
        });

        btnRemoveAds = findViewById(R.id.btnRemoveAds);
        // If ads are already removed, the tap only hides the button. The purchase flow starts only
        // once the application has a non-empty product list; otherwise the tap does nothing.
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdsHidden(self())) {
                    btnRemoveAds.setVisibility(View.GONE);
                    return;
                }
                List<ProductDetails> list = ((MyApplication) getApplication()).productDetailsInAppList;
                if (list != null && list.size() > 0) {
                    ((MyApplication) getApplication()).buyInApp(WarpActivity.this);
                }
            }
        });
        if (isAdsHidden(self())) {
            btnRemoveAds.setVisibility(View.GONE);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUs.showCancelDialog(WarpActivity.this);
            }
        });

        // lockScreen runs on the UI thread before the background save, and unlockScreen runs in
        // the posted onPostExecute.
        btnSavePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveTask saveTask = new SaveTask();
                saveTask.onPreExecute();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveTask.doInBackground();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                saveTask.onPostExecute(null);
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * The source is chosen in this priority order: a "files" path string, then a URI array, then
     * the path last stored under the "Warp" preferences.
     */
    private void initData(Intent intent) {
        originalFileNames.clear();

        Parcelable[] uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
        imgFiles = intent.getStringExtra("files");
        // Set from the intent in initData.
        returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);

        // A direct path is used as given and does not update the stored preference.
        if (imgFiles != null) {
            originalFileNames.add(imgFiles);
        } else if (uris != null) {
            String[] projection = {MediaStore.Images.Media.DATA};

            for (Parcelable urisItem : uris) {
                Cursor cursor = null;
                try {
                    // managedQuery is tried first. If it throws, a plain ContentResolver query is
                    // run and its cursor is handed to the activity to manage. A null cursor falls
                    // through to the URI's own path.
                    cursor = managedQuery((Uri) urisItem, projection, null, null, null);
                } catch (Exception e) {
                    cursor = getContentResolver().query((Uri) urisItem,
                            projection, null, null, null);
                    if (cursor != null) {
                        startManagingCursor(cursor);
                    }
                }
                if (cursor != null) {
                    try {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the provider
                        // has no DATA column, which switches to Utils.getFilePathFromURI.
                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();

                        originalFileNames.add(cursor.getString(column_index));
                    } catch (IllegalArgumentException exception) {
                        String filePath = Utils.getFilePathFromURI(WarpActivity.this,
                                Uri.parse(urisItem.toString()));

                        originalFileNames.add(filePath);
                    }
                } else {
                    originalFileNames.add(((Uri) urisItem).getPath());
                }
            }

            // Only the first path is stored, so a later start with neither extra reopens the image
            // last opened by URI.
            SharedPreferences preferences = getSharedPreferences("Warp", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("originalFileNames", originalFileNames.get(0));
            // commit writes synchronously, so the stored path is on disk before the activity
            // continues.
            editor.commit();
        } else {
            SharedPreferences preferences = getSharedPreferences("Warp", MODE_PRIVATE);
            // With nothing stored, the default is an empty string, which becomes the path handed
            // to the preview.
            originalFileNames.add(preferences.getString("originalFileNames", ""));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (firstStart) {
            createAndConfigurePreview(originalFileNames.get(0));
            firstStart = false;
        }
    }

    @Override
    public void onBackPressed() {
        RateUs.showCancelDialog(this);
    }

    /**
     * Ads are hidden when the show_ads resource flag is false, when the package name contains
     * "full", or when the remove_ads setting is true.
     */
    public static boolean isAdsHidden(Context context) {
        if (!context.getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }
        return context.getPackageName().contains("full")
                || (boolean) SettingsHelper.getBoolean(context, "remove_ads", false);
    }

    @Override
    protected boolean isFullVersion() {
        return getPackageName().contains("full");
    }

    public int getProcImageViewHeight() {
        // The default display's full size, used only as a fallback when warpView has no measured
        // size yet.
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getProcImageViewWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Frees the previous bitmap, reads the EXIF orientation as degrees (0 if the file cannot be
     * read), decodes a thumbnail bounded by 1024 x 1024, rotates it and hands it to warpView. Any
     * other exception is reported through ExceptionHandler, and the view then gets no new bitmap.
     */
    private void createAndConfigurePreview(String filename) {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }

            int width = warpView.getWidth();
            int height = warpView.getHeight();

            if (width <= 0) {
                width = getProcImageViewWidth();
            }
            if (height <= 0) {
                height = getProcImageViewHeight();
            }

            int orientation;
            try {
                ExifInterface exif = new ExifInterface(filename);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                orientation = Utils.exifToDegrees(orientation);
            } catch (IOException e1) {
                e1.printStackTrace();
                orientation = 0;
            }

            mBitmap = Utils.getThumbnailFromPath(filename, 1024, 1024);

            mBitmap = Utils.rotateBitmap(mBitmap, orientation);
            warpView.setWarpBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler(e, "CreateAndConfigurePreviewError");
        }
    }

    /**
     * Shows the progress bar and an overlay image while the save runs; unlockScreen hides both
     * again.
     */
    private void lockScreen() {
        bar.setVisibility(View.VISIBLE);
        imgLockScreen.setVisibility(View.VISIBLE);
    }

    private void unlockScreen() {
        bar.setVisibility(View.INVISIBLE);
        imgLockScreen.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getRootLayout() {
        return R.layout.activity_warp;
    }

    @Override
    protected int getPortraitLayout() {
        return R.layout.activity_warp;
    }

    @Override
    protected int getLandscapeLayout() {
        return R.layout.activity_warp;
    }

    public Bitmap mBitmap;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Errors while freeing bitmaps are swallowed so teardown always completes.
            warpView.disposeBitmaps();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils is told whether this is request 100. On a grant the camera is started;
        // on a denial a short toast is shown.
        PermissionUtils.onRequestPermissionsResult(requestCode == 100, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    AndroidCamera.startCamera(WarpActivity.this);
                } catch (Throwable e) {
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WarpActivity.this,
                        "Did not get the necessary authority",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reopens this activity for a camera photo. The camera file name goes in the "files" extra so
     * initData takes its first branch. Saved effects are cleared, and the current instance
     * finishes.
     */
    protected void startProcessingActivity() {
        Intent warpIntent = new Intent(getApplicationContext(), WarpActivity.class);

        ChooseProcessingActivity.setSavedEffects(this, null);

        warpIntent.putExtra("files", AndroidCamera.getImageFileName(this));
        warpIntent.putExtra("start_from_camera", true);
        startActivity(warpIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 with RESULT_OK is treated as a finished camera capture; everything else goes
        // to the base class.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            startProcessingActivity();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * outputPath is chosen when the task is built, on the UI thread, as a .jpg in the photo
     * folder. It is set to null on failure, which onPostExecute reads as "stay here".
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {
        String outputPath;

        public SaveTask() {
            outputPath = Utils.getFullFileName(self(), getApplicationContext()
                    .getString(R.string.photoFolder), "jpg");
        }

        @Override
        protected void onPreExecute() {
            lockScreen();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The original is decoded again with the same 1024 bound and EXIF rotation as
            // createAndConfigurePreview, so recalcAndDraw applies the warp to a bitmap built the
            // same way as the preview.
            String filename = originalFileNames.get(0);
            try {
                // Stays 0 degrees when the EXIF data cannot be read.
                int orientation = 0;
                Bitmap bitmap;
                try {
                    ExifInterface exif = new ExifInterface(filename);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    orientation = Utils.exifToDegrees(orientation);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                bitmap = Utils.getThumbnailFromPath(filename, 1024, 1024);

                bitmap = Utils.rotateBitmap(bitmap, orientation);

                warpView.recalcAndDraw(bitmap);

                // try-with-resources closes the stream even on failure. A false result from
                // compress is turned into an IOException, so the caller sees it as a failed save.
                try (OutputStream fOut = new FileOutputStream(outputPath)) {
                    if (!warpView.getWarpBitmap().compress(Bitmap.CompressFormat.JPEG, 100,
                            fOut)) {
                        throw new IOException();
                    }
                    fOut.flush();
                }

                // The warp bitmaps are freed after writing. On success the activity then finishes,
                // so the view is not drawn with them again.
                warpView.disposeBitmaps();

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A null path makes onPostExecute only unlock the screen and keep the editor open.
                outputPath = null;
            } catch (IOException e) {
                e.printStackTrace();
                outputPath = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            unlockScreen();
            if (outputPath == null) {
                return;
            }
            // The saved file is passed both as a one-element URI array and as a "files" path.
            // Uri.parse of a plain file path gives a URI with no scheme.
            Intent processingIntent = new Intent(self(), ChooseProcessingActivity.class);
            List<Uri> list = new ArrayList<Uri>();
            Uri uri = Uri.parse(outputPath);
            list.add(uri);
            processingIntent.putExtra(WarpActivity.INTENT_PARAM_URIS, list.toArray(new Uri[1]));
            processingIntent.putExtra("files", outputPath);
            processingIntent.putExtra("start_warp_activity", true);
            startActivity(processingIntent);
            finish();
        }

        @Override
        protected void onCancelled() {
            unlockScreen();
            super.onCancelled();
        }
    }

    /**
     * Sleeps one second on the executor thread, then redraws warpView on the UI thread if it
     * exists.
     */
    public class WaitTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (warpView != null) {
                warpView.invalidate();
            }
        }
    }

    /**
     * Returns the activity as a Context for use inside anonymous and inner classes, where this
     * refers to the inner object.
     */
    private Context self() {
        return this;
    }
}
