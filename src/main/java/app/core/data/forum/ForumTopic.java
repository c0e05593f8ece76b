/*
 * Holds one topic row. ForumApi.toTopics fills the ids, title, author, counts, new, subscribed and
 * closed flags, last reply time, preview and icon, and sets canReply to the inverse of isClosed;
 * the remaining fields keep their defaults there.
 */
package app.core.data.forum;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNew;
    public int viewCount;
    public String authorName;
    public String secondaryAuthorName;
    public String fallbackAuthorName;
    public int likeCount;
    public Date time;
    public Date fallbackTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canReply;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
    public boolean isApproved;
}
