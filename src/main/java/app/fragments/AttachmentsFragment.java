/*
 * Shows the photos, links and documents of one conversation peer, taken from the "peer_id"
 * argument, as three swipeable tabs. onCreateView creates one instance of each child fragment, and
 * the pager adapter hands them out by position with a copy of the parent's arguments. Each child
 * pages through history attachments of a single type using the server's "next_from" cursor.
 * Loading and endReached flags prevent overlapping or needless requests. Each child saves its
 * items, cursor and flags in its instance state, so a recreated child shows its list without
 * fetching again.
 */
package app.fragments;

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
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.AlbumPhotoAdapter;
import app.adapter.DocAdapter;
import app.adapter.LinkListAdapter;
import app.attachments.AttachmentViews;
import app.attachments.DownloadHelper;
import app.attachments.LinkParser;
import app.attachments.RecyclerScrollHelper;
import app.ui.BundleParamCache;
import app.ui.DataAge;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Document;
import app.vk.model.Link;
import app.vk.model.Photo;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import decoration.SpacingDecoration;

public class AttachmentsFragment extends BaseFragment {
    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    private AttachmentsPagerAdapter pagerAdapter;

    private long peerId;

    /**
     * Created in onCreateView and given to the pager by getItem when no live fragment is held for
     * that position.
     */
    private LinksFragment linksFragment;
    private DocsFragment docsFragment;
    private PhotosFragment photosFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        peerId = getArguments().getLong("peer_id");

