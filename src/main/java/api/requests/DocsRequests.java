/*
 * Builds document requests for listing, deleting, getting upload servers and saving an uploaded
 * file; each returns an unsent ApiRequest.
 */
package api.requests;

import org.json.JSONObject;

import app.vk.api.ApiParams;
import app.vk.api.ApiRequest;

public class DocsRequests {
    public static ApiRequest deleteDoc(long j, long j2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("owner_id", j);
        apiParams.put("doc_id", j2);
        return new ApiRequest("docs.delete", apiParams);
    }

    public static ApiRequest getDocs(long j, int i, int i2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("owner_id", j);
        apiParams.put("offset", i);
        apiParams.put("count", i2);
        return new ApiRequest("docs.get", apiParams);
    }

    public static ApiRequest getMessagesUploadServer(String str, long j) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("type", str);
        apiParams.put("peer_id", j);
        return new ApiRequest("docs.getMessagesUploadServer", apiParams);
    }

    public static ApiRequest getWallUploadServer(long j) {
        ApiParams apiParams = new ApiParams();
        // Only a negative j adds group_id, negated, so -7 sends 7; zero or a positive j sends the
        // request with no parameters.
        if (j < 0) {
            apiParams.put("group_id", -j);
        }
        return new ApiRequest("docs.getWallUploadServer", apiParams);
    }

    public static ApiRequest saveDoc(String str, String str2) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("title", str2);
        // str must be JSON with a string "file" field; if parsing fails or the field is missing,
        // an IllegalArgumentException is thrown and no request is built.
        try {
            apiParams.put("file", new JSONObject(str).getString("file"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Upload response has no file field", e);
        }
        return new ApiRequest("docs.save", apiParams);
    }
}
