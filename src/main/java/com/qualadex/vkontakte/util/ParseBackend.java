package com.qualadex.vkontakte.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ConfigCallback;
import com.parse.LogOutCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.billing.Purchase;

import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;
import androidx.collection.ArrayMap;

public class ParseBackend {

	private static Context appContext;

	private static long lastConfigFetch;

	/**
	 * Logs in and, for a newly created backend user, records the VK id on it so later checks can
	 * compare against the session.
	 */
	public static Task<ParseUser> ensureVkUser(){
		return logInCurrentUser().onSuccess(new Continuation<ParseUser, ParseUser>() {
			@Override
			public ParseUser then(Task<ParseUser> task) throws Exception {
				ParseUser parseUser = task.getResult();
				if (parseUser.isNew()) {
					parseUser.put("vk", Session.getUserId());
					parseUser.saveInBackground();
				}

				return parseUser;
			}
		});
	}

	private static Task<ParseUser> logInCurrentUser() {
		Task<ParseUser> loginTask;
		if (isLinked()) {
			// A linked backend user that belongs to another VK account is logged out first, then
			// logged in again with the current session.
			if (ParseUser.getCurrentUser().getLong("vk") != Session.getUserId()) {
				Log.i("# VK", "logout !!!");
				loginTask = ParseUser.logOutInBackground().continueWithTask(new Continuation<Void, Task<ParseUser>>() {
					@Override
					public Task<ParseUser> then(Task<Void> task) {
						Log.i("# VK", "login !!!");
						return ParseUser.logInWithInBackground("vkontakte", authParams());
					}
				});
			} else {
				Log.i("# VK", "return current user");
				loginTask = Task.forResult(ParseUser.getCurrentUser());
			}
		} else {
			Log.i("# VK", "login !!!");
			loginTask = ParseUser.logInWithInBackground("vkontakte", authParams());
		}

		return loginTask;
	}

