/*
 * Calls app.forumManager directly, with no screens, against the server in server, always on module
 * id 5. The tests cover module lookup, config flags, the forum tree, topic paging and modes,
 * sign-in and sign-out, the subscription cache, and paged conversations. titles and names reduce
 * result lists to strings for whole-list comparison.
 */
package com.appyet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.api.ForumApi;
import app.core.api.ForumManager;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.net.ServiceClient.ServiceResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForumClientTest extends AppTestBase {

    private static List<String> titles(List<ForumTopic> topics) {
        List<String> titles = new ArrayList<>();
        for (ForumTopic topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    private static List<String> names(List<Forum> forums) {
        List<String> names = new ArrayList<>();
        for (Forum forum : forums) {
            names.add(forum.name);
        }
        return names;
    }

    @Test
    public void oneModuleUnderEveryNameWithItsConfigAndForumTree() throws Exception {
        ForumManager forums = app.forumManager;
        ForumModule forum = forums.getForum(5);
        // All three getters return the same ForumModule instance for id 5.
        assertSame(forum, forums.getModule(5));
        assertSame(forum, forums.getForumModule(5));
        assertEquals(server.baseUrl + "/forum/mobiquo.php", forum.url);
        forums.loadConfig(5);
        assertTrue(forum.isGuestSearchEnabled() && forum.canSignUp() && forum.isUnreadSupported());
        // Messaging and conversations are off here; after a login and refreshSession, canMessage
        // becomes true, as the sign-in test shows.
        assertFalse(forum.canMessage() || forum.canShowConversations());
        // A null parent gives the top-level forums; "1" gives its sub-forums. Only "General"
        // appears in categories, and an unknown forum id gives null.
        assertEquals(List.of("General", "Off topic"), names(forums.getChildForums(5, null)));
        assertEquals(List.of("News", "Help"), names(forums.getChildForums(5, "1")));
        assertEquals(List.of("General"), names(forum.categories));
        assertEquals("1", forums.getForum(5L, "2").parentId);
        assertNull(forums.getForum(5L, "99"));
    }

    @Test
    public void topicModesArePagedByTwenty() throws Exception {
        ForumManager forums = app.forumManager;
        // Pages are zero-based: page 0 holds 20 topics and page 1 starts at "News topic 21" with
        // 5, so 25 ordinary topics in all. An empty mode gives ordinary topics, while "TOP" and
        // "ANN" each select a single topic.
        assertEquals(20, forums.getTopics(5, "2", 0, 20, "").size());
        assertEquals("News topic 21", forums.getTopics(5, "2", 1, 20, "").get(0).title);
        assertEquals(5, forums.getTopics(5, "2", 1, 20, "").size());
        assertEquals(List.of("Read this first"), titles(forums.getTopics(5, "2", 0, 20, "TOP")));
        assertEquals(List.of("Board rules"), titles(forums.getTopics(5, "2", 0, 20, "ANN")));
        assertEquals(9, forums.getTimelineTopics(5, 1, 20).size());
        assertEquals(List.of("How do I sign in?"), titles(forums.searchTopics(5, 0, 20, "sign in")));
        // Participated topics take a user name and a user id, which are the same value here.
        assertEquals(List.of("Read this first", "Board rules", "Weekend plans"), titles(forums.getParticipatedTopics(5, 0, 20, "alice", "alice")));
        ForumApi.TopicListResult started = forums.getTopicsStartedBy(5, "alice", "alice");
        assertTrue(started.success);
        // data is untyped on TopicListResult, hence the List<?> cast.
        assertEquals(3, ((List<?>) started.data).size());
    }

    @Test
    public void signInChecksThePasswordAndSignOutEndsTheSession() throws Exception {
        ForumManager forums = app.forumManager;
        ForumModule forum = forums.getForum(5);
        ForumApi.ActionResult wrong = forums.login("alice", "nope");
        // A wrong password returns the server's message and leaves isLoggedIn false.
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(forums.isLoggedIn());
        assertTrue(forums.login("alice", "secret").success);
        assertEquals("alice", forum.account.name);
        forums.refreshSession(5);
        assertTrue(forum.canMessage());
        // signOut reports true and clears the module's account, after which conversations fail
        // again.
        assertTrue(forums.signOut(5));
        assertNull(forum.account);
        assertFalse(forums.getConversations(5, 0, 20).success);
    }

    @Test
    public void subscriptionsChangeTheServerAndAreCachedUntilCleared() throws Exception {
        ForumManager forums = app.forumManager;
        forums.getForum(5);
        // A guest subscription is refused with "Please sign in".
        ForumApi.ActionResult guest = forums.subscribeTopic(5, "3");
        assertEquals("Please sign in", guest.message);
        forums.login("bob", "secret");
        assertTrue(forums.getSubscribedTopics(5, 0, 20).isEmpty());
        assertTrue(forums.subscribeTopic(5, "3").success);
        // The subscribed list stays the cached empty result even after subscribing; only
        // clearSubscribedTopics(5) makes the next call fetch, and the fetched topics come back
        // with isSubscribed set.
        assertTrue(forums.getSubscribedTopics(5, 0, 20).isEmpty());
        forums.clearSubscribedTopics(5);
        List<ForumTopic> subscribed = forums.getSubscribedTopics(5, 0, 20);
        assertEquals(List.of("News topic 3"), titles(subscribed));
        assertTrue(subscribed.get(0).isSubscribed);
        assertTrue(forums.unsubscribeTopic(5, "3").success);
        // clearCache also drops the cached list, so the call after unsubscribing fetches the
        // now-empty list again.
        forums.clearCache();
        assertTrue(forums.getSubscribedTopics(5, 0, 20).isEmpty());
    }

    @Test
    public void conversationsArePagedWithBase64Names() throws Exception {
        ForumManager forums = app.forumManager;
        forums.getForum(5);
        ServiceResult<ConversationPage> guest = forums.getConversations(5, 0, 20);
        assertFalse(guest.success);
        assertEquals("Please sign in", guest.message);
        forums.login("alice", "secret");
        for (int i = 0; i < 20; i++) {
            // Twenty conversations are created; sending to an unknown user returns the server's
            // message instead.
            assertTrue(forums.newConversation(5, "bob", "Subject " + i, "Body").success);
        }
        assertEquals("No such user: carol", forums.newConversation(5, "carol", "Hi", "Body").message);
        ServiceResult<ConversationPage> first = forums.getConversations(5, 0, 20);
        // Newest come first, so "Subject 19" leads page 0. Page 1 holds 3, three more than the
        // twenty created here.
        assertEquals(20, first.data.conversations.size());
        assertEquals("Subject 19", first.data.conversations.get(0).title);
        assertEquals(3, forums.getConversations(5, 1, 20).data.conversations.size());
        // Each participant maps to a HashMap whose "username" value arrives as bytes; decoding
        // them gives back the name.
        Object name = ((HashMap<?, ?>) first.data.conversations.get(0).participants.get("alice")).get("username");
        assertEquals("alice", new String((byte[]) name));
    }
}
