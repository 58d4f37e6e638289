/*
 * Chooses the content layout once, in onCreate, from the current orientation. Portrait and
 * landscape each get their own layout, and any other value, such as undefined, falls back to the
 * root layout. Subclasses supply the layout ids; isFullVersion isn't read here.
 */
package com.zentenia.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int orientation = getResources().getConfiguration().orientation;
        setContentView(orientation == Configuration.ORIENTATION_PORTRAIT ? getPortraitLayout()
                : orientation == Configuration.ORIENTATION_LANDSCAPE ? getLandscapeLayout() : getRootLayout());
    }

    protected abstract int getRootLayout();

    protected abstract int getPortraitLayout();

    protected abstract int getLandscapeLayout();

    protected abstract boolean isFullVersion();
}
