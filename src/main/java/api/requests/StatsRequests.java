/*
 * Builds statistics requests from tracked posts. trackImpressions keeps only impression entries
 * and turns them into a script, run through Session.executeCode, that registers ad events and
 * tracks a view_post event in a single request. trackInteractions sends one post_interaction event
 * per entry to stats.trackEvents by POST. viewPosts joins post and repost ids into comma lists for
 * stats.viewPosts. Each call reads the given collection once and keeps no state.
 */
package api.requests;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.client.ApiParams;
import api.client.ApiRequest;
import api.client.Session;
import app.vk.model.Post;
import app.vk.model.Post2;

public class StatsRequests {
	public static ApiRequest trackImpressions(List<Pair<String, Post>> stats) {
        String code = "";
        try {
            JSONArray adsArray = new JSONArray();
            JSONArray postIds = new JSONArray();
            JSONArray repostIds = new JSONArray();
            JSONArray trackCodes = new JSONArray();
            for(Pair<String, Post> entry : stats) {
                String action = entry.first;
                Post post = entry.second;
                // Entries whose action is anything other than impression are skipped, and a null
                // action throws here and is caught below.
                if(!action.equals("impression"))
                    continue;
                // postIds, repostIds and trackCodes grow together, one element per impression, so
                // index i in each refers to the same post.
                postIds.put(Long.toString(post.post.ownerId) + "_" + Long.toString(post.post.id));
                trackCodes.put(post.trackCode);
                if(post.post.copyHistory == null || post.post.copyHistory.size() == 0)
                    repostIds.put("");
                else {
                    String repostId = Long.toString(post.post.copyHistory.get(0).ownerId) + "_"
                            + Long.toString(post.post.copyHistory.get(0).id);
                    repostIds.put(repostId);
                }
                JSONObject jobj = new JSONObject();
                jobj.put("event_type", "impression");
                jobj.put("ad_data_impression", post.adDataImpression);
                adsArray.put(jobj);
            }
            JSONObject postObj = new JSONObject();
            postObj.put("e", "view_post");
            postObj.put("post_ids", postIds);
            postObj.put("repost_ids", repostIds);
            postObj.put("track_code", trackCodes);
            // All collected ids go into one view_post event, wrapped in a one-element array.
            JSONArray postsArray = (new JSONArray()).put(postObj);
            // Each array is serialized and its backslashes and double quotes are backslash-escaped, so it can sit
            // inside a quoted string literal in the script. The script returns both call results
            // under adsintRes and statsRes.
            code = "var r1 = API.adsint.registerAdEvents({" +
                    "events:\"" + adsArray.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" +
                    "});" +
                    "var r2 = API.stats.trackEvents({" +
                    "events:\"" + postsArray.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" +
                    "});" +
                    "return { adsintRes:r1, statsRes:r2 };";
        } catch (Exception ex) {ex.printStackTrace(); }
		// If building the script threw, the exception is printed and code keeps its initial value,
		// which is passed on.
		return Session.executeCode(code);
	}

    // Post supplies the ad_data of each interaction event
    public static ApiRequest trackInteractions(List<Pair<String, Post>> stats) {
        ApiParams params = new ApiParams();
        try {
            JSONArray array = new JSONArray();
            for(Pair<String, Post> entry : stats) {
                String type = entry.first;
                Post post = entry.second;
                JSONObject json = new JSONObject();
                json.put("e", "post_interaction");
                String postId = Long.toString(post.post.ownerId) + "_" + Long.toString(post.post.id);
                json.put("post_id", postId);
                json.put("action", type);
                json.put("ad_data", post.adData);
                // track_code is added only when non-empty, while ad_data is always put.
                if(!TextUtils.isEmpty(post.trackCode))
                    json.put("track_code", post.trackCode);
                // unusedText is sent as link only for link_click, attached_link_click and
                // snippet_action entries, and only when it is non-empty.
                if(!TextUtils.isEmpty(post.unusedText) && ("link_click".equals(type) || "attached_link_click".equals(type) ||
                        "snippet_action".equals(type)))
                    json.put("link", post.unusedText);
                array.put(json);
            }
            // The events array is put into params as a JSONArray object rather than as a string,
            // so how it is written depends on ApiParams.
            params.put("events", array);
        } catch (Exception e) {e.printStackTrace(); }
        return new ApiRequest("stats.trackEvents", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest viewPosts(HashSet<Post2> stats) {
        StringBuilder postIds = new StringBuilder();
        StringBuilder repostIds = new StringBuilder();
        for(Post2 post : stats) {
            // A comma goes before every id except the first, which gives 1_10,2_20. HashSet
            // iteration order is unspecified, so the order of the ids can vary.
            if(postIds.length() != 0)
                postIds.append(',');
            postIds.append(post.ownerId).append('_').append(post.id);
            // Posts without copyHistory add only their own id, and the reposts of all posts are
            // flattened into one list.
            if(post.copyHistory == null)
                continue;
            for(Post2 repost : post.copyHistory) {
                if(repostIds.length() != 0)
                    repostIds.append(',');
                repostIds.append(repost.ownerId).append('_').append(repost.id);
            }
        }
        ApiParams params = new ApiParams();
        params.put("post_ids", postIds.toString());
        // repost_ids is left out when no post had reposts, while post_ids is always sent, even for
        // an empty set.
        if(repostIds.length() != 0)
            params.put("repost_ids", repostIds.toString());
        return new ApiRequest("stats.viewPosts", params, ApiRequest.HttpMethod.POST);
    }
}
