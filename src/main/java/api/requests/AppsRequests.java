/*
 * Builds the parameterless request for the execute.getApps server procedure.
 */
package api.requests;

import app.vk.api.ApiRequest;

public class AppsRequests {
    public static ApiRequest getApps() {
        return new ApiRequest("execute.getApps");
    }
}
