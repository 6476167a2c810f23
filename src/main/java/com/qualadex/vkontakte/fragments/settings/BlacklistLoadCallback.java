/*
 * Turns a getBanned reply into User objects and loads them into section 0 of the fragment's
 * adapter, replacing the section for NewData and appending for OldData. It then saves the whole
 * section to the file cache under fragment.cacheKey(). Both the success and error paths clear the
 * loading flag and stop the spinner, so another load can start.
 */
package com.qualadex.vkontakte.fragments.settings;

import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.attachment.User;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.ui2.DataState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

class BlacklistLoadCallback extends ApiCallback {
    final BlacklistFragment fragment;
    final DataState loadMode;

    BlacklistLoadCallback(BlacklistFragment fragment, DataState loadMode) {
        this.fragment = fragment;
        this.loadMode = loadMode;
    }

    @Override
    public void onError(ApiError error) {
        fragment.loading = false;
        fragment.refreshLayout.setRefreshing(false);
        super.onError(error);
    }

    @Override
    public void onSuccess(ApiResponse response) {
        try {
            // JSONObject.getJSONArray throws JSONException when the key is missing or not an
            // array. The catch below takes that exception, and finally still resets the state.
            JSONArray data = response.json.getJSONArray("response");
            if (data == null)
                return;
            List<User> users = new ArrayList<>(data.length());
            for (int i = 0; i < data.length(); i++) {
                User user = new User(data.getJSONObject(i));
                users.add(user);
            }

            if (loadMode == DataState.NewData)
                fragment.adapter.setItems(0, new ArrayList(users));
            else
                fragment.adapter.appendItems(0, new ArrayList(users));

            // The whole section is saved, not just this page, so the cache holds every loaded
            // page, and onActivityCreated shows all of them on the next open.
            CacheManager.getFileStore().save(fragment.cacheKey(), fragment.adapter.getSectionItems(0));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // This block runs after the early return and after any parse failure too, so the
            // loading flag never stays set after a reply.
            fragment.loading = false;
            fragment.refreshLayout.setRefreshing(false);
        }
    }
}
