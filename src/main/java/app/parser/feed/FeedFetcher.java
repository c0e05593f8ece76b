/*
 * Downloads the feed's resolved address over HTTP and parses the document into FeedItems stored on
 * the feed, using the root and item tag names given by the subclass. A stored Last-Modified value
 * is sent as If-Modified-Since, and an unchanged feed then returns NoChange without any parsing.
 * The parser is a flat event loop over the document. Start tags outside an item set the channel
 * title and image, start tags inside fill the current item, and the item's end tag adds it to the
 * list. A wrong root element and any exception both end as Failed; exceptions are also logged.
 */
package app.parser.feed;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a feed and reads it with XmlPullParser. A feed whose root element is not this
 * format's fails, so the next format can be tried.
 */
public abstract class FeedFetcher {

    /**
     * Tried in order: day-name form with a numeric zone, ISO form with an offset, then ISO form
     * ending in a literal Z.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
    /**
     * Last-Modified of each stored feed's address, sent back as If-Modified-Since.
     */
    private static final Map<String, String> lastModified = new HashMap<>();

    protected final ApplicationContext appContext;
    private final String rootTag;
    private final String itemTag;

    protected FeedFetcher(ApplicationContext appContext, String rootTag, String itemTag) {
        this.appContext = appContext;
        this.rootTag = rootTag;
        this.itemTag = itemTag;
    }

    public FetchResult fetch(Feed feed) {
        String url = appContext.resolveUrl(feed.getLink());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The header is sent only for a feed with a non-negative id and a recorded value; any
            // other feed is fetched in full.
            if (feed.getFeedId() != null && feed.getFeedId() >= 0 && lastModified.containsKey(url)) {
                connection.setRequestProperty("If-Modified-Since", lastModified.get(url));
            }
            // getResponseCode sends the request. A 304 returns before any body is read, so the
            // feed keeps the items it already had.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FetchResult(FetchResult.Status.NoChange, feed);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed names ("rdf:RDF", "dc:date") are matched as they are written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // false means the root element did not match this format, which lets a caller try
                // another fetcher.
                if (!parse(parser, feed)) {
                    return new FetchResult(FetchResult.Status.Failed, feed);
                }
            }
            // The value is recorded only after a successful parse, so a document that failed to
            // parse never makes the next request conditional.
            if (feed.getFeedId() != null && connection.getHeaderField("Last-Modified") != null) {
                lastModified.put(url, connection.getHeaderField("Last-Modified"));
            }
            return new FetchResult(FetchResult.Status.Success, feed);
        } catch (Exception ex) {
            app.util.ErrorLogger.logError(ex);
            return new FetchResult(FetchResult.Status.Failed, feed);
        }
    }

    private boolean parse(XmlPullParser parser, Feed feed) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        String channelTitle = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // This check comes before the start-tag filter, because the continue below would
            // otherwise skip END_TAG events.
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(itemTag)) {
                items.add(item);
                item = null;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Depth 1 is the root element. An RSS document read by the Atom fetcher has root "rss"
            // rather than "feed", so parse returns false at the first tag.
            if (parser.getDepth() == 1 && !name.equals(rootTag)) {
                return false;
            }
            if (name.equals(itemTag)) {
                item = new FeedItem();
                // With namespaces off, the attribute is looked up by its written prefixed name; a
                // later guid or id element replaces this value.
                item.setGuid(parser.getAttributeValue(null, "rdf:about"));
            } else if (item == null) {
                // Outside an item only the first title counts, so the title of a later image
                // element does not replace the channel's title; "url" and "logo" both set the feed
                // image, and the last one seen wins.
                if (name.equals("title") && channelTitle == null) {
                    channelTitle = parser.nextText();
                } else if (name.equals("url") || name.equals("logo")) {
                    feed.setImageLink(parser.nextText());
                }
            } else if (name.equals("title")) {
                item.setTitle(parser.nextText().trim());
            } else if (name.equals("link")) {
                // Atom-style links carry the address in href, while others hold it as element
                // text.
                String href = parser.getAttributeValue(null, "href");
                item.setLink(href != null ? href : parser.nextText().trim());
            } else if (name.equals("guid") || name.equals("id")) {
                item.setGuid(parser.nextText().trim());
            } else if (name.equals("description") || name.equals("summary") || name.equals("content")) {
                item.setDescription(parser.nextText());
            } else if (name.equals("pubDate") || name.equals("published") || name.equals("updated") || name.equals("dc:date")) {
                // A date that matches none of the formats leaves pubDate null.
                item.setPubDate(parseDate(parser.nextText().trim()));
            } else if (name.equals("enclosure")) {
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
            } else if (name.equals("itunes:duration")) {
                // Integer.valueOf accepts only a plain whole number; any other text throws, and
                // fetch then reports Failed for the whole feed.
                item.setEnclosureDuration(Integer.valueOf(parser.nextText().trim()));
            } else if (name.equals("media:thumbnail")) {
                item.setImageLink(parser.getAttributeValue(null, "url"));
            }
        }
        // The channel title fills only an empty feed title, so a title already set is kept.
        if (channelTitle != null && feed.getTitle() == null) {
            feed.setTitle(channelTitle);
        }
        // The parsed items replace whatever items the feed held before.
        feed.setFeedItems(items);
        return true;
    }

    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is made for each attempt, and Locale.US lets English day and
                // month names parse whatever the device locale is.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (Exception ignored) {
                // the next format is tried
            }
        }
        return null;
    }
}
