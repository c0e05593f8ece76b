/*
 * Picks a foreground colour that contrasts with the given bar colour.
 */
package app.util;

public class ThemeUtils extends app.core.util.ThemeUtils {

    public static int getForegroundColor(String barColor) {
        return getContrastColor(barColor);
    }
}
