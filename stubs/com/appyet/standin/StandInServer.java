/*
 * Runs everything on one HttpServer bound to loopback; a port of 0 lets the system choose the
 * port, and baseUrl is read back from the bound address, so feed links and media URLs point at the
 * real port. Each /forum/ request stores its exchange in a thread-local, which lets call and
 * user() read the session cookie and lets login add a Set-Cookie header before the XML-RPC
 * response is written. A feed request answers 304 only when If-Modified-Since is exactly the
 * server's start time in the RFC 822 pattern. Call stop() to release the port.
 */
package com.appyet.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's servers, on loopback: it serves the feed files (RSS, Atom, RDF and a
 * podcast with a small media file, its thumbnails a placeholder PNG) and the forum's XML-RPC endpoint over in-memory forum data
 * seeded at start, which its calls change for real.
 */
public class StandInServer {

    private static final String RFC822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    private final HttpServer http;
    public final String baseUrl;
    private final Date started = new Date();
    /** Forums: id, parent id, name, category flag. */
    public final List<String[]> forums = new ArrayList<>();
    public final List<Map<String, Object>> topics = new ArrayList<>();
    public final Map<String, String> passwords = new LinkedHashMap<>();
    public final List<Map<String, Object>> conversations = new ArrayList<>();
    public final Map<String, List<String>> subscriptions = new HashMap<>();
    public final Map<String, List<String>> subscribedForums = new HashMap<>();
    /** The signed-in user of each session cookie. */
    private final Map<String, String> sessions = new HashMap<>();
    private final ThreadLocal<HttpExchange> exchange = new ThreadLocal<>();

    public StandInServer(int port) throws Exception {
        seed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/feeds/", this::feed);
        byte[] thumb = StandInServer.class.getResourceAsStream("thumb.png").readAllBytes();
        http.createContext("/media/", ex -> {
            boolean image = ex.getRequestURI().getPath().endsWith(".png");
            send(ex, image ? "image/png" : "audio/mpeg", image ? thumb : new byte[4096]);
        });
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        rpc.setHandlerMapping(name -> request -> call(name, request));
        http.createContext("/forum/", ex -> {
            exchange.set(ex);
            try {
                ex.getResponseHeaders().set("Content-Type", "text/xml");
                rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return ex.getRequestBody();
                    }

                    public OutputStream newOutputStream() throws java.io.IOException {
                        ex.sendResponseHeaders(200, 0);
                        return ex.getResponseBody();
                    }

                    public void close() {
                        ex.close();
                    }
                });
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void seed() {
        forums.add(new String[]{"1", "-1", "General", "1"});
        forums.add(new String[]{"2", "1", "News", "0"});
        forums.add(new String[]{"3", "1", "Help", "0"});
        forums.add(new String[]{"4", "-1", "Off topic", "0"});
        passwords.put("alice", "secret");
        passwords.put("bob", "secret");
        subscribedForums.put("alice", new ArrayList<>(List.of("2")));
        for (int i = 1; i <= 25; i++) {
            addTopic("2", "News topic " + i, "bob", "");
        }
        addTopic("2", "Read this first", "alice", "TOP");
        addTopic("2", "Board rules", "alice", "ANN");
        addTopic("3", "How do I sign in?", "bob", "");
        addTopic("4", "Weekend plans", "alice", "");
        for (int i = 1; i <= 3; i++) {
            addConversation(i % 2 == 0 ? "bob" : "alice", i % 2 == 0 ? "alice" : "bob", "Conversation " + i, "Hello " + i);
        }
    }

    private Map<String, Object> addTopic(String forumId, String title, String author, String mode) {
        Map<String, Object> topic = new HashMap<>();
        topic.put("forum_id", forumId);
        topic.put("topic_id", String.valueOf(topics.size() + 1));
        topic.put("topic_title", bytes(title));
        topic.put("topic_author_name", bytes(author));
        topic.put("short_content", bytes(title + " ..."));
        topic.put("reply_number", topics.size() % 3);
        topic.put("view_number", 10 + topics.size());
        topic.put("last_reply_time", new Date(started.getTime() - topics.size() * 60000L));
        topic.put("new_post", Boolean.TRUE);
        topic.put("mode", mode);
        topic.put("author", author);
        topics.add(topic);
        return topic;
    }

    private void addConversation(String from, String to, String subject, String body) {
        Map<String, Object> conversation = new HashMap<>();
        conversation.put("conv_id", String.valueOf(conversations.size() + 1));
        conversation.put("conv_subject", bytes(subject));
        conversation.put("msg_author_id", from);
        conversation.put("last_conv_time", new Date());
        Map<String, Object> participants = new HashMap<>();
        for (String user : new String[]{from, to}) {
            Map<String, Object> info = new HashMap<>();
            info.put("username", bytes(user));
            info.put("icon_url", "");
            participants.put(user, info);
        }
        conversation.put("participants", participants);
        conversation.put("post_content", bytes(body));
        conversations.add(0, conversation);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }

    private static Map<String, Object> result(boolean ok, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", ok);
        map.put("result_text", bytes(message));
        return map;
    }

    private String user() {
        String cookie = exchange.get().getRequestHeaders().getFirst("Cookie");
        return cookie == null ? null : sessions.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
    }

    /** A page of rows, from start to last inclusive. */
    private static Map<String, Object> page(List<Map<String, Object>> rows, Object start, Object last) {
        int from = Math.min((Integer) start, rows.size());
        int to = Math.min((Integer) last + 1, rows.size());
        Map<String, Object> map = result(true, "");
        map.put("total_topic_num", rows.size());
        map.put("topics", new ArrayList<>(rows.subList(from, to)).toArray());
        return map;
    }

    private List<Map<String, Object>> where(String key, String value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> topic : topics) {
            Map<String, Object> row = new HashMap<>(topic);
            String user = user();
            row.put("is_subscribed", user != null && subscriptions.getOrDefault(user, new ArrayList<>()).contains(topic.get("topic_id")));
            if (key == null || value.equals(String.valueOf(topic.get(key)))) {
                rows.add(row);
            }
        }
        // Newest first, as a board lists them.
        rows.sort((a, b) -> ((Date) b.get("last_reply_time")).compareTo((Date) a.get("last_reply_time")));
        return rows;
    }

