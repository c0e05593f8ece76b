package app.support;

import android.content.Context;

public class TitleUtils {

    /**
     * A title naming a string resource ("@string/name") is looked up; any other is shown as it is.
     */
    public static String resolveTitle(Context context, String title) {
        if (title != null && title.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(title.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return title;
    }
}
