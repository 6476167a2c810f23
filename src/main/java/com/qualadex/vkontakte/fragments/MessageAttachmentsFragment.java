/*
 * Shows the attachments shared in one conversation as three swipeable tabs: photos, links and
 * documents. Each tab is a child fragment that pages through the history-attachments request for a
 * single peer id. The outer fragment reads peer_id from its arguments, sets up the pager adapter
 * on the child fragment manager and binds the tab strip. Each tab tracks its position with three
 * fields: a next_from cursor, an endReached flag and a loading flag. Its first load (NewData)
 * replaces the list, and scroll-driven loads (OldData) append to it. Saved state stores the items
 * as JSON through BundleCache together with the cursor, so a recreated tab restores its list
 * without a request.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.AlbumPhotoAdapter;
import com.qualadex.vkontakte.adapter.DocAdapter;
import com.qualadex.vkontakte.adapter.LinkAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.LinkAttachment;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.DocActions;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.SlidingTabLayout;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host fragment; it does no loading itself and only sets up the pager, the tab strip and the
 * action bar.
 */
public class MessageAttachmentsFragment extends BaseRequestFragment {
    /**
     * Read from the arguments in onActivityCreated and copied into each tab's arguments by
     * getItem.
     */
    private long peerId;

    private AttachmentsPagerAdapter pagerAdapter;
    /**
     * Fresh instances are made on every onCreateView; the pager adapter hands them out only for
     * positions it is not already tracking.
     */
    private PhotosFragment photosFragment;
    private DocsFragment docsFragment;
    private LinksFragment linksFragment;

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * The weak references let the adapter find tabs it has already shown without keeping them
     * alive; the array length of 3 fixes the tab count returned by getCount.
     */
    class AttachmentsPagerAdapter extends FragmentPagerAdapter {
        WeakReference<Fragment>[] fragments = new WeakReference[3];

        public AttachmentsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Title order must match the order in getItem: 0 is photos, 1 is links, 2 is docs.
            switch (position) {
                case 0:
                    return getString(R.string.title_photos);
                case 1:
                    return getString(R.string.fave_link);
                case 2:
                    return getString(R.string.title_docs);
            }
            // Reached only for positions outside 0 to 2, which getCount never reports.
            return "ERROR";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem can return a fragment the FragmentManager restored by tag
            // without calling getItem, so recording it here keeps getExistingFragment pointing at
            // the fragment actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = new WeakReference<>(fragment);
            return fragment;
        }


        @Override
        public Fragment getItem(int position) {
            // Runs only when the FragmentPagerAdapter has no fragment for this position; a
            // tracked, still-reachable fragment is returned as is.
            Fragment fragment = getExistingFragment(position);
            if (fragment == null) {
                // Each tab gets its own copy of the outer arguments, with peer_id written
                // explicitly so the tab can read it in its own onActivityCreated.
                Bundle args = new Bundle(getArguments());
                args.putLong("peer_id", peerId);
                if (position == 0) {
                    fragment = photosFragment;
                } else if (position == 1) {
                    fragment = linksFragment;
                } else if (position == 2) {
                    fragment = docsFragment;
                }
                fragment.setArguments(args);
                fragments[position] = new WeakReference<>(fragment);
            }
            return fragment;
        }

        /**
         * Returns null both when the position was never instantiated and when its fragment has
         * been collected.
         */
        public Fragment getExistingFragment(int position) {
            return fragments[position] == null ? null : fragments[position].get();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // peer_id must be set before the adapter can call getItem, and the adapter is attached
        // before setViewPager so the tab strip receives a pager that already has pages and titles.
        peerId = getArguments().getLong("peer_id");
        pagerAdapter = new AttachmentsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        super.onActivityCreated(savedInstanceState);
        // The action bar is only touched while attached to an activity; the subtitle is cleared so
        // nothing from a previous screen stays visible.
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_message_attachments);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeHelper.applyActionBarBackground(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zeroing the container padding lets the pager layout fill the whole container.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);

