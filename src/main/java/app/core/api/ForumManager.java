/*
 * Keeps one ForumModule session and one ForumApi client per module id, both made lazily on first
 * use. Every call to getForum also makes that module the current one, which login and isLoggedIn
 * act on, so a module must be opened before signing in. List calls convert a page number and size
 * into the inclusive start and end indexes the server expects. They pass the answer through
 * topics, which throws when the server reports failure. Subscribed topics and forums are cached
 * per module until cleared, while other lists are fetched fresh on every call.
 */
package app.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.net.ServiceClient.ServiceResult;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

/**
 * The forum client of the app: one session per Forum module, over the board's XML-RPC API.
 */
public class ForumManager {

    private final ApplicationContext appContext;
    /**
     * Module sessions by module id; entries are never removed, so config, forums and account
     * persist for the manager's lifetime.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    private final Map<Long, ForumApi> apis = new HashMap<>();
    /**
     * Per module, a map from page number to that page's subscribed topics; pageSize is not part of
     * the key.
     */
    private final Map<Long, Map<Integer, List<ForumTopic>>> subscribedTopics = new HashMap<>();
    private final Map<Long, List<Forum>> subscribedForums = new HashMap<>();
    /**
     * The module last opened; the calls without a module id act on it.
     */
    private ForumModule current;
    /**
     * Set only by initialize; nothing here resets it to false.
     */
    private boolean initialized;
    public String signatureSubject;
    public String signatureBody;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so two threads opening the same module get one shared session; the article
     * store module supplies the name and a URL resolved from its JSON data.
     */
    public synchronized ForumModule getForum(long moduleId) {
        ForumModule forum = modules.get(moduleId);
        if (forum == null) {
            Module module = appContext.articleStore.getModule(moduleId);
            forum = new ForumModule();
            forum.moduleId = moduleId;
            forum.name = module.getName();
            forum.url = appContext.resolveUrl(module.getJsonData());
            modules.put(moduleId, forum);
        }
        // Runs on every call, cached or not, so any lookup by id also switches the module that
        // login acts on.
        current = forum;
        return forum;
    }

    public ForumModule getModule(long moduleId) {
        return getForum(moduleId);
    }

    public ForumModule getForumModule(long moduleId) {
        return getForum(moduleId);
    }

