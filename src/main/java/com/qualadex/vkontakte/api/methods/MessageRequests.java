/*
 * Builds ApiRequest objects for message and chat operations, each filling an ApiParams with the
 * values one call needs. Several methods turn a peer id into a chat id by subtracting 2000000000,
 * and sendMessage uses the same boundary to choose between user_id and chat_id. List arguments are
 * joined into one string with Utils.joinLongs. Nothing is sent here; callers execute the returned
 * request.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.HttpMethod;
import com.qualadex.vkontakte.api.Utils;

import java.util.List;

import org.json.JSONObject;

public class MessageRequests {
    public static ApiRequest addChatUser(long peerId, long userId) {
        ApiParams params = new ApiParams();

        // Peer id to chat id: peerId 2000000007 gives chat_id 7, while a peerId below the boundary
        // would give a negative chat_id.
        params.put("chat_id", peerId - 2000000000L);
        params.put("user_id", userId);

        return new ApiRequest("messages.addChatUser", params);
    }

    public static ApiRequest createChat(List<Long> userIds, String title) {
        ApiParams params = new ApiParams();

        params.put("user_ids", Utils.joinLongs(userIds));
        params.put("title", title);

        return new ApiRequest("messages.createChat", params);
    }

    public static ApiRequest deleteMessages(List<Long> messageIds) {
        ApiParams params = new ApiParams();

        params.put("message_ids", Utils.joinLongs(messageIds));

        return new ApiRequest("messages.delete", params);
    }

    /**
     * The ids are sent under user_ids, not message_ids, to the execute.deleteDialogs script.
     */
    public static ApiRequest deleteDialogs(List<Long> messageIds) {
        ApiParams params = new ApiParams();

        params.put("user_ids", Utils.joinLongs(messageIds));

        return new ApiRequest("execute.deleteDialogs", params);
    }

    public static ApiRequest editChat(long peerId, String title) {
        ApiParams params = new ApiParams();

        params.put("chat_id", peerId - 2000000000L);
        params.put("title", title);

        return new ApiRequest("messages.editChat", params);
    }

    /**
     * With 150 ids, subList(50, 150) keeps the last 100 and drops the first 50; the trimmed list
     * is a view of the caller's list, not a copy.
     */
    public static ApiRequest getMessagesById(List<Long> messageIds) {
        // We can take a maximum of 100 messages at a time
        if(messageIds.size() > 100)
            messageIds = messageIds.subList(messageIds.size() - 100, messageIds.size());

        ApiParams params = new ApiParams();
        params.put("message_ids", Utils.joinLongs(messageIds));
        // preview_length 0 and extended 1 are fixed, and the fields list matches the one in
        // getHistory and getLongPollHistory.
        params.put("preview_length", 0);
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");

        return new ApiRequest("messages.getById", params);
    }

    public static ApiRequest getChat(long peerId) {
        ApiParams params = new ApiParams();

        params.put("chat_id", peerId - 2000000000L);
        params.put("fields", "photo_100,online,last_seen,sex");

        return new ApiRequest("messages.getChat", params);
    }

    public static ApiRequest getConversations(int offset, int count, boolean preview) {
        ApiParams params = new ApiParams();

        params.put("offset", offset);
        params.put("count", count);
        // When preview is false the invisible key is left out entirely rather than sent as 0.
        if (preview)
            params.put("invisible", 1);

        return new ApiRequest("execute.messages_getConversations", params);
    }

    public static ApiRequest getHistory(int offset, int count, long userId) {
        ApiParams params = new ApiParams();

        params.put("offset", offset);
        params.put("count", count);
        // userId is sent as peer_id unchanged, with no chat id conversion; offset and count page
        // through the history.
        params.put("peer_id", userId);
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");

        return new ApiRequest("messages.getHistory", params);
    }

    public static ApiRequest getHistoryAttachments(long peerId, String mediaType, String startFrom) {
        ApiParams params = new ApiParams();

        params.put("peer_id", peerId);
        params.put("media_type", mediaType);
        // startFrom is passed to put with no emptiness check, unlike the optional values in the
        // other builders.
        params.put("start_from", startFrom);

        return new ApiRequest("messages.getHistoryAttachments", params);
    }

    public static ApiRequest getLongPollHistory(long ts, long pts) {
        ApiParams params = new ApiParams();

        params.put("ts", ts);
        params.put("pts", pts);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        // Caps the response at 250 messages and 5000 events for the given ts and pts pair.
        params.put("msgs_limit", 250);
        params.put("events_limit", 5000);

        return new ApiRequest("messages.getLongPollHistory", params);
    }

    public static ApiRequest getRecentStickers() {
        return new ApiRequest("messages.getRecentStickers");
    }

    public static ApiRequest markAsRead(long userId, long startMessageId) {
        ApiParams params = new ApiParams();

        params.put("start_message_id", startMessageId);
        params.put("peer_id", userId);

        return new ApiRequest("messages.markAsRead", params);
    }

    public static ApiRequest removeChatUser(long peerId, long userId) {
        ApiParams params = new ApiParams();

        params.put("chat_id", peerId - 2000000000L);
        params.put("user_id", userId);

        return new ApiRequest("messages.removeChatUser", params);
    }

    public static ApiRequest sendMessage(long peerId, String message, String attachments, String forwardedMessages) {
        ApiParams params = new ApiParams();

        // Peers below 2000000000 go out as user_id; 2000000003 is sent as chat_id 3, and exactly
        // 2000000000 takes the chat branch and gives chat_id 0.
        if (peerId < 2000000000L)
            params.put("user_id", peerId);
        else
            params.put("chat_id", peerId - 2000000000L);
        // Message, attachments and forwarded messages are each added only when non-empty, so any
        // of them may be left out.
        if (!TextUtils.isEmpty(message))
            params.put("message", message);
        if (!TextUtils.isEmpty(attachments))
            params.put("attachment", attachments);
        if (!TextUtils.isEmpty(forwardedMessages))
            params.put("forward_messages", forwardedMessages);

        // The only builder in this class that passes HttpMethod.POST.
        return new ApiRequest("execute.messages_send", params, HttpMethod.POST);
    }

    public static ApiRequest sendSticker(long peerId, long stickerId) {
        ApiParams params = new ApiParams();

        // Unlike sendMessage, the peer id goes out unchanged as peer_id.
        params.put("peer_id", peerId);
        params.put("sticker_id", stickerId);

        return new ApiRequest("execute.messages_sendSticker", params);
    }
    public static ApiRequest setTypingActivity(long peerId) {
        ApiParams params = new ApiParams();

        params.put("peer_id", peerId);
        params.put("type", "typing");

        return new ApiRequest("messages.setActivity", params);
    }
    public static ApiRequest setChatPhoto(long chatId, String serverHash) {
        ApiParams params = new ApiParams();

        // chatId is sent as is, without the subtraction used by the other chat methods.
        params.put("chat_id", chatId);
        try {
            // serverHash must be JSON text; its response field becomes file, and optString yields
            // an empty string if that field is absent. If parsing throws, the stack trace is
            // printed and the request is still returned without a file parameter.
            JSONObject object = new JSONObject(serverHash);
            params.put("file", object.optString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ApiRequest("messages.setChatPhoto", params);
    }
}
