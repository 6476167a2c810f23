/*
 * Builds a pages.get request whose parameters depend on whether a page id and a title are
 * supplied.
 */
package api.requests;

import android.text.TextUtils;

import api.client.ApiParams;
import api.client.ApiRequest;

public class PagesRequests {
    public static ApiRequest getPages(long gid, long pageId, String title) {
        ApiParams params = new ApiParams();
        params.put("owner_id", gid);
        // A pageId of 0 means no page id, so the key is omitted. A non-empty title adds title and
        // need_html, and otherwise global=1 is sent instead.
        if(pageId != 0)
            params.put("page_id", pageId);
        if(!TextUtils.isEmpty(title)) {
            params.put("title", title);
            params.put("need_html", 1);
        }
        else
            params.put("global", 1);
        return new ApiRequest("pages.get", params);
    }
}
