package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stand-in for the card library's card with a list: subclasses give the row layout
 * (getChildLayoutId), the header (initCardHeader), the rows (initChildren) and bind each row
 * (setupChildView).
 */
public abstract class CardWithList extends Card {

    /**
     * A row of the card.
     */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /**
     * A row tap.
     */
    public interface OnItemClickListener {
        void onItemClick(LinearListView listView, View v, int position, ListObject object);
    }

    /**
     * A row that carries its tap listener.
     */
    public static class DefaultListObject implements ListObject {

        private OnItemClickListener listener;

        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    public CardHeader header;
    public List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    public abstract void initCard();

    /**
     * Builds the header and rows.
     */
    public void init() {
        header = initCardHeader();
        rows = initChildren();
        initCard();
    }
}
