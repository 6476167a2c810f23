package com.qualadex.vkontakte.util;

import android.content.Context;
import android.text.TextUtils;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local log of orders per key, stored as a JSON array of {id, time} in preferences scoped to the
 * current VK user.
 */
public class OrderHistory {

	private static JSONArray loadOrders(String key) {
		Context context = Program.getAppContext();
		String rawOrders = context.getSharedPreferences("ORDERS_" + Session.getUserId(), Context.MODE_PRIVATE)
				.getString(key, null);
		if (TextUtils.isEmpty(rawOrders))
			return new JSONArray();

		try {
			return new JSONArray(rawOrders);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	/**
	 * Returns the time at which a new friend order is allowed, or 0 if allowed now.
	 */
	public static long getFriendCooldown(){
		long thresholdTime = System.currentTimeMillis() - 86400000L;
		JSONArray plays = loadOrders("friends");
		for(int i = 0; i < plays.length(); i++) {
			JSONObject play = plays.optJSONObject(i);
			// Entries are in append order, so the first one inside the 24-hour window starts the
			// run of recent entries.
			if (play == null || (play.optLong("time") < thresholdTime))
				continue;

			int maxFriendsPerDay = ParseBackend.getConfigInt("maxFriendsPerDay");
			// Count of recent entries is everything from i to the end. With a limit of 5 and 5
			// recent entries, the wait ends 24 h after the oldest of them.
			if (plays.length() - i >= maxFriendsPerDay)
				return play.optLong("time") + 86400000L;

			return 0;
		}
		return 0;
	}

	/**
	 * Same window scheme as getFriendCooldown but over one hour, for any key, limited by
	 * maxLikesPerHour.
	 */
	public static long getHourlyCooldown(String key) {
		long thresholdTime = System.currentTimeMillis() - 3600000L;
		JSONArray plays = loadOrders(key);
		for(int i = 0; i < plays.length(); i++) {
			JSONObject play = plays.optJSONObject(i);
			if (play == null || (play.optLong("time") < thresholdTime))
				continue;

			int maxLikesPerHour = ParseBackend.getConfigInt("maxLikesPerHour");
			if (plays.length() - i >= maxLikesPerHour)
				return play.optLong("time") + 3600000L;

			return 0;
		}
		return 0;
	}

	/**
	 * Same 24-hour scheme for reposts, limited by maxRepostsPerDay.
	 */
	public static long getRepostCooldown(){
		long thresholdTime = System.currentTimeMillis() - 86400000L;
		JSONArray plays = loadOrders("reposts");
		for(int i = 0; i < plays.length(); i++) {
			JSONObject play = plays.optJSONObject(i);
			if (play == null || (play.optLong("time") < thresholdTime))
				continue;

			int maxRepostsPerDay = ParseBackend.getConfigInt("maxRepostsPerDay");
			if (plays.length() - i >= maxRepostsPerDay)
				return play.optLong("time") + 86400000L;

			return 0;
		}
		return 0;
	}

	public static boolean containsOrder(String key, String orderId){
		JSONArray orders = loadOrders(key);
		for(int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			if (order != null && TextUtils.equals(orderId, order.optString("id")))
				return true;
		}
		return false;
	}

	public static void addOrder(String key, String orderId) {
		try {
			JSONArray orders = loadOrders(key);
			JSONObject order = new JSONObject();
			order.put("id", orderId);
			order.put("time", System.currentTimeMillis());
			orders.put(order);

			// Trimming starts only past 1000 entries, then keeps the newest 900, so it runs about
			// once per 100 additions. Example: 1001 entries keep indexes 101 to 1000.
			if (orders.length() > 1000) {
				// keep only the newest 900 entries
				JSONArray trimmed = new JSONArray();
				for(int i = (int) (orders.length() - 900.0); i < orders.length(); i++)
					trimmed.put(orders.opt(i));
				orders = trimmed;
			}

			saveOrders(key, orders);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveOrders(String key, JSONArray orders) {
		Context context = Program.getAppContext();
		context.getSharedPreferences("ORDERS_" + Session.getUserId(), Context.MODE_PRIVATE)
				.edit()
				.putString(key, orders.toString())
				.apply();
	}
}
