package app.core.data.forum;

/**
 * One row of a topic list: a forum or a topic.
 */
public class ForumListItem extends ForumTopic {

    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumIconUrl;
}
