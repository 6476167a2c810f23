/*
 * Wall list for a community's suggested or postponed posts, set up from its arguments. onCreate
 * reads owner_id and filter before the base class's onCreate runs, the cache key combines both
 * values, and the action bar title shows suggested news for the "suggests" filter and postponed
 * for anything else. The list itself is left to BaseWallFragment.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualadex.vkontakte.R;
import androidx.appcompat.app.AppCompatActivity;

public class ServicePostFragment extends BaseWallFragment {

    @Override
    protected String getCacheKey() {
        // Filter "suggests" with owner -5 gives "service_posts_suggests-5", so each filter and
        // owner has its own cache.
        return "service_posts_" + filter + ownerId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;
        // Any other filter, including null, gets the postponed title.
        if ("suggests".equals(filter))
            activity.getSupportActionBar().setTitle(R.string.title_suggested_news);
        else
            activity.getSupportActionBar().setTitle(R.string.title_postponed);
        activity.getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // A missing owner_id becomes 0 and a missing filter becomes null. The arguments bundle
        // itself must be present.
        ownerId = bundle.getLong("owner_id", 0L);
        filter = bundle.getString("filter");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Only the layout is inflated here, and no views are looked up.
        View root = layoutInflater.inflate(R.layout.fragment_list_refresh, viewGroup, false);
        return root;
    }
}
