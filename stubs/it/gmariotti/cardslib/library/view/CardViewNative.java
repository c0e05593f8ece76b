/*
 * Lays out a card's header above its rows and passes each row tap to that row's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the card library's card view: shows a card's header and its rows, and hands a row
 * tap to the row's listener.
 */
public class CardViewNative extends LinearLayout {

    private CardWithList card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardWithList getCard() {
        return card;
    }

    public void setCard(CardWithList card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View headerView = inflater.inflate(card.header.layoutRes, this, false);
        card.header.setupInnerViewElements(this, headerView);
        addView(headerView);
        final LinearListView list = new LinearListView(getContext());
        for (int i = 0; i < card.rows.size(); i++) {
            final int position = i;
            final CardWithList.ListObject row = card.rows.get(i);
            View rowView = card.setupChildView(i, row, inflater.inflate(card.getChildLayoutId(), list, false), list);
            rowView.setOnClickListener(v -> {
                if (row.getOnItemClickListener() != null) {
                    row.getOnItemClickListener().onItemClick(list, v, position, row);
                }
            });
            list.addView(rowView);
        }
        addView(list);
    }

    /**
     * Shows a rebuilt card in this view.
     */
    public void replaceCard(CardWithList card) {
        setCard(card);
    }
}
