package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/**
 * Stand-in for the card library's card with a list: subclasses give the row layout (E), the
 * header (N), the rows (O) and bind each row (V).
 */
public abstract class a_2 extends i.a.a.a.e.a_2 {

    /**
     * A row of the card.
     */
    public interface d_2 {
        e getListener();
    }

    /**
     * A row tap.
     */
    public interface e {
        void a(LinearListView listView, View v, int position, d_2 object);
    }

    /**
     * A row that carries its tap listener.
     */
    public static class b_2 implements d_2 {

        private e listener;

        public b_2(i.a.a.a.e.a_2 card) {
        }

        public void b(e listener) {
            this.listener = listener;
        }

        @Override
        public e getListener() {
            return listener;
        }
    }

    public i.a.a.a.e.d_2 header;
    public List<d_2> rows;

    public a_2(Context context) {
        super(context);
    }

    public abstract int E();

    public abstract i.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    public abstract View V(int position, d_2 object, View convertView, ViewGroup parent);

    public abstract void M();

    /**
     * Builds the header and rows.
     */
    public void L() {
        header = N();
        rows = O();
        M();
    }
}
