package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the card library's card header: a layout and a title that subclasses bind.
 */
public class d_2 {

    public final int layoutRes;
    /**
     * The header's title.
     */
    public String f_4;

    public d_2(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Sets the title.
     */
    public void h(String title) {
        f_4 = title;
    }

    /**
     * Binds the header's inflated view.
     */
    public void m(ViewGroup parent, View view) {
    }
}
