package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the card library's card header: a layout and a title that subclasses bind.
 */
public class CardHeader {

    public final int layoutRes;
    /**
     * The header's title.
     */
    public String mTitle;

    public CardHeader(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Sets the title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Binds the header's inflated view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
