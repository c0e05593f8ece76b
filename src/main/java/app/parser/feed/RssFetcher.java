/*
 * Reads feeds whose root element is "rss", with one item per "item" element.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;

public class RssFetcher extends FeedFetcher {

    public RssFetcher(ApplicationContext appContext) {
        super(appContext, "rss", "item");
    }
}
