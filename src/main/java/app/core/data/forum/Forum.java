package app.core.data.forum;

/**
 * A forum or category of the board.
 */
public class Forum {
    public String forumId;
    public String parentId;
    public String name;
    public String description;
    public String iconUrl;
    public boolean isCategory;
    public boolean hasNew;
}
