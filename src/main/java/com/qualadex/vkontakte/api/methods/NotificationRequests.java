/*
 * Builds requests to fetch notifications and to mark them viewed.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.TimeUtils;

public class NotificationRequests {
    /**
     * count is always sent, while filters and startFrom are sent only when non-empty. start_time
     * divides the millisecond difference by 1000, so the server gets seconds.
     */
    public static ApiRequest getNotifications(int count, String filters, String startFrom) {
        ApiParams params = new ApiParams();

        params.put("count", count);
        if (!TextUtils.isEmpty(filters))
            params.put("filters", filters);
        if (!TextUtils.isEmpty(startFrom))
            params.put("start_from", startFrom);
        // exclude old actions (over 30 days)
        params.put("start_time", (System.currentTimeMillis() - TimeUtils.dayMillis * 30L) / 1000L);

        return new ApiRequest("execute.notifications_get", params);
    }
    public static ApiRequest markNotificationsAsViewed() {
        return new ApiRequest("notifications.markAsViewed");
    }
}
