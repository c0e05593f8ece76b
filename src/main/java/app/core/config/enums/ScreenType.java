/*
 * Screen types; only the feed article view is defined.
 */
package app.core.config.enums;

public enum ScreenType {
    FeedArticleView
}
