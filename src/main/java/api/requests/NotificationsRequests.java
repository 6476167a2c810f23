/*
 * Builds notification requests. getNotifications always limits results to the last thirty days and
 * adds filters and a cursor only when they are given.
 */
package api.requests;

import android.text.TextUtils;

import api.client.ApiParams;
import api.client.ApiRequest;
import api.client.DateFormatter;

public class NotificationsRequests {
    public static ApiRequest getNotifications(int count, String types, String offset) {
        ApiParams params = new ApiParams();
        params.put("count", count);
        if(!TextUtils.isEmpty(types))
            params.put("filters", types);
        if(!TextUtils.isEmpty(offset))
            params.put("start_from", offset);
        // Thirty times DateFormatter.DAY_MILLIS is subtracted from the current time in
        // milliseconds, then the result is divided by 1000 so start_time is sent in seconds.
        long timeOffset = (System.currentTimeMillis() - DateFormatter.DAY_MILLIS * 30L);
        params.put("start_time", timeOffset / 1000L);
        return new ApiRequest("execute.notifications_get", params);
    }

    public static ApiRequest markAsViewed() {
        return new ApiRequest("notifications.markAsViewed");
    }
}