    /**
     * Loads the forum tree on first use, judged by categories still being null, then searches it
     * linearly; an unknown id gives null.
     */
    public Forum getForum(Long moduleId, String forumId) throws Exception {
        ForumModule forum = getForum(moduleId);
        if (forum.categories == null) {
            loadCategories(moduleId);
        }
        for (Forum f : forum.forums) {
            if (f.forumId.equals(forumId)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The forums whose parent is the given one; a null or "-1" parent lists the root.
     */
    public List<Forum> getChildForums(long moduleId, String parentId) throws Exception {
        ForumModule forum = getForum(moduleId);
        if (forum.categories == null) {
            loadCategories(moduleId);
        }
        // Root forums carry "-1" as their parent, so a null parent id is mapped to it; forums with
        // a null parentId never match.
        String parent = parentId == null ? "-1" : parentId;
        List<Forum> children = new ArrayList<>();
        for (Forum f : forum.forums) {
            if (parent.equals(f.parentId)) {
                children.add(f);
            }
        }
        return children;
    }

    public ForumApi api(long moduleId) {
        ForumApi api = apis.get(moduleId);
        if (api == null) {
            // The client is built from the module's URL once and reused, so a URL change after
            // creation is not picked up.
            api = new ForumApi(getForum(moduleId).url);
            apis.put(moduleId, api);
        }
        return api;
    }

    public void loadConfig(long moduleId) throws Exception {
        // The board config is stored on the session, where ForumModule's permission checks read
        // it.
        getForum(moduleId).config = api(moduleId).callMap("get_config");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Keeps the forum's subject and body text and marks the manager initialized; nothing posted
     * carries them.
     */
    public void initialize(String subject, String body) {
        signatureSubject = subject;
        signatureBody = body;
        initialized = true;
    }

    @SuppressWarnings("unchecked")
    public void loadCategories(long moduleId) throws Exception {
        ForumModule forum = getForum(moduleId);
        List<Forum> forums = new ArrayList<>();
        List<Forum> categories = new ArrayList<>();
        for (Object row : (Object[]) api(moduleId).call("get_forum")) {
            Forum f = toForum((Map<String, Object>) row);
            forums.add(f);
            if (f.isCategory) {
                categories.add(f);
            }
        }
        forum.forums = forums;
        forum.categories = categories;
    }

    private static Forum toForum(Map<String, Object> map) {
        Forum f = new Forum();
        f.forumId = ForumApi.text(map.get("forum_id"));
        f.parentId = ForumApi.text(map.get("parent_id"));
        f.name = ForumApi.text(map.get("forum_name"));
        f.description = ForumApi.text(map.get("description"));
        f.iconUrl = ForumApi.text(map.get("icon_url"));
        f.isCategory = ForumApi.flag(map.get("sub_only"));
        f.hasNew = ForumApi.flag(map.get("new_post"));
        return f;
    }

    /**
     * Pages count from zero: page 2 at size 20 starts at index 40.
     */
    private static int start(int page, int pageSize) {
        return page * pageSize;
    }

    /**
     * The end index is inclusive: page 2 at size 20 ends at 59, so the server returns 20 rows.
     */
    private static int last(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }

    private List<ForumTopic> topics(Map<String, Object> answer) {
        // Only an explicit false result counts as failure; an answer without a "result" key is
        // treated as a topic list.
        if (answer.containsKey("result") && !ForumApi.flag(answer.get("result"))) {
            throw new IllegalStateException(ForumApi.text(answer.get("result_text")));
        }
        return ForumApi.toTopics((Object[]) answer.get("topics"));
    }

    /**
     * A forum's topics: mode "TOP" the stickies, "ANN" the announcements, "" the others.
     */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // The mode string goes to the server unchanged as the last parameter.
        return topics(api(moduleId).callMap("get_topic", forumId, start(page, pageSize), last(page, pageSize), mode));
    }

    /**
     * Subscribed topics are kept by page until the cache is cleared.
     */
    public synchronized List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        // Page 0 at size 20 and page 0 at size 10 share one cache entry, so the first size fetched
        // for a page is the one kept.
        Map<Integer, List<ForumTopic>> pages = subscribedTopics.computeIfAbsent(moduleId, k -> new HashMap<>());
        List<ForumTopic> topics = pages.get(page);
        if (topics == null) {
            topics = topics(api(moduleId).callMap("get_subscribed_topic", start(page, pageSize), last(page, pageSize)));
            pages.put(page, topics);
        }
        // Callers get a copy, so changing the returned list leaves the cached page unchanged.
        return new ArrayList<>(topics);
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    @SuppressWarnings("unchecked")
    public void refreshSubscribedForums(long moduleId) throws Exception {
        List<Forum> forums = new ArrayList<>();
        // The forum rows sit under the "forums" key of the answer struct, not at its top level.
        Object[] rows = (Object[]) api(moduleId).callMap("get_subscribed_forum").get("forums");
        for (Object row : rows) {
            forums.add(toForum((Map<String, Object>) row));
        }
        // Replaces the whole cached list for the module; getSubscribedForums returns null until
        // this has run or after clearCache.
        subscribedForums.put(moduleId, forums);
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // Parameters in order: encoded user name, start, end, an empty string and the user id,
        // with null sent as "".
        return topics(api(moduleId).callMap("get_participated_topic", ForumApi.encode(userName), start(page, pageSize), last(page, pageSize), "", userId == null ? "" : userId));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).callMap("get_unread_topic", start(page, pageSize), last(page, pageSize)));
    }

    public List<ForumTopic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(api(moduleId).callMap("get_latest_topic", start(page, pageSize), last(page, pageSize)));
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(api(moduleId).callMap("search_topic", ForumApi.encode(query), start(page, pageSize), last(page, pageSize)));
    }

