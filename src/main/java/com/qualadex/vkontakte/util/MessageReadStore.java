package com.qualadex.vkontakte.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONObject;

/**
 * Per-peer read markers ("in" and "out") kept as a small JSON object in preferences scoped to the
 * current VK user.
 */
public class MessageReadStore {

	public static long getIn(long peerId){
		JSONObject state = loadReadState(peerId);
		return state.optLong("in");
	}

	/**
	 * Returns an empty object when nothing is stored or the stored text fails to parse, so callers
	 * read 0 for both markers.
	 */
	private static JSONObject loadReadState(long peerId){
		try {
			String state = prefs().getString(Long.toString(peerId), null);
			if (TextUtils.isEmpty(state))
				return new JSONObject();

			return new JSONObject(state);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	public static long getOut(long peerId){
		JSONObject state = loadReadState(peerId);
		return state.optLong("out");
	}

	private static SharedPreferences prefs() {
		Context context = Program.getAppContext();
		// The file name includes the user id, so switching accounts reads a separate set of
		// markers.
		return context.getSharedPreferences("msg_read_" + Session.getUserId(), Context.MODE_PRIVATE);
	}

	/**
	 * Overwrites both markers unconditionally, even with smaller values; use updateIn/updateOut
	 * for forward-only changes.
	 */
	public static void saveReadState(long peerId, long in, long out){
		try {
			JSONObject state = loadReadState(peerId);
			state.put("in", in);
			state.put("out", out);
			storeReadState(peerId, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void storeReadState(long peerId, JSONObject state) {
		prefs().edit()
				.putString(Long.toString(peerId), state.toString())
				.apply();
	}

	public static void updateIn(long peerId, long readId){
		try {
			JSONObject state = loadReadState(peerId);
			// Only moves the marker forward; a smaller or equal readId keeps the stored value,
			// though the state is still rewritten.
			if (state.optLong("in") < readId)
				state.put("in", readId);
			storeReadState(peerId, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateOut(long peerId, long readId){
		try {
			JSONObject state = loadReadState(peerId);
			if (state.optLong("out") < readId)
				state.put("out", readId);
			storeReadState(peerId, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
