/*
 * Hands item taps and long presses on a RecyclerView's rows to two optional listeners. One
 * instance per RecyclerView is kept in a view tag, so repeated addTo calls share it. When a row
 * attaches, it gets click handlers that report the row's adapter position. The listeners can be
 * swapped at any time because the handlers read the fields when the row is tapped.
 */
package app.feeditems;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item taps and long presses on a RecyclerView's rows.
 */
public class ArticleRecyclerListeners implements RecyclerView.OnChildAttachStateChangeListener {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ArticleRecyclerListeners(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing the instance in a tag lets addTo find it again instead of registering a second
        // attach listener.
        recyclerView.setTag(com.architecture.blogs.R.id.feeditem_recycler, this);
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    /**
     * The view's listeners, made on the first call.
     */
    public static ArticleRecyclerListeners addTo(RecyclerView view) {
        // Returns the existing instance when the tag is set; otherwise the constructor tags and
        // registers a new one.
        ArticleRecyclerListeners listeners = (ArticleRecyclerListeners) view.getTag(com.architecture.blogs.R.id.feeditem_recycler);
        return listeners != null ? listeners : new ArticleRecyclerListeners(view);
    }

    public ArticleRecyclerListeners setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ArticleRecyclerListeners setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // Set on every attach, replacing the row's previous handler, so recycled rows always
        // report their current position.
        view.setOnClickListener(v -> {
            if (clickListener != null) {
                // The position is read when the row is tapped; it is RecyclerView.NO_POSITION, -1,
                // if the row has no adapter position then.
                clickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
            }
        });
        // With no long-press listener this returns false, so the press is not treated as consumed.
        view.setOnLongClickListener(v -> longClickListener != null
                && longClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
    }

    /**
     * Nothing to undo on detach, since the handlers are replaced on the next attach.
     */
    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
