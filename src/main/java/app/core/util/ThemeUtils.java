package app.core.util;

import android.graphics.Color;

public class ThemeUtils {

    /**
     * The colour that reads on a bar of the given colour: white on a dark bar, black on a light one.
     */
    public static int getContrastColor(String barColor) {
        int c = Color.parseColor(barColor);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    public static int parseColor(String barColor) {
        return getContrastColor(barColor);
    }
}
