/*
 * Calls onLoadMore with an increasing page number once the last visible row is within five rows of
 * the end. It fires only after the item count has grown past the count seen at the last load, so
 * one page is requested per growth. reset must be called when the list is cleared, so counting
 * starts over.
 */
package app.feeditems;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last rows come into view.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many rows before the end a load is triggered.
     */
    private static final int THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int currentPage);

    /**
     * Returns to the initial state, so the next trigger asks for page 1 again.
     */
    public void reset() {
        currentPage = 0;
        previousTotal = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // With 20 items and row 15 visible, 15 + 5 >= 20 triggers a load; previousTotal becomes
        // 20, so nothing more happens until the count exceeds 20.
        if (total > previousTotal && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            previousTotal = total;
            // The first load asks for page 1, the page after the initial page 0.
            currentPage++;
            onLoadMore(currentPage);
        }
    }
}
