/*
 * Turns one conversation list entry into a dialog: the nested "conversation" supplies peer, read
 * markers, unread count and optional chat settings, while "last_message" sits beside it at the top
 * level and becomes a Message.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

public class Dialog extends ApiObject {

    public long inRead;
    public long outRead;
    public int unreadCount;

    public ChatSettings chatSettings;

    public Peer peer = new Peer();
    public Message lastMessage;

    public Dialog(JSONObject json) {
        super(json);
        parse(json);
    }

    /**
     * Without "conversation", id keeps the top-level "id" set by ApiObject and the other fields
     * keep their defaults.
     */
    private void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        JSONObject conversation = json.optJSONObject("conversation");
        if (conversation == null) {
            return;
        }

        JSONObject peerJson = conversation.optJSONObject("peer");
        if (peerJson != null)
        {
            peer.id = peerJson.optLong("id");
            peer.type = peerJson.optString("type");
            peer.localId = peerJson.optLong("local_id");
        }
        // The dialog id is overwritten with the peer id; without "peer" that id is still 0, so id
        // becomes 0.
        id =  peer.id;

        inRead = conversation.optLong("in_read");
        outRead = conversation.optLong("out_read");
        unreadCount = conversation.optInt("unread_count");

        boolean important = conversation.optBoolean("important");
        boolean unanswered = conversation.optBoolean("unanswered");

        JSONObject chatSettingsJson = conversation.optJSONObject("chat_settings");
        if (chatSettingsJson != null) {
            // chatSettings stays null for conversations without chat settings, so readers must
            // check it.
            chatSettings = new ChatSettings();
            int membersCount = chatSettingsJson.optInt("members_count");
            chatSettings.title = chatSettingsJson.optString("title");
            JSONObject photo = chatSettingsJson.optJSONObject("photo");
            if (photo != null) {
                chatSettings.photo100 = photo.optString("photo_100");
                chatSettings.photo200 = photo.optString("photo_200");
            }
        }

        // Read from json rather than conversation because the message is its sibling; it is never
        // reached when conversation is missing, since parse returns early.
        JSONObject lastMessageJson = json.optJSONObject("last_message");
        if (lastMessageJson != null) {
            lastMessage = new Message(lastMessageJson);
        }
    }

    public static class Peer {
        public long id;
        public String type;
        public long localId;
    }

    public static class ChatSettings {
        public String title;
        public String photo100;
        public String photo200;
    }
}