        // Built with the view, so a recreated view gets new tab instances for getItem to hand out.
        photosFragment = new PhotosFragment();
        docsFragment = new DocsFragment();
        linksFragment = new LinksFragment();
        return view;
    }

    /**
     * Documents tab; its loading, paging and state logic matches the other two tabs, with DocItem
     * as the item type.
     */
    public static class DocsFragment extends BaseRequestFragment
            implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener,
            RecyclerScrollController.LoadMoreListener {
        private DocAdapter adapter;
        private long peerId;

        /**
         * Cursor for the next page; null asks for the first page. An empty or missing value from
         * the server sets endReached.
         */
        private String nextFrom;
        private boolean endReached;
        private boolean loading;

        private View toolbar;
        private View tabs;

        private void loadItems(final DataFreshness freshness) {
            // Calls made while a request is in flight are dropped, so a burst of load-more events
            // yields one request.
            if (loading)
                return;
            // A NewData load restarts paging from the first page and re-enables onLoadMore.
            if (freshness == DataFreshness.NewData) {
                nextFrom = null;
                endReached = false;
            }
            loading = true;
            sendRequest(Session.messageRequests.getHistoryAttachments(peerId, "doc", nextFrom), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) throws JSONException {
                    loading = false;
                    JSONObject wrappedResponse = response.json.getJSONObject("response");
                    // optString yields an empty string when next_from is absent. A reply with a
                    // non-empty cursor lets the next OldData call send it back; a reply without
                    // one sets endReached and stops further paging.
                    nextFrom = wrappedResponse.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) {
                        endReached = true;
                    }

                    // Each item wraps its payload under "attachment"; the cast relies on the "doc"
                    // request returning only documents.
                    JSONArray items = wrappedResponse.getJSONArray("items");
                    List<DocItem> docs = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        JSONObject attachment = item.optJSONObject("attachment");
                        docs.add((DocItem) Attachment.parseAttachment(attachment));
                    }

                    // NewData replaces the adapter's list, while OldData appends the next page
                    // after the existing items.
                    if (freshness == DataFreshness.NewData)
                        adapter.setItems(docs);
                    else
                        adapter.appendItems(docs);
                }

                @Override
                public void onError(ApiError error) {
                    // Clearing the flag on failure lets a later scroll or reload try again.
                    loading = false;
                    super.onError(error);
                }
            });
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // BundleCache.putArray returns a string stored in the bundle in place of the JSON
            // array; onActivityCreated turns it back into items with getJsonArray.
            super.onSaveInstanceState(outState);
            if (adapter != null) {
                if (adapter.getItems() != null) {
                    outState.putString("attachments",
                            BundleCache.putArray(AttachmentRenderer.toJsonArray(adapter.getItems())));
                }
                adapter.saveState(outState);
            }

            // Saved so a restored tab resumes paging from the same cursor instead of reloading
            // from the start.
            outState.putBoolean("nothingToLoad", endReached);
            outState.putString("next_from", nextFrom);
        }

        @Override
        public void onLoadMore() {
            if (!endReached)
                loadItems(DataFreshness.OldData);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // peer_id is put into the arguments by the pager adapter's getItem.
            peerId = getArguments().getLong("peer_id");

            adapter = new DocAdapter();
            // On restore, the flags, adapter state and items come from the bundle; filterByType
            // keeps only DocItem entries for this adapter.
            if (savedInstanceState != null) {
                endReached = savedInstanceState.getBoolean("nothingToLoad");
                nextFrom = savedInstanceState.getString("next_from");

                adapter.restoreState(savedInstanceState);

                List<Attachment> parsedDocs = AttachmentRenderer.parseAttachments(
                        BundleCache.getJsonArray(savedInstanceState.getString("attachments")));
                adapter.setItems(AttachmentRenderer.filterByType(parsedDocs, DocItem.class));
            }

            // super runs after the adapter exists and before recyclerView, set in onCreateView, is
            // configured.
            super.onActivityCreated(savedInstanceState);


            // The toolbar and the tab strip are looked up in the activity's view tree because this
            // tab's own layout holds only the list.
            toolbar = getActivity().findViewById(R.id.toolbar);
            tabs = getActivity().findViewById(R.id.tabs);

            // Passes the header views to the adapter together with the list.
            adapter.attachHeightSync(toolbar, tabs, null);

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
            recyclerView.setAdapter(adapter);

            // The controller reports clicks, scroll offsets and load-more requests back to this
            // fragment through its three listener interfaces.
            new RecyclerScrollController(recyclerView, this);

            // Only a fresh start triggers a request; a restored tab shows its saved items.
            if (savedInstanceState == null)
                loadItems(DataFreshness.NewData);
        }

        @Override
        public void onItemClick(RecyclerView parent, View view, int position) {
            DocItem doc = adapter.getItemAt(position);
            // Images and GIFs get an in-app preview; other documents go to DocActions.downloadDocument.
            if (doc.isImage() || doc.isGif())
                AttachmentRenderer.showDocumentPreview(getActivity(), doc);
            else
                DocActions.downloadDocument(getActivity(), doc);
        }


        @Override
        public void onScrollOffset(int dy, int totalDy, boolean animate) {
            // Moves the toolbar and tabs by the accumulated scroll distance, so the header slides
            // with the list.
            RecyclerScrollController.slideHeader(toolbar, tabs, totalDy, animate);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container != null) {
                container.setPadding(0, 0, 0, 0);
            }
            View view = inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
            return view;
        }
    }

    /**
     * Links tab; unlike the other tabs it saves no adapter state beyond the items and appends
     * pages with addItems.
     */
    public static class LinksFragment extends BaseRequestFragment
            implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener,
            RecyclerScrollController.LoadMoreListener {
        private LinkAdapter adapter;
        private long peerId;

        private String nextFrom;
        private boolean endReached;
        private boolean loading;

        private View toolbar;
        private View tabs;


        private void loadItems(final DataFreshness freshness) {
            if (loading)
                return;
            if (freshness == DataFreshness.NewData) {
                nextFrom = null;
                endReached = false;
            }
            loading = true;
            // Same paging as the documents tab, with the request filtered to the "link" type.
            sendRequest(Session.messageRequests.getHistoryAttachments(peerId, "link", nextFrom), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) throws JSONException {
                    loading = false;
                    JSONObject wrappedResponse = response.json.getJSONObject("response");
                    nextFrom = wrappedResponse.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) {
                        endReached = true;
                    }

                    JSONArray items = wrappedResponse.getJSONArray("items");
                    List<LinkAttachment> links = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        JSONObject attachment = item.optJSONObject("attachment");
                        // The cast relies on the "link" request returning only link attachments.
                        links.add((LinkAttachment) Attachment.parseAttachment(attachment));
                    }

                    if (freshness == DataFreshness.NewData)
                        adapter.setItems(links);
                    else
                        adapter.addItems(links);
                }

                @Override
                public void onError(ApiError error) {
                    loading = false;
                    super.onError(error);
                }
            });
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Items are saved only when the adapter exists and holds a list; the cursor and flag
            // are saved in every case.
            if (adapter != null && adapter.getItems() != null) {
                outState.putString("attachments",
                        BundleCache.putArray(AttachmentRenderer.toJsonArray(adapter.getItems())));
            }

            outState.putBoolean("nothingToLoad", endReached);
            outState.putString("next_from", nextFrom);
        }

        @Override
        public void onLoadMore() {
            if (!endReached)
                loadItems(DataFreshness.OldData);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            peerId = getArguments().getLong("peer_id");

            adapter = new LinkAdapter();
            if (savedInstanceState != null) {
                endReached = savedInstanceState.getBoolean("nothingToLoad");
                nextFrom = savedInstanceState.getString("next_from");

                // Restored items are filtered down to LinkAttachment before being given to the
                // adapter.
                List<Attachment> parsedAttaches = AttachmentRenderer.parseAttachments(
                        BundleCache.getJsonArray(savedInstanceState.getString("attachments")));
                adapter.setItems(AttachmentRenderer.filterByType(parsedAttaches, LinkAttachment.class));
            }

            super.onActivityCreated(savedInstanceState);

            toolbar = getActivity().findViewById(R.id.toolbar);
            tabs = getActivity().findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbar, tabs, null);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
            recyclerView.setAdapter(adapter);

            new RecyclerScrollController(recyclerView, this);

            if (savedInstanceState == null)
                loadItems(DataFreshness.NewData);
        }

        @Override
        public void onItemClick(RecyclerView parent, View view, int position) {
            // The clicked link's url is passed to LinkHandler.
            LinkHandler.openLink(adapter.getItem(position).url);
        }


        @Override
        public void onScrollOffset(int dy, int totalDy, boolean animate) {
            RecyclerScrollController.slideHeader(toolbar, tabs, totalDy, animate);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container != null) {
                container.setPadding(0, 0, 0, 0);
            }
            View view = inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
            return view;
        }
    }

    /**
     * Photos tab, laid out as a grid whose column count comes from resources.
     */
    public static class PhotosFragment extends BaseRequestFragment
            implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener,
            RecyclerScrollController.LoadMoreListener {
        private AlbumPhotoAdapter adapter;
        private long peerId;

        private String nextFrom;
        private boolean endReached;
        private boolean loading;

        private View toolbar;
        private View tabs;

        private void loadItems(final DataFreshness freshness) {
            if (loading)
                return;
            if (freshness == DataFreshness.NewData) {
                nextFrom = null;
                endReached = false;
            }
            loading = true;
            // Same paging as the other tabs, with the request filtered to the "photo" type.
            sendRequest(Session.messageRequests.getHistoryAttachments(peerId, "photo", nextFrom), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) throws JSONException {
                    loading = false;
                    JSONObject wrappedResponse = response.json.getJSONObject("response");
                    nextFrom = wrappedResponse.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) {
                        endReached = true;
                    }

                    JSONArray items = wrappedResponse.getJSONArray("items");
                    // Kept as Attachment without a cast, so any attachment type in the reply
                    // is accepted.
                    List<Attachment> photos = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        JSONObject attachment = item.optJSONObject("attachment");
                        photos.add(Attachment.parseAttachment(attachment));
                    }

                    if (freshness == DataFreshness.NewData)
                        adapter.setItems(photos);
                    else
                        adapter.appendItems(photos);
                }

                @Override
                public void onError(ApiError error) {
                    loading = false;
                    super.onError(error);
                }
            });
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (adapter != null) {
                if (adapter.getItems() != null) {
                    outState.putString("attachments",
                            BundleCache.putArray(AttachmentRenderer.toJsonArray(adapter.getItems())));
                }
                adapter.saveState(outState);
            }

            outState.putBoolean("nothingToLoad", endReached);
            outState.putString("next_from", nextFrom);
        }


        @Override
        public void onLoadMore() {
            if (!endReached)
                loadItems(DataFreshness.OldData);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            peerId = getArguments().getLong("peer_id");
            // Column count is read once and used both by the adapter and by the span lookup below.
            final int columns = getResources().getInteger(R.integer.album_num_columns);
            // A new adapter is made only when none exists yet; in that case, with no saved state,
            // the first page is requested here, before super.onActivityCreated.
            if (adapter == null) {
                adapter = new AlbumPhotoAdapter(columns);
                if (savedInstanceState == null)
                    loadItems(DataFreshness.NewData);
            }

            // Restored items replace whatever the adapter held, unfiltered, so all saved
            // attachment types come back.
            if (savedInstanceState != null) {
                endReached = savedInstanceState.getBoolean("nothingToLoad");
                nextFrom = savedInstanceState.getString("next_from");

                adapter.restoreState(savedInstanceState);

                List<Attachment> parsedAttaches = AttachmentRenderer.parseAttachments(
                        BundleCache.getJsonArray(savedInstanceState.getString("attachments")));
                adapter.setItems(parsedAttaches);
            }

            super.onActivityCreated(savedInstanceState);

            toolbar = getActivity().findViewById(R.id.toolbar);
            tabs = getActivity().findViewById(R.id.tabs);
            adapter.attachHeightSync(toolbar, tabs, null);

            GridLayoutManager glm = new GridLayoutManager(getActivity(), columns);
            // span type -1 takes the full row, 0 takes a single cell
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example with 3 columns: three items of type 0 share one row at span 1 each,
                    // while an item of type -1 spans all 3 cells.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case -1:
                            return columns;
                    }
                    return -1;
                }
            });

            recyclerView.setLayoutManager(glm);
            recyclerView.setAdapter(adapter);
            new RecyclerScrollController(recyclerView, this);
        }

        @Override
        public void onItemClick(RecyclerView parent, View view, int position) {
            // The adapter's items are narrowed to photos, and toItemPosition converts the clicked
            // adapter position into the start index passed to the photo feed.
            final List<Photo> photos = AttachmentRenderer.filterByType(adapter.getItems(), Photo.class);
            Navigator.openPhotoFeed(photos, adapter.toItemPosition(position));
        }


        @Override
        public void onScrollOffset(int dy, int totalDy, boolean animate) {
            // Same header sliding as the other two tabs.
            RecyclerScrollController.slideHeader(toolbar, tabs, totalDy, animate);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Like the other tabs, this uses the fragment_list layout; only the layout manager set
            // in onActivityCreated makes it a grid.
            if (container != null)
                container.setPadding(0, 0, 0, 0);

            View view = inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
            return view;
        }
    }


}
