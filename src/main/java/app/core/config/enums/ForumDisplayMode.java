/*
 * The kinds of topic list a forum screen can show.
 */
package app.core.config.enums;

public enum ForumDisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
