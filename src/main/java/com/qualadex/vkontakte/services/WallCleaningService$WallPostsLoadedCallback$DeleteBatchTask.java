/*
 * A Runnable posted to the cleaning service's handler that runs deleteBatch with the callback's
 * owner and post ids, passing the wall's total "count" from the loaded page (0 if absent) as the
 * remaining figure.
 */
package com.qualadex.vkontakte.services;

import java.util.List;

import org.json.JSONObject;

class WallCleaningService$WallPostsLoadedCallback$DeleteBatchTask implements Runnable {
    final WallCleaningService$WallPostsLoadedCallback callback;
    final List<Long> postIds;
    final JSONObject body;

    WallCleaningService$WallPostsLoadedCallback$DeleteBatchTask(WallCleaningService$WallPostsLoadedCallback callback, List<Long> postIds, JSONObject body) {
        this.callback = callback;
        this.postIds = postIds;
        this.body = body;
    }

    @Override
    public void run() {
        callback.service.deleteBatch(callback.ownerId, postIds, body.optInt("count", 0));
    }
}
