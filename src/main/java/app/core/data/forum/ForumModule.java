/*
 * Holds one module's session state: address, signed-in account and profile, board config and forum
 * tree. The permission checks all read config through isConfigOn, so they report false until the
 * config has been loaded. canShowPeople also allows signed-in users.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A forum module's session: the board's config, its forums and the signed-in account.
 */
public class ForumModule {

    public static class Account {
        public String id;
        public String name;
        public String avatarUrl;
    }

    public long moduleId;
    public String name;
    public String url;
    public Account account;
    public Map<String, Object> profile;
    /**
     * Null until the board config is loaded, which makes every isConfigOn check false.
     */
    public Map<String, Object> config;
    /**
     * Stays null until the forum tree is loaded; ForumManager uses the null to decide when to
     * fetch it.
     */
    public List<Forum> categories;
    public List<Forum> forums = new ArrayList<>();

    public boolean isSignedIn() {
        return account != null;
    }

    public final boolean isConfigOn(String key) {
        Object value = config == null ? null : config.get(key);
        // A missing key or a value whose text is "0" or "false" is off; any other value, such as
        // 1, "1" or Boolean true, is on.
        return value != null && !"0".equals(value.toString()) && !"false".equals(value.toString());
    }

    public boolean isGuestSearchEnabled() {
        return isConfigOn("guest_search");
    }

    public boolean canGuestSearch() {
        return isGuestSearchEnabled();
    }

    public boolean isUnreadSupported() {
        return isConfigOn("can_unread");
    }

    public boolean canShowPeople() {
        // Members online are shown either when guests may see them or when an account is signed
        // in.
        return isConfigOn("guest_whosonline") || isSignedIn();
    }

    public boolean canShowStatistics() {
        return isConfigOn("stats");
    }

    public boolean canSignUp() {
        return isConfigOn("sign_in");
    }

    public boolean canMessage() {
        return isConfigOn("can_pm");
    }

    public boolean canShowConversations() {
        return isConfigOn("conversation");
    }
}
