/*
 * Shows a group's details as a list of sections, main facts, links and contacts, built only from
 * cached data with no network request. onCreate reads the group id and an optional scroll target
 * from the arguments. onActivityCreated takes the full group from the cache, fills the adapter,
 * sets up the list and the action bar, and on a first start jumps to the links or contacts
 * section. Taps are handed back to the adapter to open the item.
 */
package app.fragments;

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

import app.adapter.ProfileInfoAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.vk.model.Group3;
import app.vk.model.User;
import app.ui.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoFragment extends BaseListFragment implements RecyclerScrollHelper.OnItemClickListener,
		RecyclerScrollHelper.OnScrollPositionListener
{
	/**
	 * Full group record from the cache; when it is absent the list stays empty and the subtitle is
	 * blank.
	 */
	Group3 group;

	private long groupId;
	private ProfileInfoAdapter infoAdapter;
	private RecyclerScrollHelper recyclerHelper;
	private String scrollTarget;
	private View toolbarView;

	/**
	 * Clears the adapter, then, when a group is present, always adds main, links and contacts in
	 * that order, even if a section gets no rows, so the section indices used for scrolling stay
	 * the same. A row is added only for a non-empty field.
	 */
	private void fillInfoItems()
	{
		infoAdapter.clearSections();
		if (group == null) return;

		int sectionMain = infoAdapter.addSection(null, null);
		List<ProfileInfoAdapter.ProfileInfoItem> items = new ArrayList<>();
		if (!TextUtils.isEmpty(group.description))
			items.add(new ProfileInfoAdapter.ProfileInfoItem(getString(R.string.profile_title_description), group
					.description, null));
		if (!TextUtils.isEmpty(group.site))
			items.add(new ProfileInfoAdapter.ProfileInfoItem(getString(R.string.profile_title_site), group.site, null));
		if (group.city != null && !TextUtils.isEmpty(group.city.title))
			items.add(new ProfileInfoAdapter.ProfileInfoItem(getString(R.string.profile_title_city), group.city.title, null));
		if (group.country != null && !TextUtils.isEmpty(group.country.title))
			items.add(new ProfileInfoAdapter.ProfileInfoItem(getString(R.string.profile_title_country), group.country.title, null));
		if (!items.isEmpty()) infoAdapter.setSectionItems(sectionMain, items);

		int sectionLinks = infoAdapter.addSection(getString(R.string.profile_section_links), null);
		items = new ArrayList<>();
		if (group.links != null)
			for (Group3.GroupLink link : group.links)
			{
				// Each link row carries the link's name, description, picture and url.
				items.add(new ProfileInfoAdapter.ProfileInfoItem(3, link.name, link
						.description, link.photo100, link.url));
			}
		if (!items.isEmpty()) infoAdapter.setSectionItems(sectionLinks, items);

		int sectionContacts = infoAdapter.addSection(getString(R.string.profile_section_group_contacts), null);
		items = new ArrayList<>();
		if (group.contacts != null)
			for (Group3.Contact contact : group.contacts)
			{
				// contacts whose user is not cached are skipped
				User cu = CacheManager.getUserCache2().get(contact.userId);
				if (cu == null) continue;
				items.add(new ProfileInfoAdapter.ProfileInfoItem(2, cu.getFullName(),
						contact.description, cu.photo100, cu.id));
			}
		if (!items.isEmpty()) infoAdapter.setSectionItems(sectionContacts, items);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Taken from the cache as it stands; nothing here refreshes it.
		group = CacheManager.getGroupFullCache().get(groupId);
		infoAdapter = new ProfileInfoAdapter();
		super.onActivityCreated(savedInstanceState);
		fillInfoItems();

		AppCompatActivity a = (AppCompatActivity) getActivity();
		if (a != null)
		{
			ActionBar actionBar = a.getSupportActionBar();
			actionBar.setTitle(R.string.title_profile_info);
			actionBar.setSubtitle(group == null? null : group.name);
			ThemeUtils.getActionBarDrawable(a);
			toolbarView = a.findViewById(R.id.toolbar);
			infoAdapter.adjustListPadding(toolbarView, null, null);
		}

		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(infoAdapter);
		recyclerHelper = new RecyclerScrollHelper(recyclerView, this);

		// Only on a first start, so a restored screen is not pushed back to the section.
		if (savedInstanceState == null)
		{
			// Sections 1 and 2 are links and contacts, in the order fillInfoItems adds them.
			if ("links".equals(scrollTarget)) recyclerView.scrollToPosition(infoAdapter.getSectionOffset(1));
			else if ("contacts".equals(scrollTarget)) recyclerView.scrollToPosition(infoAdapter.getSectionOffset(2));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		groupId = args.getLong("group_id");
		scrollTarget = args.getString("scroll_to");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container != null) container.setPadding(0, 0, 0, 0);
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
		return v;
	}

	@Override
	public boolean isFabShown()
	{
		// Always reports false and changes nothing.
		return false;
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position)
	{
		// The adapter decides what opening a row does, from the data the row carries.
		ProfileInfoAdapter.ProfileInfoItem item = infoAdapter.getItem(position);
		infoAdapter.openItem(item);
	}

	@Override
	public void onScrolled(int dx, int dy, boolean reverse)
	{
		// Moves the toolbar with the list's vertical scroll.
		RecyclerScrollHelper.translateHeader(toolbarView, null, dy, reverse);
	}
}
