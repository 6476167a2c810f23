/*
 * Receives one page of wall posts during cleaning and turns it into a list of post ids. A
 * non-empty page schedules NextBatch on the service's handler after the usual delay, passing the
 * response so the total count travels along. An empty page means the wall is clear, so it removes
 * the progress notification and shows the completion toast.
 */
package com.qualadex.vkontakte.services;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import api.ApiRequest;
import api.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WallFetchCallback extends ApiRequest.ApiCallback {
    final WallCleaningService service;
    final long ownerId;


    @Override
    public void onSuccess(ApiResponse response) throws JSONException {
        JSONObject jr = response.json.getJSONObject("response");
        JSONArray arr = jr.getJSONArray("items");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            ids.add(item.optLong("id"));
        }
        // Ids are taken with optLong, so an item without an id adds 0.
        if (!ids.isEmpty()) {
            service.handler.postDelayed(new NextBatch(this, ids, jr), service.cleanDelayMillis);
        } else {
            service.clearNotification();
            Program.showToastResource(R.string.wall_posts_deleted);
        }
    }

    WallFetchCallback(WallCleaningService service, long ownerId) {
        super();
        this.service = service;
        this.ownerId = ownerId;
    }
}
