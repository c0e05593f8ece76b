package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stand-in for the card library's card (the library is not served): a card with a context.
 */
public class Card {

    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    /**
     * The card's context.
     */
    public Context getContext() {
        return context;
    }
}
