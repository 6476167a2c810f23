/*
 * Processes a messages reply. Each user profile is first put into the user cache. Each item then
 * becomes a Message, which is passed to notifyMessage, cached under its peer id, and announced as
 * "polyglot.vk.message.add" with msg_id and user_id extras.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.qualadex.vkontakte.BroadcastSender;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.attachment.Message;
import com.qualadex.vkontakte.api.attachment.User;
import com.qualadex.vkontakte.api.cache.CacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GetMessagesHandler extends ApiCallback {

	@Override
	public void onResponse(ApiResponse resp) {

		try {
			// getJSONObject throws when "response" is missing, so the whole reply is skipped and
			// only the stack trace is printed.
			JSONObject response = resp.json.getJSONObject("response");

			JSONArray users = response.optJSONArray("profiles");

			if (users != null) {
				for (int i = 0; i < users.length(); i++) {
					User user = new User(users.getJSONObject(i));
					CacheManager.getUsers().put(user);
				}
			}

			JSONArray messages = response.optJSONArray("items");

			if (messages != null) {
				for (int i = 0; i < messages.length(); i++) {

					// A malformed item throws and ends the loop; items handled before it stay
					// cached and broadcast.
					Message msg = new Message(messages.getJSONObject(i));
					LongPollService.notifyMessage(msg);
					long peerId = msg.getPeerId();
					CacheManager.getMessages().put(peerId, msg);
					Intent intent = new Intent("polyglot.vk.message.add");
					intent.putExtra("msg_id", msg.id);
					intent.putExtra("user_id", peerId);

					BroadcastSender.sendLocalBroadcast(intent);
				}
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

}
