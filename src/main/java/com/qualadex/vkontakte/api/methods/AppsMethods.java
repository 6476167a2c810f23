/*
 * Builds the single parameterless request for the execute.getApps script.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiRequest;

public class AppsMethods {

    public static ApiRequest getApps() {
        return new ApiRequest("execute.getApps");
    }

}
