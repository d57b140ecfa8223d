package com.eltato.djsnaketakitaki;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content layout, makes its toolbar the action bar
 * with the screen's title and sets up ads when they are enabled. Once the subclass has finished
 * onCreate, the theme's toolbar colour is handed to onColorsChanged.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag computed once and then reused. */
    static class CachedFlag {
        boolean computed;
        boolean value;
    }

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    protected abstract String getTitleText();

    public abstract String[] getActivityClasses();

    public void setupAds() {
    }

    /** -1 means the theme gives no colour for that part. */
    protected void onColorsChanged(int toolbarBackgroundColor, int elementColor) {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(getTitleText());
        if (isAdEnabled()) {
            setupAds();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onColorsChanged(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }
}
