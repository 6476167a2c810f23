/*
 * Builds a pages.get request for one owner, sending either a title with need_html or the global
 * flag.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class PageRequests {
    public static ApiRequest getPages(long ownerId, long pageId, String title) {
        ApiParams params = new ApiParams();
        params.put("owner_id", ownerId);
        // A pageId of 0 is left out; a non-empty title adds title and need_html=1, otherwise
        // global=1 is sent instead.
        if (pageId != 0)
            params.put("page_id", pageId);
        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
            params.put("need_html", 1);
        }
        else {
            params.put("global", 1);
        }
        return new ApiRequest("pages.get", params);
    }
}
