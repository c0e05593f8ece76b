/*
 * Holds the enum of article display kinds and the ScreenType value that the article screen is
 * known by.
 */
package app.common;

import app.core.config.enums.ScreenType;

public class ArticleConstants {

    public enum DisplayType {
        Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
    }

    /**
     * The article screens' name for {@link ScreenType}.
     */
    public interface ViewScreen {
        ScreenType FeedArticleView = ScreenType.FeedArticleView;
    }
}
