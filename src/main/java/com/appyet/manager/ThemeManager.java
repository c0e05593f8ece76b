/*
 * Reads the dark-mode flag and the theme colors straight from the metadata; getTheme and
 * getThemeMetadata return the same MetadataTheme object as getThemeConfig.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.Metadata;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ThemeUtils;

/**
 * The app's theme from the metadata; it also serves as the config manager.
 */
public class ThemeManager {

    private final Metadata metadata;

    public ThemeManager(Metadata metadata) {
        this.metadata = metadata;
    }

    public boolean isDarkTheme() {
        return metadata.MetadataSetting.IsDarkTheme;
    }

    public Metadata.Theme getThemeConfig() {
        return metadata.MetadataTheme;
    }

    public Metadata.Theme getTheme() {
        return getThemeConfig();
    }

    public Metadata.Theme getThemeMetadata() {
        return getThemeConfig();
    }

    public void styleSnackbar(Snackbar snackbar) {
        String color = getThemeConfig().ActionBarBgColor;
        // parseColor throws IllegalArgumentException when the action bar color string cannot be
        // parsed.
        snackbar.getView().setBackgroundColor(Color.parseColor(color));
        snackbar.setActionTextColor(ThemeUtils.getContrastColor(color));
    }
}