        // The child fragment manager ties the tab fragments to this fragment rather than to the
        // activity.
        pagerAdapter = new AttachmentsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        tabLayout.setViewPager(pager);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_message_attachments);
            activity.getSupportActionBar().setSubtitle(null);
            ThemeUtils.getActionBarDrawable(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        pager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);

        photosFragment = new PhotosFragment();
        docsFragment = new DocsFragment();
        linksFragment = new LinksFragment();

        return view;
    }

    class AttachmentsPagerAdapter extends FragmentPagerAdapter {
        /**
         * One weak reference per page; the array length of 3 is also the page count returned by
         * getCount.
         */
        WeakReference<Fragment>[] fragments;

        @SuppressWarnings("unchecked")
        public AttachmentsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new WeakReference[3];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the order used in getItem: 0 photos, 1 links, 2 docs.
            switch (position) {
                case 0:
                    return getString(R.string.title_photos);

                case 1:
                    return getString(R.string.fave_link);

                case 2:
                    return getString(R.string.title_docs);

                default:
                    return "ERROR";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may return a fragment the FragmentManager already holds instead
            // of calling getItem, so the reference is recorded here too and getExistingFragment
            // stays accurate after recreation.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // A fragment still alive at this position is returned as is, without new arguments.
            Fragment fragment = getExistingFragment(position);
            if (fragment == null) {
                // Each tab gets a copy of the parent's arguments plus "peer_id", which it reads in
                // its own onActivityCreated.
                Bundle bundle = new Bundle(getArguments());
                bundle.putLong("peer_id", peerId);

                if (position == 0) {
                    fragment = photosFragment;
                } else if (position == 1) {
                    fragment = linksFragment;
                } else if (position == 2) {
                    fragment = docsFragment;
                }

                // Only positions 0 to 2 are mapped, and getCount keeps the pager from asking for
                // others.
                fragment.setArguments(bundle);
                fragments[position] = new WeakReference<Fragment>(fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        /**
         * Null when the position was never filled or its fragment has been garbage-collected.
         */
        public Fragment getExistingFragment(int position) {
            return fragments[position] == null ? null : fragments[position].get();
        }
    }

    /**
     * Lists the conversation's document attachments; a tap previews images and GIFs in a dialog
     * and downloads any other document.
     */
    public static class DocsFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnLoadMoreListener {
        private long peerId;

        private View toolbarView;
        private View tabsView;

        private DocAdapter adapter;
        private RecyclerScrollHelper scrollController;

        /**
         * Set when a response has no "next_from"; saved as "nothingToLoad" and checked by
         * onLoadMore.
         */
        private boolean endReached;
        /**
         * Guards loadDocs so that only one request is in flight at a time.
         */
        private boolean loading;
        private String nextFrom;

        public DocsFragment() {
            // Required empty public constructor
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            peerId = getArguments().getLong("peer_id");

            adapter = new DocAdapter();

            // On recreation the list is rebuilt from the JSON saved under "attachments", keeping
            // only Document entries, together with the adapter's own saved state and the cursor.
            if (savedInstanceState != null) {
                endReached = savedInstanceState.getBoolean("nothingToLoad");
                nextFrom = savedInstanceState.getString("next_from");
                adapter.restoreState(savedInstanceState);
                adapter.setItems(AttachmentViews.filterByClass(
                        AttachmentViews.parseAttachments(BundleParamCache.getJsonArray(savedInstanceState.getString("attachments"))),
                        Document.class));
            }

            super.onActivityCreated(savedInstanceState);

            toolbarView = getActivity().findViewById(R.id.toolbar);
            tabsView = getActivity().findViewById(R.id.tabs);
            // Paddings for the toolbar and tab strip keep the first rows clear of them.
            adapter.adjustListPadding(toolbarView, tabsView, null);
            recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
            recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
            recyclerView.setAdapter(adapter);
            scrollController = new RecyclerScrollHelper(recyclerView, this);

            // Only a freshly created fragment loads; a recreated one relies on the restored items.
            if (savedInstanceState == null) {
                loadDocs(DataAge.NewData);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container != null) container.setPadding(0, 0, 0, 0);

            View view = inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // adapter is still null if state is saved before onActivityCreated has run.
            if (adapter != null) {
                if (adapter.getItems() != null) {
                    // The array is stored through BundleParamCache and only the returned string
                    // goes into the bundle; onActivityCreated reads it back with getJsonArray.
                    outState.putString("attachments", BundleParamCache.putArray(AttachmentViews.toJsonArray(adapter.getItems())));
                }

                adapter.saveState(outState);
            }

            outState.putBoolean("nothingToLoad", endReached);
            outState.putString("next_from", nextFrom);
        }

        @Override
        public void onLoadMore() {
            // The loading check happens inside loadDocs, so only the end flag is tested here.
            if (endReached) return;
            loadDocs(DataAge.OldData);
        }

        @Override
        public void onItemClick(RecyclerView list, View view, int position) {
            Document doc = adapter.getItem(position);
            if (doc.isImage() || doc.isGif()) {
                AttachmentViews.showDocDialog(getActivity(), doc);
            } else {
                DownloadHelper.downloadDoc(getActivity(), doc);
            }
        }

        @Override
        public void onScrolled(int dx, int dy, boolean scrolledByUser) {
            RecyclerScrollHelper.translateHeader(toolbarView, tabsView, dy, scrolledByUser);
        }

        /**
         * Shared by first load and paging; the request asks for "doc" attachments after the
         * current cursor.
         */
        private void loadDocs(final DataAge dataAge) {
            // A call made while a request is running is dropped, and that includes a fresh load.
            if (loading) return;
            // A fresh load resets the cursor and end flag, so after the last page has been reached
            // a NewData call makes paging possible again.
            if (dataAge == DataAge.NewData) {
                nextFrom = null;
                endReached = false;
            }

            loading = true;
            addRequest(Session.messages.getHistoryAttachments(peerId, "doc", nextFrom), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse result) throws JSONException {
                    // Cleared before parsing, so the flag is released even if a JSONException is
                    // thrown below.
                    loading = false;
                    JSONObject response = result.json.getJSONObject("response");
                    nextFrom = response.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) endReached = true;

                    JSONArray jsonDocs = response.getJSONArray("items");
                    List<Document> docs = new ArrayList<Document>(jsonDocs.length());
                    for (int i = 0; i < jsonDocs.length(); i++) {
                        // Each item wraps the attachment object under "attachment"; the cast to
                        // Document relies on the request having asked for "doc".
                        JSONObject jsonAttachment = jsonDocs.optJSONObject(i);
                        docs.add((Document) Attachment.fromJson(jsonAttachment.optJSONObject("attachment")));
                    }

                    // NewData replaces the whole list and OldData appends the next page.
                    if (dataAge == DataAge.NewData) {
                        adapter.setItems(docs);
                    } else {
                        adapter.addItems(docs);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    loading = false;
                    super.onError(error);
                }
            });
        }
    }

    /**
     * Lists the conversation's link attachments; tapping one passes its URL to LinkParser.
     */
    public static class LinksFragment
            extends BaseFragment
            implements
            RecyclerScrollHelper.OnItemClickListener,
            RecyclerScrollHelper.OnScrollPositionListener,
            RecyclerScrollHelper.OnLoadMoreListener {
        private long peerId;

        private View toolbarView;
        private View tabsView;

        private LinkListAdapter adapter;
        private RecyclerScrollHelper scrollController;

        /**
         * Set once the server stops returning a cursor; saved as "nothingToLoad".
         */
        private boolean endReached;
        /**
         * Prevents a second links request while one is still running.
         */
        private boolean loading;
        private String nextFrom;

        public LinksFragment() {

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            peerId = getArguments().getLong("peer_id");

            adapter = new LinkListAdapter();

            // Restored links come from the saved JSON array, filtered to Link entries; this
            // adapter has no extra saved state to restore.
            if (savedInstanceState != null) {
                endReached = savedInstanceState.getBoolean("nothingToLoad");
                nextFrom = savedInstanceState.getString("next_from");
                adapter.setLinks(AttachmentViews.filterByClass(
                        AttachmentViews.parseAttachments(BundleParamCache.getJsonArray(savedInstanceState.getString("attachments"))),
                        Link.class));
            }

            super.onActivityCreated(savedInstanceState);

            toolbarView = getActivity().findViewById(R.id.toolbar);
            tabsView = getActivity().findViewById(R.id.tabs);
            adapter.adjustListPadding(toolbarView, tabsView, null);
            recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
            recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
            recyclerView.setAdapter(adapter);
            scrollController = new RecyclerScrollHelper(recyclerView, this);

            // A recreated fragment skips the request and shows the restored links.
            if (savedInstanceState == null) {
                loadLinks(DataAge.NewData);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container != null) container.setPadding(0, 0, 0, 0);

            View view = inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Unlike the documents and photos tabs, only the list, cursor and end flag are saved
            // here.
            if (adapter != null && adapter.getLinks() != null) {
                outState.putString(
                        "attachments",
                        BundleParamCache.putArray(AttachmentViews.toJsonArray(adapter.getLinks())));
            }

            outState.putBoolean("nothingToLoad", endReached);
            outState.putString("next_from", nextFrom);
        }

        @Override
        public void onLoadMore() {
            // Paging stops once the end flag is set; overlapping calls are filtered in loadLinks.
            if (endReached) return;
            loadLinks(DataAge.OldData);
        }

        @Override
        public void onItemClick(RecyclerView list, View view, int position) {
            // The raw URL is passed to LinkParser, which decides how to open it.
            Link link = adapter.getLink(position);
            LinkParser.handleLink(link.url);
        }

        @Override
        public void onScrolled(int dx, int dy, boolean scrolledByUser) {
            RecyclerScrollHelper.translateHeader(toolbarView, tabsView, dy, scrolledByUser);
        }

        private void loadLinks(final DataAge dataAge) {
            if (loading) return;
            // A fresh load starts from the newest links and forgets any earlier end of list.
            if (dataAge == DataAge.NewData) {
                nextFrom = null;
                endReached = false;
            }

            loading = true;
            addRequest(Session.messages.getHistoryAttachments(peerId, "link", nextFrom), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse result) throws JSONException {
                    // Released first, so a parse failure below cannot block later loads.
                    loading = false;
                    JSONObject response = result.json.getJSONObject("response");
                    nextFrom = response.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) endReached = true;

                    JSONArray jsonLinks = response.getJSONArray("items");
                    List<Link> links = new ArrayList<Link>(jsonLinks.length());
                    for (int i = 0; i < jsonLinks.length(); i++) {
                        JSONObject jsonAttachment = jsonLinks.optJSONObject(i);
                        // The cast to Link relies on the request type "link".
                        links.add((Link) Attachment.fromJson(jsonAttachment.optJSONObject("attachment")));
                    }

                    // A refresh replaces the list and paging appends to it.
                    if (dataAge == DataAge.NewData) {
                        adapter.setLinks(links);
                    } else {
                        adapter.appendLinks(links);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    loading = false;
                    super.onError(error);
                }
            });
        }
    }

    /**
     * Shows the conversation's photo attachments in a grid; a tap opens the photo viewer at that
     * photo.
     */
    public static class PhotosFragment
            extends BaseFragment
            implements
            RecyclerScrollHelper.OnItemClickListener,
            RecyclerScrollHelper.OnScrollPositionListener,
            RecyclerScrollHelper.OnLoadMoreListener {
        private long peerId;

        private View toolbarView;
        private View tabsView;

        private AlbumPhotoAdapter adapter;
        private RecyclerScrollHelper scrollController;

        private boolean endReached;
        private boolean loading;
        private String nextFrom;

        public PhotosFragment() {
            // Required empty public constructor
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            peerId = getArguments().getLong("peer_id");

            // The column count from resources is used both by the adapter and by the grid's span
            // count.
            final int columns = getResources().getInteger(R.integer.album_num_columns);
            // When onActivityCreated runs again on the same instance, the existing adapter and its
            // items are kept and no request is made.
            if (adapter == null) {
                adapter = new AlbumPhotoAdapter(columns);
                // The first load starts here, before the list is attached, and only on first
                // creation.
                if (savedInstanceState == null) {
                    loadPhotos(DataAge.NewData);
                }
            }

            if (savedInstanceState != null) {
                endReached = savedInstanceState.getBoolean("nothingToLoad");
                nextFrom = savedInstanceState.getString("next_from");
                adapter.restoreState(savedInstanceState);
                // All restored attachments go to the adapter unfiltered, matching what loadPhotos
                // stores; filtering to Photo happens on click.
                adapter.setItems(AttachmentViews.parseAttachments(
                        BundleParamCache.getJsonArray(savedInstanceState.getString("attachments"))));
            }

            super.onActivityCreated(savedInstanceState);

            toolbarView = getActivity().findViewById(R.id.toolbar);
            tabsView = getActivity().findViewById(R.id.tabs);
            adapter.adjustListPadding(toolbarView, tabsView, null);

            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
            // An item of type -1 spans all columns and a type 0 item takes one cell, so with 3
            // columns a row holds three photos under a full-width item.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = adapter.getItemType(position);
                    if (type == -1)
                        return columns;
                    else if (type == 0)
                        return 1;
                    else
                        return -1;
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            scrollController = new RecyclerScrollHelper(recyclerView, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container != null) container.setPadding(0, 0, 0, 0);

            View view = inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (adapter != null) {
                if (adapter.getItems() != null) {
                    outState.putString("attachments", BundleParamCache.putArray(AttachmentViews.toJsonArray(adapter.getItems())));
                }

                adapter.saveState(outState);
            }

            outState.putBoolean("nothingToLoad", endReached);
            outState.putString("next_from", nextFrom);
        }

        @Override
        public void onLoadMore() {
            // Paging stops at the end of the list; loadPhotos drops overlapping calls.
            if (endReached) return;
            loadPhotos(DataAge.OldData);
        }

        @Override
        public void onItemClick(RecyclerView list, View view, int position) {
            // Only Photo items go to the viewer, and the adapter position is converted to an index
            // in that data list, because the grid also contains full-width items.
            Navigator.openPhotoFeedAt(AttachmentViews.filterByClass(adapter.getItems(), Photo.class),
                    adapter.toDataPosition(position));
        }

        @Override
        public void onScrolled(int dx, int dy, boolean scrolledByUser) {
            RecyclerScrollHelper.translateHeader(toolbarView, tabsView, dy, scrolledByUser);
        }

        private void loadPhotos(final DataAge dataAge) {
            // Ignored while a request is outstanding.
            if (loading) return;
            // NewData starts over from the newest photos and allows paging again.
            if (dataAge == DataAge.NewData) {
                nextFrom = null;
                endReached = false;
            }

            loading = true;
            addRequest(Session.messages.getHistoryAttachments(peerId, "photo", nextFrom), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse result) throws JSONException {
                    // Cleared before parsing, so a JSONException cannot leave loading stuck.
                    loading = false;
                    JSONObject response = result.json.getJSONObject("response");
                    nextFrom = response.optString("next_from");
                    if (TextUtils.isEmpty(nextFrom)) endReached = true;

                    JSONArray jsonPhotos = response.getJSONArray("items");
                    List<Attachment> photos = new ArrayList<Attachment>(jsonPhotos.length());
                    for (int i = 0; i < jsonPhotos.length(); i++) {
                        JSONObject jsonAttachment = jsonPhotos.optJSONObject(i);
                        // Attachments are kept without casting, so the list holds Attachment
                        // objects as parsed.
                        photos.add(Attachment.fromJson(jsonAttachment.optJSONObject("attachment")));
                    }

                    // The first page replaces the grid and later pages are appended.
                    if (dataAge == DataAge.NewData) {
                        adapter.setItems(photos);
                    } else {
                        adapter.addItems(photos);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    loading = false;
                    super.onError(error);
                }
            });
        }
    }
}
