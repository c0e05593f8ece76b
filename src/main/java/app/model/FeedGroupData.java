package app.model;

import java.util.List;

/**
 * The JSON data of a FeedGroup module: the feeds it groups.
 */
public class FeedGroupData {
    public List<Long> feedIds;
}
