/*
 * Deferred step that runs one delete round: it reads the wall's total count from the fetched
 * response, using 0 when missing, and passes it as remaining to deleteBatch.
 */
package com.qualadex.vkontakte.services;

import java.util.List;

import org.json.JSONObject;

class NextBatch implements Runnable {
    final WallFetchCallback callback;
    final List ids;
    final JSONObject json;

    @Override
    public void run() {
        int count = json.optInt("count", 0);
        callback.service.deleteBatch(callback.ownerId, ids, count);
    }

    NextBatch(WallFetchCallback c, List l, JSONObject j) {
        callback = c;
        ids = l;
        json = j;
    }
}
