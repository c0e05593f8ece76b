/*
 * Reads feeds whose root element is "rdf:RDF", with one item per "item" element.
 */
package app.parser.feed;

import com.appyet.context.ApplicationContext;

public class RdfFetcher extends FeedFetcher {

    public RdfFetcher(ApplicationContext appContext) {
        super(appContext, "rdf:RDF", "item");
    }
}
