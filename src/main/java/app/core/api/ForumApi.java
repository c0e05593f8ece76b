/*
 * Wraps one XML-RPC endpoint and the conversions its answers need. ForumManager makes one instance
 * per module and calls call or callMap with a method name and positional parameters. It then turns
 * the returned maps into app objects with text, flag and number. Outgoing text goes through encode
 * as UTF-8 bytes, and incoming byte arrays are decoded back the same way. toAction and toTopics
 * read the shared answer keys "result", "result_text" and the topic row fields.
 */
package app.core.api;

import android.net.Uri;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;

/**
 * The forum's XML-RPC API. Names and other texts travel as base64, which arrives as byte[].
 */
public class ForumApi {

    public static class TopicListResult {
        public boolean success;
        public String message;
        public Object data;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final XmlRpcClient client = new XmlRpcClient();

    /**
     * A malformed URL is rethrown as IllegalArgumentException with the URL as its message, so a
     * bad module address fails when the client is created rather than on the first call.
     */
    public ForumApi(String url) {
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            client.setConfig(config);
        } catch (Exception ex) {
            throw new IllegalArgumentException(url, ex);
        }
    }

    /**
     * The web address of a topic on the board.
     */
    public static String buildTopicUrl(ForumModule forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Keeps the endpoint address up to and including its last slash, so "a/b/api.php" gives
        // "a/b/"; with no slash, lastIndexOf gives -1 and the base is empty.
        String site = forum.url.substring(0, forum.url.lastIndexOf('/') + 1);
        return Uri.parse(site).buildUpon().appendPath(isAnnouncement ? "announcement.php" : "showthread.php")
                .appendQueryParameter("f", forumId).appendQueryParameter("t", topicId).build().toString();
    }

    public Object call(String method, Object... params) throws Exception {
        return client.execute(method, params);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> callMap(String method, Object... params) throws Exception {
        // The cast is unchecked, so an answer that is not a struct only fails, with
        // ClassCastException, where a caller reads it as a map.
        return (Map<String, Object>) call(method, params);
    }

    public static byte[] encode(String text) {
        // A null text is sent as an empty byte array, so the server never receives a null
        // parameter.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String text(Object value) {
        if (value instanceof byte[]) {
            // Byte arrays are decoded as UTF-8, other values go through toString, and null stays
            // null.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    public static boolean flag(Object value) {
        // A Boolean is taken as it is; otherwise null and the text "0" are false and any other
        // value, such as 1 or "yes", is true.
        return value instanceof Boolean ? (Boolean) value : value != null && !"0".equals(value.toString());
    }

    public static int number(Object value) {
        // An Integer is taken as it is and null gives 0; any other value is parsed from its text
        // and throws NumberFormatException if it is not a whole number.
        return value instanceof Integer ? (Integer) value : value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * The success flag and the server's message of an action's answer.
     */
    public static ActionResult toAction(Map<String, Object> map) {
        ActionResult result = new ActionResult();
        // Both fields come from the keys that every action answer shares; a missing "result" reads
        // as false.
        result.success = flag(map.get("result"));
        result.message = text(map.get("result_text"));
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<ForumTopic> toTopics(Object[] rows) {
        List<ForumTopic> topics = new ArrayList<>();
        // A null row array gives an empty list instead of failing.
        for (Object row : rows == null ? new Object[0] : rows) {
            Map<String, Object> map = (Map<String, Object>) row;
            ForumTopic topic = new ForumTopic();
            topic.forumId = text(map.get("forum_id"));
            topic.topicId = text(map.get("topic_id"));
            topic.title = text(map.get("topic_title"));
            topic.authorName = text(map.get("topic_author_name"));
            topic.replyCount = number(map.get("reply_number"));
            topic.viewCount = number(map.get("view_number"));
            topic.hasNew = flag(map.get("new_post"));
            topic.isSubscribed = flag(map.get("is_subscribed"));
            topic.isClosed = flag(map.get("is_closed"));
            // XML-RPC dateTime values arrive as java.util.Date, so this is a plain cast and a
            // missing key leaves the time null.
            topic.time = (Date) map.get("last_reply_time");
            topic.shortContent = text(map.get("short_content"));
            topic.iconUrl = text(map.get("icon_url"));
            // The reply permission is derived only from the closed flag; no answer field is read
            // for it.
            topic.canReply = !topic.isClosed;
            topics.add(topic);
        }
        return topics;
    }
}
