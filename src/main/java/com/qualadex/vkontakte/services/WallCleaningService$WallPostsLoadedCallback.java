/*
 * Handles one page of wall posts loaded during cleaning and chooses the next step. It collects the
 * ids of posts to delete, skipping reposts whose original is recorded in OrderHistory under
 * "reposts". It then either schedules deletion of those ids after cleanDelayMillis, loads the next
 * page when the whole page was kept, or ends cleaning by clearing the notification and showing a
 * toast.
 */
package com.qualadex.vkontakte.services;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.util.OrderHistory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WallCleaningService$WallPostsLoadedCallback extends ApiRequest.ApiCallback {
    final WallCleaningService service;
    final long ownerId;
    /**
     * The offset this page was read from, used to work out where the next page starts.
     */
    final int offset;


    WallCleaningService$WallPostsLoadedCallback(WallCleaningService service, long ownerId, int offset) {
        this.service = service;
        this.ownerId = ownerId;
        this.offset = offset;
    }

    @Override
    public void onResponse(ApiResponse response) throws JSONException {
        JSONObject json = response.json.getJSONObject("response");
        JSONArray posts = json.getJSONArray("items");
        List<Long> postIds = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            // reposts whose original post is listed under "reposts" are kept
            if (post.has("copy_history")) {
                JSONArray copyHistory = post.optJSONArray("copy_history");
                if (copyHistory != null) {
                    // Only the first copy_history entry is checked, keyed as owner_id joined to id
                    // with an underscore: owner -5 and post 42 give "-5_42".
                    JSONObject copy = copyHistory.optJSONObject(0);
                    if (copy != null && !copy.isNull("id")) {
                        long reposterId = copy.optLong("owner_id");
                        long reposterPostId = copy.optLong("id");
                        if (OrderHistory.containsOrder("reposts", reposterId + "_" + reposterPostId))
                            continue;
                    }
                }
            }
            postIds.add(post.optLong("id"));
        }

        // A page of kept posts only is skipped by reading the next one; cleaning ends once the
        // wall holds no more posts past the kept ones.
        if (!postIds.isEmpty()) {
            // The page's total count travels with the batch and becomes the remaining figure in
            // deleteBatch.
            service.handler.postDelayed(new WallCleaningService$WallPostsLoadedCallback$DeleteBatchTask(this, postIds, json), WallCleaningService.cleanDelayMillis);
        } else if (offset + posts.length() < json.optInt("count")) {
            service.loadWallPosts(ownerId, offset + posts.length());
        } else {
            service.clearNotification();
            Program.toast(R.string.wall_posts_deleted);
        }
    }
}
