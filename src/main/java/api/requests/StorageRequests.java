/*
 * Builds storage requests: setStorageValue writes one key by POST, and getCollections calls an
 * execute method with empty params.
 */
package api.requests;

import android.text.TextUtils;

import api.client.ApiParams;
import api.client.ApiRequest;

public class StorageRequests {
    public static ApiRequest setStorageValue(String key, String value, boolean global) {
        ApiParams params = new ApiParams();
        params.put("key", key);
        // value is omitted when null or empty, so the request then carries only the key. global=1
        // is added only when global is true.
        if(!TextUtils.isEmpty(value))
            params.put("value", value);
        if(global)
            params.put("global", 1);
        return new ApiRequest("storage.set", params, ApiRequest.HttpMethod.POST);
    }

    public static ApiRequest getCollections() {
        return new ApiRequest("execute.getCollections", new ApiParams());
    }
}
