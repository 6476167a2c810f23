/*
 * Builds a status.set POST request and chooses group_id or user_id from the sign of ownerId.
 */
package api.requests;

import api.client.ApiParams;
import api.client.ApiRequest;

public class StatusRequests {
    public static ApiRequest setStatus(long ownerId, String text) {
        ApiParams params = new ApiParams();
        // Negative ids are groups and are sent with the sign flipped, so -15 gives group_id=15.
        // Zero and positive ids go out as user_id.
        if( ownerId < 0 )
            params.put("group_id", -ownerId);
        else
            params.put("user_id", ownerId);
        params.put("text", text);
        return new ApiRequest("status.set", params, ApiRequest.HttpMethod.POST);
    }
}
