/*
 * Takes the reply to the profile request, keeps its "response" object on the fragment and redraws
 * the profile screen from it; any failure is only logged.
 */
package com.qualadex.vkontakte.fragments.settings;

import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;

class ProfileInfoCallback extends ApiCallback {

    final ProfileInfoFragment fragment;

    ProfileInfoCallback(ProfileInfoFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onResponse(ApiResponse response) {

        try {
            // If the reply has no "response" object, profileJson becomes null and buildScreen stops
            // after adding its first category.
            fragment.profileJson = response.json.optJSONObject("response");
            fragment.buildScreen(fragment.profileJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
