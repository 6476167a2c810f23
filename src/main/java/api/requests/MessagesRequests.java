/*
 * Static factories that each build an ApiRequest for one messages method. Every method fills a
 * fresh ApiParams with its arguments and passes it, with the method name, to the ApiRequest
 * constructor, so calls share nothing and need no order. Several methods take a chat id in peer
 * numbering and subtract 2000000000 before sending it as chat_id. sendMessage also uses that value
 * as the boundary between users and chats. Optional text arguments are skipped when empty, and
 * only sendMessage asks for POST explicitly.
 */
package api.requests;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import api.client.ApiParams;
import api.client.ApiRequest;
import api.client.CounterFormatter;

public class MessagesRequests {
    public static ApiRequest addChatUser(long chatId, long userId) {
        ApiParams params = new ApiParams();
        // The caller passes the chat in the same numbering sendMessage accepts, and subtracting
        // 2000000000 gives the chat_id that is sent, so 2000000007 becomes 7.
        params.put("chat_id", (chatId - 2000000000l));
        params.put("user_id", userId);
        return new ApiRequest("messages.addChatUser", params);
    }

    public static ApiRequest createChat(List<Long> ids, String titile) {
        ApiParams params = new ApiParams();
        // The ids are joined by CounterFormatter.joinIds into the single user_ids value, and the
        // title is put as given, with no empty check.
        params.put("user_ids", CounterFormatter.joinIds(ids));
        params.put("title", titile);
        return new ApiRequest("messages.createChat", params);
    }

    public static ApiRequest deleteMessages(List<Long> ids) {
        ApiParams params = new ApiParams();
        params.put("message_ids", CounterFormatter.joinIds(ids));
        return new ApiRequest("messages.delete", params);
    }

    public static ApiRequest deleteDialogs(List<Long> ids) {
        ApiParams params = new ApiParams();
        params.put("user_ids", CounterFormatter.joinIds(ids));
        // This goes through an execute method rather than a direct API method, with the joined ids
        // sent as user_ids.
        return new ApiRequest("execute.deleteDialogs", params);
    }

    public static ApiRequest editChat(long chatId, String title) {
        ApiParams params = new ApiParams();
        params.put("chat_id", ( chatId - 2000000000l ) );
        params.put("title", title);
        return new ApiRequest("messages.editChat", params);
    }

    public static ApiRequest getMessagesById(List<Long> ids) {
        // This removes from the front of the list the caller passed, so that list is changed in
        // place and only its last 100 ids are kept. For example, ids 1 to 130 leave ids 31 to 130
        // in order, and lists of 100 or fewer are untouched.
        while(ids.size() > 100)
            ids.remove(0);
        ApiParams params = new ApiParams();
        params.put("message_ids", CounterFormatter.joinIds(ids));
        params.put("preview_length", 0);
        // extended with the fields list asks for profile data next to the messages, and
        // preview_length is fixed at 0 rather than taken from the caller.
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        return new ApiRequest("messages.getById", params);
    }

    public static ApiRequest getChat(long chatId) {
        ApiParams params = new ApiParams();
        params.put("chat_id", ( chatId - 2000000000l ) );
        params.put("fields", "photo_100,online,last_seen,sex");
        return new ApiRequest("messages.getChat", params);
    }

    public static ApiRequest getConversations(int offset, int count, boolean unread) {
        ApiParams params = new ApiParams();
        params.put("offset", offset);
        params.put("count", count);
        // The unread flag adds invisible=1, and when it is false the key is left out entirely
        // rather than sent as 0.
        if(unread)
            params.put("invisible", 1);
        return new ApiRequest("execute.messages_getConversations", params);
    }

    public static ApiRequest getHistory(int offset, int count, long peerId) {
        ApiParams params = new ApiParams();
        params.put("offset", offset);
        params.put("count", count);
        params.put("peer_id", peerId);
        params.put("extended", 1);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        return new ApiRequest("messages.getHistory", params);
    }

