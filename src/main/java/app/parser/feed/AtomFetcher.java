/*
 * Reads Atom feeds: the root element must be "feed", and each "entry" element becomes one item.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;

public class AtomFetcher extends FeedFetcher {

    public AtomFetcher(ApplicationContext appContext) {
        super(appContext, "feed", "entry");
    }
}
