package com.qualadex.vkontakte.api.model;

import android.content.Context;

import com.qualadex.vkontakte.api.AppStrings;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message extends ApiObject {
    public List<Attachment> attachments;
    public long peerId;
    public boolean deleted;
    public long date;
    public boolean out;
    public MessageAction action;
    public List<Message> forwarded;
    public long fromId;
    public String text;

    public Message(JSONObject json) {
        super(json);
        parse(json);
    }

    private void parse(JSONObject json) {
        // A null JSON leaves every field at its default, with attachments and forwarded left null.
        if (json == null)
            return;

        date = json.optLong("date");
        peerId = json.optLong("peer_id");
        fromId = json.optLong("from_id");
        text = json.optString("text");

        attachments = parseAttachments(json);

        boolean important = json.optBoolean("important");

        JSONArray forwardedArray = json.optJSONArray("fwd_messages");
        if (forwardedArray != null) {
            // Recursion follows the nesting of fwd_messages, so each forwarded message is parsed
            // fully before the next entry; non-object entries are dropped.
            forwarded = new ArrayList<Message>(forwardedArray.length());
            for (int i = 0; i < forwardedArray.length(); ++i) {
                JSONObject fwd = forwardedArray.optJSONObject(i);
                if (fwd != null) {
                    Message fwMessage = new Message(fwd);
                    forwarded.add(fwMessage);
                }
            }
        }

        this.deleted = getFlag(json, "deleted");
        this.out = getFlag(json, "out");

        JSONObject actionEntity = json.optJSONObject("action");
        if (actionEntity != null) {
            // An action is created only when an action object is present; its photo URLs are set
            // only when a nested photo object exists.
            action = new MessageAction();
            action.type = actionEntity.optString("type");
            action.memberId = actionEntity.optLong("member_id");
            action.text = actionEntity.optString("text");
            action.email = actionEntity.optString("email");

            JSONObject photoEntity = actionEntity.optJSONObject("photo");
            if (photoEntity != null) {
                action.photo100 = photoEntity.optString("photo_100");
                action.photo200 = photoEntity.optString("photo_200");
            }
        }
    }

    public String getActionText() {
        if (action == null)
            return null;

        Context context = Session.getContext();
        User user = null;
        // Only positive member ids are looked up; otherwise user stays null and the generic
        // wording below is used.
        if (action.memberId > 0) {
            user = CacheManager.getUserCache().getUser(action.memberId);
        }

        switch (action.type) {
            case "chat_kick_user":
                if (user != null) {
                    // A member equal to the sender removed themselves, so the left wording is used
                    // instead of kicked.
                    if (user.id == fromId) {
                        // Any sex other than Female, including an unset one, takes the masculine
                        // form.
                        if (user.sex == User.Sex.Female)
                            return context.getString(AppStrings.chat_user_left_f);
                        else
                            return context.getString(AppStrings.chat_user_left_m);
                    } else {
                        if (user.sex == User.Sex.Female)
                            return context.getString(AppStrings.chat_user_kicked_f, user.getFullName());
                        else
                            return context.getString(AppStrings.chat_user_kicked_m, user.getFullName());
                    }
                } else
                    return context.getString(AppStrings.chat_user_kicked_m, context.getString(AppStrings.user));
            case "chat_invite_user":
            case "chat_invite_user_by_link":
                if (user != null) {
                    // A member equal to the sender rejoined on their own, giving the returned
                    // wording; invitations by link share this branch.
                    if (user.id == fromId) {
                        if (user.sex == User.Sex.Female)
                            return context.getString(AppStrings.chat_user_returned_f);
                        else
                            return context.getString(AppStrings.chat_user_returned_m);
                    } else {
                        if (user.sex == User.Sex.Female)
                            return context.getString(AppStrings.chat_user_invited_f, user.getFullName());
                        else
                            return context.getString(AppStrings.chat_user_invited_m, user.getFullName());
                    }
                } else
                    return context.getString(AppStrings.chat_user_invited_m, context.getString(AppStrings.user));
            case "chat_create":
                // action.text carries the chat title for creation and renaming and is passed as
                // the format argument.
                return context.getString(AppStrings.chat_created, action.text);
            case "chat_title_update":
                return context.getString(AppStrings.chat_renamed, action.text);
            case "chat_photo_update":
                return context.getString(AppStrings.chat_photo_updated);
            case "chat_photo_remove":
                return context.getString(AppStrings.chat_photo_removed);
        }

        // Action types not listed above yield null.
        return null;
    }

    static public class MessageAction {
        public String type;
        public long memberId;
        public String text;
        public String email;

        public String photo100;
        public String photo200;
    }
}