    public static ApiRequest getHistoryAttachments(long peerId, String media, String startFrom) {
        ApiParams params = new ApiParams();
        params.put("peer_id", peerId);
        params.put("media_type", media);
        // startFrom is put without the empty check that sendMessage applies to its optional
        // strings.
        params.put("start_from", startFrom);
        return new ApiRequest("messages.getHistoryAttachments", params);
    }

    public static ApiRequest getLongPollHistory(long ts, long pts) {
        ApiParams params = new ApiParams();
        params.put("ts", ts);
        params.put("pts", pts);
        params.put("fields", "photo_100,photo_200,status,online,sex,last_seen,common_count," +
                "online_mobile,online_app,is_friend");
        // The limits on returned messages and events are fixed here, not taken from the caller.
        params.put("msgs_limit", 250);
        params.put("events_limit", 5000);
        return new ApiRequest("messages.getLongPollHistory", params);
    }

    public static ApiRequest markAsRead(long peer, long startMessageId) {
        ApiParams params = new ApiParams();
        params.put("start_message_id", startMessageId);
        params.put("peer_id", peer);
        return new ApiRequest("messages.markAsRead", params);
    }

    public static ApiRequest removeChatUser(long id, long userId) {
        ApiParams params = new ApiParams();
        params.put("chat_id", ( id - 2000000000l ) );
        params.put("user_id", userId);
        return new ApiRequest("messages.removeChatUser", params);
    }

    public static ApiRequest sendMessage(long peerId, String message, String wallAttachments,
                                         String forwardMessages) {
        ApiParams params = new ApiParams();
        // Ids below 2000000000 go out unchanged as user_id, and anything at or above is a chat and
        // is offset, so 2000000003 becomes chat_id 3. Exactly one of the two keys is set.
        if(peerId < 2000000000l)
            params.put("user_id", peerId);
        else
            params.put("chat_id", ( peerId - 2000000000l ) );
        // The message, attachments and forwarded ids are each optional and omitted when null or
        // empty, so a call can send only attachments or only forwards.
        if(!TextUtils.isEmpty(message))
            params.put("message", message);
        if(!TextUtils.isEmpty(wallAttachments))
            params.put("attachment", wallAttachments);
        if(!TextUtils.isEmpty(forwardMessages))
            params.put("forward_messages", forwardMessages);
        // This is the only method in the file that passes an explicit HTTP method, POST.
        return new ApiRequest("execute.messages_send", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest sendSticker(long peerId, long stickerId) {
        ApiParams params = new ApiParams();
        params.put("peer_id", peerId);
        params.put("sticker_id", stickerId);
        return new ApiRequest("execute.messages_sendSticker", params);
    }

    public static ApiRequest setActivity(long peerId) {
        ApiParams params = new ApiParams();
        params.put("peer_id", peerId);
        params.put("type", "typing");
        return new ApiRequest("messages.setActivity", params);
    }

    public static ApiRequest setChatPhoto(long chatId, String file) {
        ApiParams params = new ApiParams();
        // chatId is sent as passed, without the 2000000000 subtraction used by addChatUser,
        // editChat, getChat and removeChatUser.
        params.put("chat_id", chatId);
        try {
            // file must be a JSON object string whose response member is read with optString,
            // which returns a default instead of throwing when the key is absent. If parsing
            // fails, the exception is printed and the request is still returned without a file
            // param.
            JSONObject jobj = new JSONObject(file);
            String photo = jobj.optString("response");
            params.put("file", photo);
        } catch (Exception e) {e.printStackTrace(); }
        return new ApiRequest("messages.setChatPhoto", params);
    }

    public static ApiRequest getRecentStickers() {
        // The request has no parameters, so the params-less ApiRequest constructor is used.
        return new ApiRequest("messages.getRecentStickers");
    }
}
