/*
 * Edits one saved collection of groups: a blurred cover photo and an editable title sit in a
 * parallax list header, the member groups are listed below, and a floating button adds more.
 * Adding a group or choosing a cover leaves this screen through Navigator. A flag set beforehand
 * tells onResume to read the result from a static field on Program and apply it. Each change
 * updates the adapter, rewrites the per-collection cache file and saves the collection through
 * MyCollections, so the list, the file and the stored collection stay in step. Scrolling slides
 * the toolbar and button and fades the header against the toolbar background.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.CollectionSettingsAdapter;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.model.Collection;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.ui.ParallaxHeader;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.MyCollections;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class CollectionEditFragment extends BaseRequestFragment
        implements RecyclerScrollController.ItemClickListener
        , RecyclerScrollController.ItemLongClickListener
        , RecyclerScrollController.ScrollOffsetListener
        , RecyclerScrollController.TouchInterceptor
        , RecyclerScrollController.ParallaxListener {

    /**
     * Set just before the group picker opens; onResume uses it to know that Program.account holds
     * a pick meant for this screen, then clears it. It is saved in the instance state so a
     * recreated fragment still takes the result.
     */
    private boolean groupSelecting;
    /**
     * Plays the same role as groupSelecting, but for the album picker and
     * Program.cachedAttachment.
     */
    private boolean photoSelecting;

    private View toolbar;
    /**
     * Comes from ThemeHelper.applyActionBarBackground and stays null until the activity is
     * available; onParallaxProgress drives its alpha.
     */
    private Drawable toolbarBackground;
    private FloatingActionButton addButton;
    private ParallaxHeader parallaxHeader;
    private View parallaxView;
    private TextView titleView;

    private CollectionSettingsAdapter adapter;
    private Collection collection;

    /**
     * Loads the collection photo, blurred, into the header image and fills in the title. onResume
     * calls it again after a new cover is picked, which also attaches both listeners again.
     */
    private void bindPhotoHeader() {
        ImageView photo = (ImageView) parallaxHeader.findViewById(R.id.photo);
        DrawableTypeRequest request = Glide.with(getActivity()).load(collection.photo);
        request.bitmapTransform(new ImageTransforms.BlurTransform());
        request.into(photo);
        photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The flag must be set before navigating so onResume takes the picked photo. The
                // title text is copied into the collection here and stored by the next
                // MyCollections.save, such as the one after a photo arrives.
                photoSelecting = true;
                collection.setTitle(titleView.getText().toString());
                Navigator.openAlbums(Session.getUserId(), true, false);
            }
        });

        titleView.setText(collection.title);
        titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The title is saved only when the field loses focus, not on every keystroke.
                if (!hasFocus) {
                    collection.setTitle(titleView.getText().toString());
                    MyCollections.save(collection);
                }
            }
        });
    }

    private void openGroupPicker() {
        // The flag comes first because onResume runs when the picker screen returns.
        groupSelecting = true;
        Navigator.openSelectGroups();
    }

    /**
     * Removes the group from the adapter, from the cache file (rewritten from the adapter's
     * remaining items) and from the stored collection's id list.
     */
    private void removeGroup(Group group) {
        adapter.removeItemById(group.id);
        CacheManager.getFileStorage().writeList(getCollectionFileName(), adapter.getItems());
        collection.removeGroup(group.id);
        MyCollections.save(collection);
    }

    /**
     * Fetches full group objects for the collection's stored ids. On success the new list replaces
     * both the cache file and the adapter contents; a JSON error is only logged and leaves the
     * adapter unchanged.
     */
    private void loadGroups() {
        sendRequest(Session.groups.getGroupsById(collection.groups, "photo_100,photo_200,status,start_date,finish_date"),
                new ApiCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONArray items = response.json.getJSONArray("response");
                    if (items == null)
                        return;
                    ArrayList<Group> list = new ArrayList<Group>();
                    for (int i = 0; i < items.length(); i++)
                        list.add(new Group(items.getJSONObject(i)));

                    CacheManager.getFileStorage().writeList(getCollectionFileName(), list);
                    adapter.setItems(list);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the group picker returns. Program.account is cleared once read so the same
        // pick is not applied twice, and a group already in the list is ignored, so a duplicate
        // pick changes nothing.
        if (groupSelecting) {
            groupSelecting = false;
            if (Program.account != null && Program.account instanceof Group) {
                Group group = (Group) Program.account;
                Program.account = null;
                if (Utils.findById(adapter.getItems(), group.id) == null) {
                    adapter.addItem(group);
                    CacheManager.getFileStorage().writeList(getCollectionFileName(), adapter.getItems());
                    collection.addGroup(group.id);
                    MyCollections.save(collection);
                }
            }
        }
        // Runs after the album picker returns: the cover URL is taken at the size from
        // Settings2.getPhotoQuality, the collection is saved, and the header is rebound to show
        // the new cover.
        if (photoSelecting) {
            photoSelecting = false;
            if (Program.cachedAttachment != null && Program.cachedAttachment instanceof Photo) {
                Photo photo = (Photo) Program.cachedAttachment;
                Program.cachedAttachment = null;
                collection.setPhoto(photo.getUrlForSize(Settings2.getPhotoQuality()));
                MyCollections.save(collection);
                bindPhotoHeader();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("groupSelecting", groupSelecting);
        outState.putBoolean("photoSelecting", photoSelecting);
    }

    /**
     * Names one cache file per collection; for example, id 42 gives collection42.cfg.
     * CollectionViewFragment builds the same name, so both screens share one cached list.
     */
    protected String getCollectionFileName() {
        return "collection" + collection.id + ".cfg";
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, final int position) {
        // position is final so the menu listener removes the row that was long-pressed when the
        // menu opened.
        final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.popup_collection);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.delete)
                    removeGroup((Group) adapter.getItemAt(position));

                // Returning false reports the menu click as not consumed.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onParallaxProgress(float alpha) {
        if (toolbarBackground != null) {
            // For alpha 0.5, alphaI is 127, so the toolbar background alpha is 0 and the header
            // view fades to (255-127)/255, about 0.5. For alpha 0.98, alphaI is 249, which is past
            // the 248 cutoff, so the background shows at 249 and the header is almost invisible.
            int alphaI = (int) (alpha * 255);
            // the toolbar background stays transparent until the header is almost gone
            toolbarBackground.setAlpha(alphaI < 248 ? 0 : alphaI);

            if (parallaxView != null)
                parallaxView.setAlpha((255.0f - alphaI) / 255);
        }
    }

    @Override
    public void onChildTouched(int type) {

        // type is used as an adapter position: the selection at that position flips, the whole
        // selected-id set is written to Settings2, and a broadcast with this action announces the
        // change.
        adapter.toggleSelectionAt(type);
        Settings2.setCollectionIds(adapter.getSelectedIds());
        IntentBroadcaster.sendBroadcast(new Intent("polyglot.vk.collection.settings"));
    }

    ///////////////////////////////////////////////////////////////////////////
    // life cycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();


        try {
            // Restoring the flags lets a picker that was open when the fragment was recreated
            // still deliver its result in onResume.
            if (savedInstanceState != null) {
                groupSelecting = savedInstanceState.getBoolean("groupSelecting");
                photoSelecting = savedInstanceState.getBoolean("photoSelecting");
            }

            String jsonHash = args.getString("collection");
            JSONObject json = BundleCache.getJsonObject(jsonHash);
            // When BundleCache has no JSON, a new collection is made with the current time in
            // milliseconds as its id. Otherwise the stored collection is looked up by the JSON's
            // id instead of being built from the JSON.
            if (json == null) {
                json = new JSONObject();
                json.put("id", System.currentTimeMillis());
                collection = new Collection(json);
            } else {
                collection = MyCollections.getCollection(json.getLong("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View rootView = inflater.inflate(R.layout.fragment_list_action_button, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.dataList);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.actionButton);

        // The header is built here but attached to the list only in onActivityCreated, through
        // adapter.setHeader. titleView is kept in a field because the focus listener and the photo
        // click read its text.
        ParallaxHeader header = new ParallaxHeader(Program.getAppContext());
        View inflated = inflater.inflate(R.layout.collection_header, header, false);
        parallaxHeader = header;

        titleView = (TextView) inflated.findViewById(R.id.title);
        header.addView(inflated,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        adapter = new CollectionSettingsAdapter();
        // The cached list appears at once; loadGroups may replace it when the reply arrives.
        adapter.setItems(CacheManager.getFileStorage().readList(getCollectionFileName(), Group.class));
        adapter.setSelectedIds(Settings2.getCollectionIds());

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_my_collection);

            toolbar = activity.findViewById(R.id.toolbar);
            parallaxView = parallaxHeader.findViewById(R.id.parallax);

            toolbarBackground = ThemeHelper.applyActionBarBackground(activity);
            addButton.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.add, ThemeHelper.getThemeBackgroundColor()));
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openGroupPicker();
                }
            });
            addButton.setVisibility(View.VISIBLE);
        }

        adapter.setHeader(parallaxHeader);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);
        // The controller receives this fragment, which implements its click, long-click, scroll,
        // touch and parallax listener interfaces.
        new RecyclerScrollController(recyclerView, this);

        // The network refresh happens only on first creation, only when the collection has group
        // ids, and not when returning from the group picker, where onResume adds the pick instead.
        if (savedInstanceState == null && !collection.groups.isEmpty() && !groupSelecting)
            loadGroups();

        bindPhotoHeader();
    }

    @Override
    public boolean isTouchEnabled() {
        return true;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Opens the group whose id the adapter reports for the tapped row.
        Navigator.openGroup(adapter.getItemId(position));
    }

    @Override
    public void onScrollOffset(int dy, int offset, boolean backOffLimit) {

        // Moves the toolbar and the add button with the list's scroll offset.
        RecyclerScrollController.slideHeader(toolbar, null, offset, backOffLimit);
        RecyclerScrollController.slideFab(addButton, offset);
    }
}
