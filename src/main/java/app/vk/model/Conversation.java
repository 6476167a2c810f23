/*
 * Parses a conversation entry whose data sits under a nested conversation object, reading the
 * peer, read markers, unread count, flags and optional chat settings. The last message is read
 * from the outer object as a separate Message.
 */
package app.vk.model;

import org.json.JSONObject;

public class Conversation extends ApiObject {
    public Peer peer = new Peer();
    public long outRead, inRead;
    public int unreadCount;
    public boolean important;
    public boolean unanswered;
    public Message lastMessage;
    public ChatSettings chatSettings;

    public Conversation(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject v) {
        if (v == null) {
            return;
        }
        // With no nested conversation object, every field except the id read by ApiObject keeps
        // its default.
        JSONObject c = v.optJSONObject("conversation");
        if (c == null) {
            return;
        }
        JSONObject peer2 = c.optJSONObject("peer");
        if (peer2 != null) {
            peer.id = peer2.optLong("id");
            peer.type = peer2.optString("type");
            peer.localId = peer2.optLong("local_id");
        }
        // Replaces the top-level id read by ApiObject with the peer id. If peer is absent, this
        // sets it to 0.
        id = peer.id;
        inRead = c.optLong("in_read");
        outRead = c.optLong("out_read");
        unreadCount = c.optInt("unread_count");
        important = c.optBoolean("important");
        unanswered = c.optBoolean("unanswered");
        // Null for conversations without chat settings; photo100 and photo200 are set only when a
        // photo object is present.
        JSONObject chat_settings = c.optJSONObject("chat_settings");
        if (chat_settings != null) {
            chatSettings = new ChatSettings();
            chatSettings.membersCount = chat_settings.optInt("members_count");
            chatSettings.title = chat_settings.optString("title");
            JSONObject photo = chat_settings.optJSONObject("photo");
            if (photo != null) {
                chatSettings.photo100 = photo.optString("photo_100");
                chatSettings.photo200 = photo.optString("photo_200");
            }
        }
        // Read from the outer object, not from the nested conversation.
        JSONObject lastMessage2 = v.optJSONObject("last_message");
        if (lastMessage2 != null) {
            lastMessage = new Message(lastMessage2);
        }
    }

    public static class Peer {
        public long id;
        public long localId;
        public String type;
    }

    public static class ChatSettings {
        public int membersCount;
        public String title;
        public String photo200;
        public String photo100;
    }
}
