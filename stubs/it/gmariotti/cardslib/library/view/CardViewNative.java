package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import i.a.a.a.f.a_2;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the card library's card view: shows a card's header and its rows, and hands a row
 * tap to the row's listener.
 */
public class CardViewNative extends LinearLayout {

    private a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View headerView = inflater.inflate(card.header.layoutRes, this, false);
        card.header.m(this, headerView);
        addView(headerView);
        final LinearListView list = new LinearListView(getContext());
        for (int i = 0; i < card.rows.size(); i++) {
            final int position = i;
            final a_2.d_2 row = card.rows.get(i);
            View rowView = card.V(i, row, inflater.inflate(card.E(), list, false), list);
            rowView.setOnClickListener(v -> {
                if (row.getListener() != null) {
                    row.getListener().a(list, v, position, row);
                }
            });
            list.addView(rowView);
        }
        addView(list);
    }

    /**
     * Shows a rebuilt card in this view.
     */
    public void m(a_2 card) {
        setCard(card);
    }
}
