/*
 * Shows a community's cached full profile as a sectioned list: a main block with description and
 * site, then the community's links and its contact people. onCreate reads the group id and an
 * optional scroll target from the arguments. onActivityCreated looks the profile up in the group
 * cache, fills a ProfileAdapter through addSections, sets up the action bar, and attaches the
 * adapter to the list that onCreateView inflated. Clicks are handed back to the adapter to open
 * the tapped row, and scroll offsets slide the toolbar. Nothing is fetched here, so a profile
 * missing from the cache gives an empty list.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.ProfileAdapter;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.GroupFullProfile;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoFragment extends BaseListFragment
        implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener {

    private long groupId;
    /**
     * Either "links" or "contacts" picks an initial scroll target. Any other value, including null
     * when the argument is absent, leaves the list at the top.
     */
    private String scrollTo;
    GroupFullProfile group;

    private ProfileAdapter adapter;
    private View toolbar;

    /**
     * Rebuilds the adapter from group, clearing first so a repeated call does not stack sections.
     * Sections are added in a fixed order (main, links, contacts), and the section indexes used
     * for scrolling in onActivityCreated rely on that order.
     */
    private void addSections() {
        adapter.clearSections();
        if (group == null)
            return;

        // main profile info
        int sectionId = adapter.addSection(null, null);
        List<ProfileAdapter.ProfileInfo> items = new ArrayList<>();

        if (!TextUtils.isEmpty(group.description)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_description),
                    group.description, null);
            items.add(item);
        }

        if (!TextUtils.isEmpty(group.site)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_site),
                    group.site, null);
            items.add(item);
        }
        final long groupId = group.id;

        // Each section is registered even when it has no rows. setSectionItems is called only for
        // a non-empty list.
        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // links
        sectionId = adapter.addSection(getString(R.string.profile_section_links), null);
        items = new ArrayList<>();
        List<GroupFullProfile.GroupLink> links = group.links;
        // A null links list just leaves the links section without rows.
        if (links != null)
            for (GroupFullProfile.GroupLink link: links) {
                ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(3,
                        link.name, link.desc, link.photo100, link.url);
                items.add(item);
            }

        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // contacts
        sectionId = adapter.addSection(getString(R.string.profile_section_group_contacts), null);
        items = new ArrayList<>();
        List<GroupFullProfile.GroupContact> contacts = group.contacts;
        if (contacts != null)
            for (GroupFullProfile.GroupContact c: contacts) {
                // Contact people come only from the user cache. A contact whose user is not cached
                // is left out.
                User contact = CacheManager.getUserCache().getUser(c.userId);
                if (contact == null)
                    continue;

                ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(2,
                        contact.getFullName(), c.desc, contact.photo100, Long.valueOf(contact.id));
                items.add(item);
            }

        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both group and adapter must be ready before addSections runs below. A group that is not
        // cached leaves group null, and addSections stops after clearing.
        group = CacheManager.getGroupFullCache().getGroupFull(groupId);
        adapter = new ProfileAdapter();
        super.onActivityCreated(savedInstanceState);

        addSections();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle(R.string.title_profile_info);
            actionBar.setSubtitle(group == null ? null : group.name);
            ThemeHelper.applyActionBarBackground(activity);

            toolbar = activity.findViewById(R.id.toolbar);

            adapter.bindHeightToViews(toolbar, null, null);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);

        // The jump happens only on first creation, not when the fragment is restored from saved
        // state. Indexes 1 and 2 are the links and contacts sections, the second and third that
        // addSections adds.
        if (savedInstanceState == null) {
            // Scroll to links or contacts
            if ("links".equals(scrollTo))
                recyclerView.scrollToPosition(adapter.getSectionOffset(1));
            else if ("contacts".equals(scrollTo))
                recyclerView.scrollToPosition(adapter.getSectionOffset(2));
        }
    }

    @Override
    public void onItemClick(RecyclerView l, View v, int position) {
        adapter.openItem(adapter.getItem(position));
    }

    @Override
    public void onScrollOffset(int y, int oldY, boolean animate) {
        RecyclerScrollController.slideHeader(toolbar, null, oldY, animate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must be non-null here. A missing group_id reads as 0.
        groupId = args.getLong("group_id");
        scrollTo = args.getString("scroll_to");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any padding on the hosting container so the list can reach its edges.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // recyclerView is inherited from BaseListFragment. onActivityCreated configures it, so it
        // has to be assigned here first.
        recyclerView = view.findViewById(R.id.dataList);
        return view;
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

}