    private Object call(String method, XmlRpcRequest request) {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        String user = user();
        switch (method) {
            case "get_config": {
                Map<String, Object> config = new HashMap<>();
                for (String key : new String[]{"guest_search", "can_unread", "sign_in", "stats", "guest_whosonline"}) {
                    config.put(key, "1");
                }
                config.put("can_pm", user != null ? "1" : "0");
                config.put("conversation", user != null ? "1" : "0");
                return config;
            }
            case "get_forum":
            case "get_subscribed_forum": {
                List<Object> rows = new ArrayList<>();
                for (String[] f : forums) {
                    if (method.equals("get_subscribed_forum") && !subscribedForums.getOrDefault(user, new ArrayList<>()).contains(f[0])) {
                        continue;
                    }
                    Map<String, Object> row = new HashMap<>();
                    row.put("forum_id", f[0]);
                    row.put("parent_id", f[1]);
                    row.put("forum_name", bytes(f[2]));
                    row.put("description", bytes(f[2] + " forum"));
                    row.put("sub_only", "1".equals(f[3]));
                    rows.add(row);
                }
                if (method.equals("get_subscribed_forum")) {
                    Map<String, Object> map = result(true, "");
                    map.put("forums", rows.toArray());
                    return map;
                }
                return rows.toArray();
            }
            case "get_topic": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : where("forum_id", (String) p[0])) {
                    if (p[3].equals(row.get("mode"))) {
                        rows.add(row);
                    }
                }
                return page(rows, p[1], p[2]);
            }
            case "get_latest_topic":
            case "get_unread_topic":
                return page(where(null, null), p[0], p[1]);
            case "search_topic": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : where(null, null)) {
                    if (text(row.get("topic_title")).toLowerCase().contains(text(p[0]).toLowerCase())) {
                        rows.add(row);
                    }
                }
                return page(rows, p[1], p[2]);
            }
            case "get_participated_topic":
                return page(where("author", text(p[0])), p[1], p[2]);
            case "get_user_topic":
            case "get_user_reply_post":
                if (!passwords.containsKey(text(p[0]))) {
                    return result(false, "No such user: " + text(p[0]));
                }
                return page(where("author", text(p[0])), 0, 49);
            case "get_subscribed_topic": {
                if (user == null) {
                    return result(false, "Please sign in");
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : where(null, null)) {
                    if (Boolean.TRUE.equals(row.get("is_subscribed"))) {
                        rows.add(row);
                    }
                }
                return page(rows, p[0], p[1]);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (user == null) {
                    return result(false, "Please sign in");
                }
                List<String> mine = subscriptions.computeIfAbsent(user, k -> new ArrayList<>());
                mine.remove((String) p[0]);
                if (method.equals("subscribe_topic")) {
                    mine.add((String) p[0]);
                }
                return result(true, "");
            }
            case "login": {
                String name = text(p[0]);
                if (!text(p[1]).equals(passwords.get(name))) {
                    return result(false, "Wrong user name or password");
                }
                String session = Long.toHexString(System.nanoTime());
                sessions.put(session, name);
                exchange.get().getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                Map<String, Object> map = result(true, "");
                map.put("user_id", name);
                map.put("username", bytes(name));
                map.put("icon_url", "");
                return map;
            }
            case "logout_user":
                sessions.values().remove(user);
                return result(true, "");
            case "register": {
                if (passwords.containsKey(text(p[0]))) {
                    return result(false, "That user name is taken");
                }
                passwords.put(text(p[0]), text(p[1]));
                return result(true, "");
            }
            case "get_user_info": {
                Map<String, Object> map = result(true, "");
                map.put("username", p[0]);
                map.put("post_count", where("author", text(p[0])).size());
                return map;
            }
            case "new_topic": {
                if (user == null) {
                    return result(false, "Please sign in");
                }
                addTopic((String) p[0], text(p[1]), user, "").put("last_reply_time", new Date());
                return result(true, "");
            }
            case "get_conversations":
            case "new_conversation":
            case "get_conversation":
            case "get_box":
                return conversationCall(method, p, user);
            case "get_online_users": {
                Map<String, Object> map = result(true, "");
                List<Object> list = new ArrayList<>();
                for (String name : new java.util.TreeSet<>(sessions.values())) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("user_name", bytes(name));
                    list.add(row);
                }
                map.put("list", list.toArray());
                return map;
            }
            case "get_board_stat": {
                Map<String, Object> map = new HashMap<>();
                map.put("total_threads", topics.size());
                map.put("total_members", passwords.size());
                map.put("total_online", new java.util.HashSet<>(sessions.values()).size());
                return map;
            }
            default:
                return result(false, "Unknown method " + method);
        }
    }

    private Object conversationCall(String method, Object[] p, String user) {
        if (user == null) {
            return result(false, "Please sign in");
        }
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> conversation : conversations) {
            if (((Map<?, ?>) conversation.get("participants")).containsKey(user)) {
                mine.add(conversation);
            }
        }
        Map<String, Object> map = result(true, "");
        if (method.equals("new_conversation")) {
            String to = text(((Object[]) p[0])[0]);
            if (!passwords.containsKey(to)) {
                return result(false, "No such user: " + to);
            }
            addConversation(user, to, text(p[1]), text(p[2]));
        } else if (method.equals("get_conversations")) {
            int from = Math.min((Integer) p[0], mine.size());
            map.put("conversation_count", mine.size());
            map.put("list", new ArrayList<>(mine.subList(from, Math.min((Integer) p[1] + 1, mine.size()))).toArray());
        } else {
            List<Object> messages = new ArrayList<>();
            for (Map<String, Object> conversation : mine) {
                if (method.equals("get_box") || conversation.get("conv_id").equals(p[0])) {
                    Map<String, Object> message = new HashMap<>();
                    message.put("msg_from", bytes((String) conversation.get("msg_author_id")));
                    message.put("msg_subject", conversation.get("conv_subject"));
                    message.put("post_content", conversation.get("post_content"));
                    messages.add(message);
                }
            }
            map.put("list", messages.toArray());
        }
        return map;
    }

    private void feed(HttpExchange ex) throws java.io.IOException {
        String name = ex.getRequestURI().getPath().substring("/feeds/".length());
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        String modified = new java.text.SimpleDateFormat(RFC822, java.util.Locale.US).format(started);
        if (modified.equals(since)) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Last-Modified", modified);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (name.equals("atom.xml")) {
            xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Blog</title>");
            for (int i = 1; i <= 3; i++) {
                xml.append("<entry><title>Atom entry ").append(i).append("</title><link href=\"").append(baseUrl).append("/atom/").append(i)
                        .append("\"/><id>atom-").append(i).append("</id><updated>2026-12-0").append(i).append("T10:00:00Z</updated><summary>Atom summary ").append(i).append("</summary></entry>");
            }
            xml.append("</feed>");
        } else if (name.equals("rdf.xml")) {
            xml.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>RDF Blog</title></channel>");
            for (int i = 1; i <= 3; i++) {
                xml.append("<item rdf:about=\"rdf-").append(i).append("\"><title>RDF item ").append(i).append("</title><link>").append(baseUrl).append("/rdf/").append(i)
                        .append("</link><dc:date>2026-12-0").append(i).append("T09:00:00Z</dc:date><description>RDF text</description></item>");
            }
            xml.append("</rdf:RDF>");
        } else {
            boolean podcast = name.equals("podcast.xml");
            int count = podcast ? 3 : 60;
            xml.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>").append(podcast ? "Podcast" : "RSS Blog").append("</title>");
            for (int i = 1; i <= count; i++) {
                String title = (podcast ? "Episode " : "Article ") + i;
                xml.append("<item><title>").append(title).append("</title><link>").append(baseUrl).append("/").append(name).append("/").append(i)
                        .append("</link><guid>").append(name).append("-").append(i).append("</guid><pubDate>").append(new java.text.SimpleDateFormat(RFC822, java.util.Locale.US).format(new Date(started.getTime() - i * 3600000L - (podcast ? 1800000L : 0))))
                        .append("</pubDate><description>").append(title).append(" text</description>");
                if (i % 5 == 0) {
                    xml.append("<media:thumbnail url=\"").append(baseUrl).append("/media/thumb").append(i).append(".png\"/>");
                }
                if (podcast) {
                    xml.append("<enclosure url=\"").append(baseUrl).append("/media/episode").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"4096\"/><itunes:duration>60</itunes:duration>");
                }
                xml.append("</item>");
            }
            xml.append("</channel></rss>");
        }
        send(ex, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
