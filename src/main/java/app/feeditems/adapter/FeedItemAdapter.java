/*
 * Binds a list of FeedItem to RecyclerView rows. Null entries become empty spacer views: the one
 * at position 0 has height padding, the others zero height. An item with three or more images uses
 * the second layout when one was given (layoutId3 not -1), and every other item uses the first.
 * Binding fills in the title, feed name, relative date, a star and download percentage, dims read
 * items and loads up to three images. The mutator methods change the list and send the matching
 * change notice, so the view updates only the affected rows.
 */
package app.feeditems.adapter;

import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.architecture.blogs.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The article list and grid. Position 0 is the header (null); other null entries are inline
 * content slots.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

    /**
     * Spacer types are negative, so onCreateViewHolder can tell them apart from item rows with a
     * single sign test.
     */
    public static final int TYPE_HEADER = -2;
    public static final int TYPE_SLOT = -1;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_ITEM_3 = 2;
    /**
     * Image views are filled in this order; a layout may lack any of them, and missing ones are
     * skipped.
     */
    private static final int[] IMAGE_IDS = {R.id.feeditem_image, R.id.feeditem_image2, R.id.feeditem_image3};

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutId;
    private final int layoutId3;
    private final int padding;
    public final String layoutName;
    public final Metadata.Setting itemOptions;
    public boolean resumed;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int layoutId3, int padding, boolean isGrid, boolean showDivider,
                           String layoutName, Metadata.Setting itemOptions, int spanCount) {
        this.appContext = appContext;
        // A null list is replaced by an empty one, so the adapter starts with a count of 0.
        this.items = items == null ? new ArrayList<>() : items;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.layoutId3 = layoutId3;
        this.padding = padding;
        this.layoutName = layoutName;
        this.itemOptions = itemOptions;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // The whole list is redrawn because the new list may differ at any position.
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        // Only the appended range is announced: 20 items plus 10 more inserts positions 20 to 29.
        notifyItemRangeInserted(start, more.size());
    }

    public FeedItem getItem(int position) {
        // An out-of-range position gives null, the same as a spacer entry.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void updateItem(FeedItem item) {
        // indexOf uses equals, so only the first matching entry is refreshed.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            // The list is changed before the view is notified, so both agree on positions when the
            // view lays out again.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? TYPE_HEADER : TYPE_SLOT;
        }
        // With layoutId3 set, an item with 3 images gives TYPE_ITEM_3 and one with 2 images gives
        // TYPE_ITEM; layoutId3 of -1 always gives TYPE_ITEM.
        return layoutId3 != -1 && item.getImages().size() >= 3 ? TYPE_ITEM_3 : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 0) {
            View empty = new View(parent.getContext());
            // The header spacer takes the padding as its height (padding 16 gives a 16-pixel gap
            // at the top), while slot spacers collapse to zero height.
            empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewType == TYPE_HEADER ? padding : 0));
            return new ViewHolder(empty);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_ITEM_3 ? layoutId3 : layoutId, parent, false);
        view.setPadding(padding, padding, padding, padding);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Spacer rows have nothing to bind.
            return;
        }
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.feeditem_title)).setText(item.getTitle());
        // A feed found in feedsById under the item's feed id is preferred; otherwise the item's
        // own feed object is used, which may be null and then shows an empty name.
        Feed feed = item.getFeed() != null && feedsById != null && feedsById.containsKey(item.getFeed().getFeedId())
                ? feedsById.get(item.getFeed().getFeedId()) : item.getFeed();
        ((TextView) view.findViewById(R.id.feeditem_feed)).setText(feed == null ? "" : feed.getTitle());
        ((TextView) view.findViewById(R.id.feeditem_date)).setText(item.getPubDate() == null ? ""
                : DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()));
        // A starred item with DownloadState 0 and 42.6 percent shows "★ 43%"; a negative
        // DownloadState leaves the percentage out.
        String status = (item.getIsStar() ? "\u2605 " : "") + (item.DownloadState >= 0 ? Math.round(item.PercentDownloaded) + "%" : "");
        ((TextView) view.findViewById(R.id.feeditem_status)).setText(status);
        // Read items have their title drawn at 60% opacity.
        view.findViewById(R.id.feeditem_title).setAlpha(item.getIsRead() ? 0.6f : 1f);
        List<String> images = item.getImages();
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            SimpleDraweeView image = view.findViewById(IMAGE_IDS[i]);
            if (image != null) {
                // Views are reused, so each pass sets visibility again; with two images the first
                // two views show and the third is hidden.
                image.setVisibility(i < images.size() ? View.VISIBLE : View.GONE);
                if (i < images.size()) {
                    image.setImageURI(Uri.parse(images.get(i)));
                }
            }
        }
    }
}