	/**
	 * Sends the package name, product id and token to the "verifyPurchase" cloud function.
	 */
	public static Task<Integer> verifyPurchase(Purchase purchase) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("package", getContext().getPackageName());
		params.put("productId", purchase.getProductId());
		params.put("token", purchase.getToken());
		return ParseCloud.callFunctionInBackground("verifyPurchase", params);
	}

	public static Task<Integer> cancelFriend(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		// Every cancel call sends reason 1.
		params.put("reason", 1);
		return ParseCloud.callFunctionInBackground("cancelFriend", params);
	}

	public static Task<Integer> cancelLikePhoto(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		params.put("reason", 1);
		return ParseCloud.callFunctionInBackground("cancelLikePhoto", params);
	}

	public static Task<Integer> cancelRepost(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		params.put("reason", 1);
		return ParseCloud.callFunctionInBackground("cancelRepost", params);
	}

	public static Task<Integer> completeApp(String appId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("appId", appId);
		return ParseCloud.callFunctionInBackground("completeApp", params);
	}

	public static Task<Integer> completeFriend(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		return ParseCloud.callFunctionInBackground("completeFriend", params);
	}

	public static Task<Integer> completeGroup(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		return ParseCloud.callFunctionInBackground("completeGroup", params);
	}

	public static Task<Integer> completeLikePhoto(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		return ParseCloud.callFunctionInBackground("completeLikePhoto", params);
	}

	public static Task<Integer> completeRepost(String orderId) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("orderId", orderId);
		return ParseCloud.callFunctionInBackground("completeRepost", params);
	}

	public static Task<Integer> createFriend(long vkUserId, int likePrice) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("userId", vkUserId);
		params.put("value", likePrice);
		return ParseCloud.callFunctionInBackground("createFriend", params);
	}

	public static Task<Integer> createLikePhoto(long ownerId, long photoId, int likePrice) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("ownerId", ownerId);
		params.put("photoId", photoId);
		params.put("value", likePrice);
		return ParseCloud.callFunctionInBackground("createLikePhoto", params);
	}

	public static Task<Integer> createRepost(long ownerId, long postId, int likePrice) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("ownerId", ownerId);
		params.put("postId", postId);
		params.put("value", likePrice);
		return ParseCloud.callFunctionInBackground("createRepost", params);
	}

	/**
	 * Wraps the callback API in a Task. On error code 209 the backend user is logged out and
	 * ensureVkUser then logs in again, whether or not the logout's revoke of the session failed.
	 */
	public static Task<ParseConfig> getConfig(){
		final TaskCompletionSource<ParseConfig> source = new TaskCompletionSource<>();
		ParseConfig.getInBackground(new ConfigCallback() {
			@Override
			public void done(ParseConfig config, ParseException e) {
				if (e != null) {
					source.setError(e);
					if (e.getCode() == 209) {
						ParseUser.logOutInBackground(new LogOutCallback() {
							@Override
							public void done(ParseException e) {
								ensureVkUser();
							}
						});
					}
				} else {
					source.setResult(config);
				}
			}
		});
		return source.getTask();
	}

	private static Map<String, String> authParams() {
		Map<String, String> authData = new HashMap<>();
		authData.put("id", Long.toString(Session.getUserId()));
		authData.put("access_token", Session.getAccessToken());
		return authData;
	}

	public static Task<Integer> getBalance() {
		return ParseCloud.callFunctionInBackground("getBalance", new ArrayMap<String, Object>());
	}

	/**
	 * Refreshes the config in the background at most every 12 hours but returns the currently
	 * cached value at once, so a refresh only affects later calls. Dots in the key become
	 * underscores.
	 */
	public static int getConfigInt(String key){
		long now = System.currentTimeMillis();
		if (now - lastConfigFetch > 43200000L){
			lastConfigFetch = now;
			ParseConfig.getInBackground();
		}

		return ParseConfig.getCurrentConfig().getInt(key.replace('.', '_'));
	}

	public static Context getContext(){
		return appContext;
	}

	public static Task<String> getFriendOrders(int skip) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("skip", skip);
		return ParseCloud.callFunctionInBackground("getFriendOrders", params);
	}

	public static Task<String> getGroupOrders(int skip) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("skip", skip);
		return ParseCloud.callFunctionInBackground("getGroupOrders", params);
	}

	public static Task<String> getLikePhotoOrders(int skip) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("skip", skip);
		return ParseCloud.callFunctionInBackground("getLikePhotoOrders", params);
	}

	public static Task<String> getRepostOrders(int skip) {
		ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("skip", skip);
		return ParseCloud.callFunctionInBackground("getRepostOrders", params);
	}

	public static Task<String> getUserOrders() {
		return ParseCloud.callFunctionInBackground("getUserOrders", new ArrayMap<String, Object>());
	}

	/**
	 * Must run before any other backend call; it stores the application context that getContext
	 * returns.
	 */
	public static void init(Context context){
		try {
			appContext = context.getApplicationContext();

			Parse.setLogLevel(Log.VERBOSE);

			Parse.Configuration.Builder builder = new Parse.Configuration.Builder(context);
			builder.applicationId("PARSE_APPLICATION_ID");
			builder.server(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_parse_server", "https://backend.example:1338/parse/"));
			Parse.initialize(builder.build());

			ParseACL defaultAcl = new ParseACL();
			defaultAcl.setPublicReadAccess(true);
			// Objects created later are publicly readable by default.
			ParseACL.setDefaultACL(defaultAcl, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only if a VK-linked user exists, belongs to the session's VK id and is authenticated.
	 */
	public static boolean isLoggedInVkUser() {
		if (!isLinked())
			return false;

		if (ParseUser.getCurrentUser().getLong("vk") != Session.getUserId())
			return false;

		if (!ParseUser.getCurrentUser().isAuthenticated())
			return false;

		return true;
	}

	public static boolean isLinked() {
		ParseUser user = ParseUser.getCurrentUser();
		if (user==null)
			return false;

		boolean isLinked = user.isLinked("vkontakte");
		return isLinked;
	}

	/**
	 * Only the session user's own photos qualify. Album -6 always passes; positive album ids pass
	 * only when accessKey contains "all".
	 */
	public static boolean hasAccess(Photo photo, String accessKey) {
		if (photo.ownerId != Session.getUserId())
			return false;

		if (photo.albumId == -6L)
			return true;

		if (!TextUtils.isEmpty(accessKey) && accessKey.contains("all"))
			if (photo.albumId > 0L)
				return true;

		return false;
	}
}
