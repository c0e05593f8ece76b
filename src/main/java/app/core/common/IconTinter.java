/*
 * Tints a menu item's icon with a colour resource, doing nothing when the item has no icon.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class IconTinter {

    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives the icon its own drawable state, so the tint does not spread to other
            // users of the same drawable.
            icon = icon.mutate();
            icon.setTint(context.getResources().getColor(colorRes));
            item.setIcon(icon);
        }
    }

    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        tint(context, item, colorRes);
    }
}