    private ForumApi.TopicListResult userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        Map<String, Object> answer = api(moduleId).callMap(method, ForumApi.encode(userName), userId == null ? "" : userId);
        ForumApi.TopicListResult result = new ForumApi.TopicListResult();
        // Unlike topics, a failed answer does not throw; the flag and message are returned next to
        // whatever topics came back.
        result.success = ForumApi.flag(answer.get("result"));
        result.message = ForumApi.text(answer.get("result_text"));
        result.data = ForumApi.toTopics((Object[]) answer.get("topics"));
        return result;
    }

    public ForumApi.TopicListResult getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public ForumApi.TopicListResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumApi.toAction(api(moduleId).callMap("subscribe_topic", topicId));
    }

    public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumApi.toAction(api(moduleId).callMap("unsubscribe_topic", topicId));
    }

    public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return ForumApi.toAction(api(moduleId).callMap("new_topic", forumId, ForumApi.encode(subject), ForumApi.encode(body)));
    }

    public ForumApi.ActionResult newConversation(long moduleId, String recipient, String subject, String body) throws Exception {
        // The recipient is wrapped in a one-element array because the method takes a list of
        // recipients.
        return ForumApi.toAction(api(moduleId).callMap("new_conversation", new Object[]{ForumApi.encode(recipient)}, ForumApi.encode(subject), ForumApi.encode(body)));
    }

    public ForumApi.ActionResult register(long moduleId, String userName, String password, String email) throws Exception {
        return ForumApi.toAction(api(moduleId).callMap("register", ForumApi.encode(userName), ForumApi.encode(password), ForumApi.encode(email)));
    }

    /**
     * Signs in to the current module; on success its account is set.
     */
    public ForumApi.ActionResult login(String username, String password) throws Exception {
        // Missing credentials return a result with success false and a null message, without
        // calling the server.
        if (username == null || password == null) {
            ForumApi.ActionResult none = new ForumApi.ActionResult();
            return none;
        }
        // Uses the current module, so getForum must have been called for the intended module
        // first.
        Map<String, Object> answer = api(current.moduleId).callMap("login", ForumApi.encode(username), ForumApi.encode(password));
        ForumApi.ActionResult result = ForumApi.toAction(answer);
        if (result.success) {
            ForumModule.Account account = new ForumModule.Account();
            account.id = ForumApi.text(answer.get("user_id"));
            account.name = ForumApi.text(answer.get("username"));
            account.avatarUrl = ForumApi.text(answer.get("icon_url"));
            // The account is stored only on success; a failed login leaves any earlier account on
            // the session untouched.
            current.account = account;
        }
        return result;
    }

    public boolean isLoggedIn() {
        return current != null && current.account != null;
    }

    public void loadAccount(long moduleId) throws Exception {
        ForumModule forum = getForum(moduleId);
        if (forum.account != null) {
            // The profile is fetched only for a signed-in session and is addressed by the stored
            // account name and id.
            forum.profile = api(moduleId).callMap("get_user_info", ForumApi.encode(forum.account.name), forum.account.id);
        }
    }

    /**
     * Reads the board's config again, as the permissions follow the sign-in state.
     */
    public void refreshSession(long moduleId) throws Exception {
        loadConfig(moduleId);
    }

    public boolean signOut(long moduleId) {
        try {
            // The local sign-in state is cleared before the server call, so it is gone even when
            // logout fails or throws, in which case false is returned.
            getForum(moduleId).account = null;
            getForum(moduleId).profile = null;
            return ForumApi.flag(api(moduleId).callMap("logout_user").get("result"));
        } catch (Exception ex) {
            return false;
        }
    }

    public synchronized void clearCache() {
        // Only the subscription caches are dropped; sessions, clients and loaded forum trees
        // remain.
        subscribedTopics.clear();
        subscribedForums.clear();
    }

    @SuppressWarnings("unchecked")
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // A failed answer is returned with its message and null data rather than thrown.
        Map<String, Object> answer = api(moduleId).callMap("get_conversations", start(page, pageSize), last(page, pageSize));
        ServiceResult<ConversationPage> result = new ServiceResult<>();
        result.success = ForumApi.flag(answer.get("result"));
        result.message = ForumApi.text(answer.get("result_text"));
        if (result.success) {
            result.data = new ConversationPage();
            result.data.total = ForumApi.number(answer.get("conversation_count"));
            result.data.conversations = new ArrayList<>();
            // Each row of "list" becomes a Conversation; the total is the server's overall count,
            // not this page's size.
            for (Object row : (Object[]) answer.get("list")) {
                Map<String, Object> map = (Map<String, Object>) row;
                Conversation conversation = new Conversation();
                conversation.id = ForumApi.text(map.get("conv_id"));
                conversation.title = ForumApi.text(map.get("conv_subject"));
                conversation.author = ForumApi.text(map.get("msg_author_id"));
                conversation.date = (java.util.Date) map.get("last_conv_time");
                conversation.participants = (Map<String, Object>) map.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /**
     * Rows of text for the plain screens: a conversation's or the inbox's messages, the members
     * online, the board's counts and a user's profile.
     */
    @SuppressWarnings("unchecked")
    public List<String> getLines(long moduleId, String method, Object... params) throws Exception {
        // Shares the failure rule of topics: an explicit false result throws with the server's
        // message.
        Map<String, Object> answer = api(moduleId).callMap(method, params);
        if (answer.containsKey("result") && !ForumApi.flag(answer.get("result"))) {
            throw new IllegalStateException(ForumApi.text(answer.get("result_text")));
        }
        List<String> lines = new ArrayList<>();
        Object[] rows = (Object[]) answer.get("list");
        // Without a "list" key the whole answer is one row, as for a profile or the board counts.
        for (Object row : rows == null ? new Object[]{answer} : rows) {
            StringBuilder line = new StringBuilder();
            // The TreeMap sorts keys alphabetically; array values and keys starting with "result"
            // are skipped. For example {"post_count": 3, "name": bytes "Ann"} becomes "name:
            // Ann\npost_count: 3".
            for (Map.Entry<String, Object> entry : new java.util.TreeMap<>((Map<String, Object>) row).entrySet()) {
                if (!(entry.getValue() instanceof Object[]) && !entry.getKey().startsWith("result")) {
                    line.append(line.length() > 0 ? "\n" : "").append(entry.getKey()).append(": ").append(ForumApi.text(entry.getValue()));
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
