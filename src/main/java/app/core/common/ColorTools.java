/*
 * Darkens a colour by scaling red, green and blue by one minus the factor and keeping alpha;
 * factor 0.25 turns 200 into 150.
 */
package app.core.common;

import android.graphics.Color;

public class ColorTools {

    public static int darken(int color, double factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - factor)),
                (int) (Color.green(color) * (1 - factor)), (int) (Color.blue(color) * (1 - factor)));
    }
}
