package com.qualadex.vkontakte.api;

import org.json.JSONObject;

/**
 * A successful answer to one request. json is the whole answer, so callers read its "response"
 * key.
 */
public class ApiResponse {
    public final ApiRequest request;
    public final JSONObject json;

    public ApiResponse(ApiRequest request, JSONObject json) {
        this.request = request;
        this.json = json;
    }
}
