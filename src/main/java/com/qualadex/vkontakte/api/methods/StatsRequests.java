/*
 * Builds statistics requests from feed activity: ad impressions combined with post views in one
 * execute script, per-post interaction events as a JSON array, and plain view reports as
 * comma-joined id lists. Posts are identified everywhere as ownerId_id strings, and reposts take
 * the same form from a post's copyHistory. The methods are independent, share no state, and work
 * only on the events or posts the caller passes in.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.HttpMethod;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.Post;

public class StatsRequests {
	
	/**
	 * Builds an execute script that registers ad events and tracks post views in one round trip.
	 * Only "impression" events are used. If JSON building fails, code stays an empty string and is
	 * still passed to Session.executeCode.
	 */
	public static ApiRequest trackAdImpressions(List<Pair<String, FeedItem>> events) {
		String code = "";
		try {
			JSONArray adsArray = new JSONArray();
			JSONArray aPostIds = new JSONArray();
			JSONArray aRepostIds = new JSONArray();
			JSONArray aTrackCodes = new JSONArray();
			// Each impression adds exactly one entry to aPostIds, aTrackCodes and aRepostIds, so
			// the three arrays stay index-aligned for the single view_post event built below.
			for(Pair<String, FeedItem> event : events) {
				String action = event.first;
				FeedItem item = event.second;
				if(!action.equals("impression")) {
					continue;
				}
				aPostIds.put(Long.toString(item.post.ownerId) + "_" + Long.toString(item.post.id));
				aTrackCodes.put(item.trackCode);
				// An empty string fills the slot when there is no repost. Otherwise only the first
				// copyHistory entry is used, so post 5_7 reposting 9_3 adds "9_3".
				if(item.post.copyHistory == null || item.post.copyHistory.size() == 0) {
					aRepostIds.put("");
				} else {
					aRepostIds.put(Long.toString(item.post.copyHistory.get(0).ownerId) + "_" + Long.toString(item.post.copyHistory.get(0).id));
				}
				JSONObject oAd = new JSONObject();
				oAd.put("event_type", "impression");
				oAd.put("ad_data_impression", item.adDataImpression);
				adsArray.put(oAd);
			}
			JSONObject iView = new JSONObject();
			iView.put("e", "view_post");
			iView.put("post_ids", aPostIds);
			iView.put("repost_ids", aRepostIds);
			iView.put("track_code", aTrackCodes);
			JSONArray iViewArr = new JSONArray();
			iViewArr.put(iView);
			
			// The JSON arrays are inlined as script string literals, so their backslashes and double
			// quotes are escaped with a backslash to keep the literal closed.
			code = "var r1 = API.adsint.registerAdEvents({events:\"" + adsArray.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"});"
					+ "var r2 = API.stats.trackEvents({events:\"" + iViewArr.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"});"
					+ "return { adsintRes:r1, statsRes:r2 };";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Session.executeCode(code);
	}
	
	/**
	 * Sends one post_interaction object per event, whatever its action, with ad_data and the track
	 * code when it is non-empty. If building the JSON throws, the stack trace is printed and the
	 * POST request is still returned, without an events parameter.
	 */
	public static ApiRequest trackPostInteractions(List<Pair<String, FeedItem>> events) {
		ApiParams params = new ApiParams();
		try {
			JSONArray array = new JSONArray();
			for(Pair<String, FeedItem> event : events) {
				String action = event.first;
				FeedItem item = event.second;
				JSONObject jObject = new JSONObject();
				jObject.put("e", "post_interaction");
				jObject.put("post_id", Long.toString(item.post.ownerId) + "_" + Long.toString(item.post.id));
				jObject.put("action", action);
				jObject.put("ad_data", item.adData);
				if(!TextUtils.isEmpty(item.trackCode)) {
					jObject.put("track_code", item.trackCode);
				}
				// The link goes only with click and snippet actions; other actions never carry it
				// even when item.extraText is set.
				if(!TextUtils.isEmpty(item.extraText) && ("link_click".equals(action) || "attached_link_click".equals(action) || "snippet_action".equals(action))) {
					jObject.put("link", item.extraText);
				}
				array.put(jObject);
			}
			params.put("events", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ApiRequest("stats.trackEvents", params, HttpMethod.POST);
	}
	
	/**
	 * Puts each post in post_ids and every copyHistory entry of every post in repost_ids, both
	 * comma-joined with no trailing comma, in HashSet iteration order. A post 1_10 reposting 2_20
	 * and 3_30 gives "1_10" and "2_20,3_30".
	 */
	public static ApiRequest viewPosts(HashSet<Post> posts) {
		StringBuilder sPosts = new StringBuilder();
		StringBuilder sReposts = new StringBuilder();
		for(Post p : posts) {
			if(sPosts.length() != 0) {
				sPosts.append(',');
			}
			sPosts.append(p.ownerId);
			sPosts.append('_');
			sPosts.append(p.id);
			if(p.copyHistory == null) {
				continue;
			}
			for(Post repost : p.copyHistory) {
				if(sReposts.length() != 0) {
					sReposts.append(',');
				}
				sReposts.append(repost.ownerId);
				sReposts.append('_');
				sReposts.append(repost.id);
			}
		}
		ApiParams params = new ApiParams();
		params.put("post_ids", sPosts.toString());
		// repost_ids is left out when no post has a repost, while an empty set still sends
		// post_ids as an empty string.
		if(sReposts.length() != 0) {
			params.put("repost_ids", sReposts.toString());
		}
		return new ApiRequest ("stats.viewPosts", params, HttpMethod.POST );
	}
}
