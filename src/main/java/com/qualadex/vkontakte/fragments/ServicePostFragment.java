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
        // The filter and owner id are both part of the key, so suggested and postponed lists for
        // different owners are cached apart.
        return "service_posts_" + filter + ownerId;
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) A();
        if (activity == null)
            return;
        // Any filter other than "suggests", including null, is titled as postponed.
        if ("suggests".equals(filter))
            activity.z().A(R.string.title_suggested_news);
        else
            activity.z().A(R.string.title_postponed);
        activity.z().z(null);
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        // Arguments are read before super.v0, because the base class may build the request or
        // cache key from ownerId and filter at that point.
        Bundle bundle = F();
        ownerId = bundle.getLong("owner_id", 0L);
        filter = bundle.getString("filter");
        super.v0(savedInstanceState);
    }

    @Override
    public View z0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_list_refresh, viewGroup, false);
        return root;
    }
}
