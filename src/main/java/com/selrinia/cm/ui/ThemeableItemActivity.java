package com.selrinia.cm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ThemeableItemActivity<T> extends AppCompatActivity implements ItemComponent<T> {

    private boolean mThemeUpdated;

    @Override
    public final Bundle getArgs() {
        return getIntent().getExtras();
    }

    @Override
    public final Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // The flag is set even when no style is returned, so getTheme(Bundle) runs at most once
        // per activity instance.
        if (!mThemeUpdated) {
            int themeRes = getTheme(getArgs());
            if (themeRes != 0) {
                // Passing true as the force flag lets the item style override attributes already
                // set by the activity theme.
                theme.applyStyle(themeRes, true);
            }
            mThemeUpdated = true;
        }
        return theme;
    }

    /**
     * Callback to obtain an item-specific theme to apply to the activity.
     * The theme is applied only once, on the first call to getTheme().
     *
     * @param args Items arguments
     * @return Theme resource ID or 0 for no customization
     */
    protected int getTheme(Bundle args) {
        return 0;
    }

    @Override
    public Context getContext() {
        return this;
    }

}
