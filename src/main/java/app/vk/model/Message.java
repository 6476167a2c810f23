/*
 * Parses a conversation message from JSON, including its attachments, its forwarded messages and
 * an optional service action. Forwarded messages are nested recursively as further Message
 * objects. getActionText turns the action into a localized line of text. It looks up the affected
 * member in the user cache and picks gender-specific and self-specific strings through the session
 * context.
 */
package app.vk.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.CacheManager;
import app.core.Session;
import app.core.StringIds;

public class Message extends ApiObject {
    public long date;
    public long peerId;
    public long fromId;
    public String text;
    public List<Attachment> attachments;
    public List<Message> fwdMessages;
    public Action action;
    public boolean deleted;
    public boolean outgoing;
    boolean important;

    public Message(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        // Returns early on null, leaving every message field at its default.
        if (json == null) return;
        date = json.optLong("date");
        peerId = json.optLong("peer_id");
        fromId = json.optLong("from_id");
        text = json.optString("text");
        attachments = parseAttachments(json);
        important = json.optBoolean("important");
        JSONArray fwdMessages = json.optJSONArray("fwd_messages");
        if (fwdMessages != null) {
            // Each forwarded object goes through this same constructor, so forwards of forwards
            // nest as deep as the JSON does; non-object entries are dropped.
            this.fwdMessages = new ArrayList<Message>(fwdMessages.length());
            for (int i = 0; i < fwdMessages.length(); i++) {
                JSONObject fwdMessage = fwdMessages.optJSONObject(i);
                if (fwdMessage != null) this.fwdMessages.add(new Message(fwdMessage));
            }
        }
        deleted = getBoolean(json, "deleted");
        outgoing = getBoolean(json, "out");
        JSONObject action = json.optJSONObject("action");
        if (action != null) {
            // An Action is created only when an "action" object exists; its photo urls stay null
            // unless it has a nested photo.
            this.action = new Action();
            this.action.type = action.optString("type");
            this.action.memberId = action.optLong("member_id");
            this.action.text = action.optString("text");
            this.action.email = action.optString("email");
            JSONObject photo = action.optJSONObject("photo");
            if (photo != null) {
                this.action.photo100 = photo.optString("photo_100");
                this.action.photo200 = photo.optString("photo_200");
            }
        }
    }

    /**
     * Returns null for ordinary messages and for action types not handled below. The member is
     * fetched from the cache only when memberId is positive, so a zero or negative id leaves user
     * null. In that case the invite and kick branches use the male wording with the unknown-user
     * string. When the member equals the sender, the self wording is chosen: a chat_kick_user with
     * member_id equal to from_id reads as the user leaving.
     */
    public String getActionText() {
        if (action == null) return null;
        Context context = Session.getContext();
        User user = null;
        if (action.memberId > 0) user = CacheManager.getUserCache2().getUser(action.memberId);
        // action.type comes from optString, so it holds a string even when the key is missing,
        // which a String switch requires.
        switch (action.type) {
            case "chat_photo_update":
                return context.getString(StringIds.CHAT_PHOTO_UPDATED);
            case "chat_photo_remove":
                return context.getString(StringIds.CHAT_PHOTO_REMOVED);
            case "chat_create":
                return context.getString(StringIds.CHAT_CREATED, action.text);
            case "chat_title_update":
                return context.getString(StringIds.CHAT_TITLE_CHANGED, action.text);
            case "chat_invite_user":
            case "chat_invite_user_by_link":
                if (user != null) {
                    if (user.id == fromId) {
                        if (user.sex == User.Sex.Female)
                            return context.getString(StringIds.USER_JOINED_SELF_FEMALE);
                        else return context.getString(StringIds.USER_JOINED_SELF_MALE);
                    }
                    if (user.sex == User.Sex.Female)
                        return context.getString(StringIds.USER_INVITED_FEMALE, user.getFullName());
                    else
                        return context.getString(StringIds.USER_INVITED_MALE, user.getFullName());
                } else
                    return context.getString(StringIds.USER_INVITED_MALE, context.getString(StringIds.UNKNOWN_USER));
            case "chat_kick_user":
                if (user != null) {
                    if (user.id == fromId) {
                        if (user.sex == User.Sex.Female)
                            return context.getString(StringIds.USER_LEFT_SELF_FEMALE);
                        else return context.getString(StringIds.USER_LEFT_SELF_MALE);
                    }
                    if (user.sex == User.Sex.Female)
                        return context.getString(StringIds.USER_KICKED_FEMALE, user.getFullName());
                    else
                        return context.getString(StringIds.USER_KICKED_MALE, user.getFullName());
                } else
                    return context.getString(StringIds.USER_KICKED_MALE, context.getString(StringIds.UNKNOWN_USER));
        }
        return null;
    }

    /**
     * Fields copied from the message's "action" object; memberId is 0 when absent.
     */
    public static class Action {
        public String type;
        public long memberId;
        public String text;
        public String email;
        public String photo100;
        public String photo200;
    }
}
