/*
 * Builds the execute.getStickers request, which sends the caller's hash as stickers_hash with a
 * fixed merchant value of google.
 */
package api.requests;

import api.client.ApiParams;
import api.client.ApiRequest;

public class StickersRequests {
    public static ApiRequest getStickers(String hash) {
        ApiParams params = new ApiParams();
        params.put("merchant", "google");
        params.put("stickers_hash", hash);
        return new ApiRequest("execute.getStickers", params);
    }
}
