package app.core.data.forum;

import java.util.Date;
import java.util.Map;

public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    /**
     * Participant details by user id: "username" (bytes) and "icon_url".
     */
    public Map<String, Object> participants;
}
