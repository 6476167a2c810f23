/*
 * Edits one saved collection: a header with a blurred cover photo and an editable title, above a
 * list of groups, with a floating button for adding groups. Picking a group or a cover photo
 * happens on another screen. A flag, groupSelecting or photoSelecting, is raised before navigating
 * away, and c1 later takes the result left in Program.vkStorage or Program.vkApi and clears it.
 * Every change to the title, photo or group ids is written back through
 * CollectionStore.saveCollection, while the fetched Group2 list lives in the file cache under
 * cacheKey(). L0 must run before B0, because B0 uses the header, title view and button that L0
 * creates.
 */
package app.fragments;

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
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.ParallaxHeader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiRequest;
import api.ApiResponse;
import api.CounterFormatter;
import api.Session;
import api.requests.GroupsRequests;
import app.adapter.CollectionSettingsAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.decoration.SpacingDecoration;
import app.image.ImageLoader;
import app.resources.IntentSender;
import app.resources.Settings2;
import app.ui.BundleParamCache;
import app.ui.CollectionStore;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.ApiObject;
import app.vk.model.Attachment;
import app.vk.model.Collection2;
import app.vk.model.Group2;
import app.vk.model.Photo;

public class CollectionFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnItemLongClickListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnTouchInterceptor, RecyclerScrollHelper.OnParallaxListener {
    private ParallaxHeader header;
    private CollectionSettingsAdapter adapter;
    private Collection2 collection;
    private View toolbar;
    private View parallaxView;
    private Drawable actionBarDrawable;
    private RecyclerScrollHelper scrollHelper;
    private FloatingActionButton actionButton;
    private TextView titleView;
    /**
     * Raised just before leaving to pick a group or photo, consumed in c1, and carried across
     * recreation through d1 and H0.
     */
    private boolean groupSelecting = false;
    private boolean photoSelecting = false;
    /**
     * Copies the typed title onto the collection before leaving, so an edit that has not yet lost
     * focus is kept; it reaches the store with the next saveCollection, for example after a photo
     * is picked in c1.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CollectionFragment.this.photoSelecting = true;
            CollectionFragment.this.collection.setTitle(CollectionFragment.this.titleView.getText().toString());
            Navigator.openAlbums(Session.getUserId(), true, false);
        }
    };

    /**
     * Only raises the flag and navigates; the chosen group arrives later through Program.vkStorage
     * and is handled in c1.
     */
    private void selectGroups() {
        this.groupSelecting = true;
        Navigator.openSelectGroups();
    }

    /**
     * Removes the group by id from both the adapter and the collection's id list, then persists
     * the collection so the group stays gone next time it is opened.
     */
    private void removeGroup(final Group2 group) {
        this.adapter.removeItem(group.id);
        this.collection.removeGroup(group.id);
        CacheManager.getFileCache().saveList(cacheKey(), this.adapter.getItems());
        CollectionStore.saveCollection(this.collection);
    }

    /**
     * Fetches the collection's groups by id with the listed fields. On success the response's
     * "groups" array replaces both the cached list under cacheKey() and the adapter items. A JSON
     * error is only logged, and whatever list was already shown stays.
     */
    private void loadGroups() {
        final GroupsRequests groupsRequests = Session.groups;
        addRequest(GroupsRequests.getGroupsById(this.collection.groupIds, "photo_100,photo_200,status,start_date,finish_date"), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                try {
                    JSONArray jSONArray = apiResponse.json.getJSONObject("response").getJSONArray("groups");
                    if (jSONArray != null) {
                        ArrayList arrayList = new ArrayList();
                        for (int i = 0; i < jSONArray.length(); i++) {
                            arrayList.add(new Group2(jSONArray.getJSONObject(i)));
                        }
                        // Writing the cache here means the next B0 starts from this freshly
                        // fetched list.
                        CacheManager.getFileCache().saveList(CollectionFragment.this.cacheKey(), arrayList);
                        CollectionFragment.this.adapter.setItems(arrayList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from B0 and again from c1 after a new photo is picked, so it must be safe to repeat:
     * it reloads the blurred cover, reattaches the same click listener and resets the title text.
     */
    private void bindHeader() {
        ImageView imageView = (ImageView) this.header.findViewById(R.id.photo);
        ImageLoader.with(this).load(this.collection.photo).transform(new ImageHelper.BlurTransform()).into(imageView);
        imageView.setOnClickListener(this.photoClickListener);
        this.titleView.setText(this.collection.title);
        // The title is persisted only when the field loses focus, so typing alone never writes to
        // the store.
        this.titleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    CollectionFragment.this.collection.setTitle(CollectionFragment.this.titleView.getText().toString());
                    CollectionStore.saveCollection(CollectionFragment.this.collection);
                }
            }
        });
    }

    @Override
    public void B0(Bundle bundle) {
        // The adapter is filled from the file cache before super.B0, so the last fetched groups
        // appear before loadGroups answers; Settings2.getCollectionIds marks which rows start
        // checked.
        this.adapter = new CollectionSettingsAdapter();
        this.adapter.setItems(CacheManager.getFileCache().loadList(cacheKey(), Group2.class));
        this.adapter.setSelectedIds(Settings2.getCollectionIds());
        super.B0(bundle);
        androidx.appcompat.app.d_2 activity = (androidx.appcompat.app.d_2) B();
        if (activity != null) {
            activity.I().A(R.string.title_my_collection);
            this.toolbar = activity.findViewById(R.id.toolbar);
            this.parallaxView = this.header.findViewById(R.id.parallax);
            this.actionBarDrawable = ThemeUtils.getActionBarDrawable(activity);
            this.actionButton.setImageDrawable(DrawableCache.getTintedDrawable(2131230806, ThemeUtils.getPrimaryTextColor()));
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CollectionFragment.this.selectGroups();
                }
            });
            // 0 is View.VISIBLE; the button is shown only when an activity is attached.
            this.actionButton.setVisibility(0);
        }
        // The header is handed to the adapter instead of being placed above the RecyclerView.
        this.adapter.setHeaderView(this.header);
        this.dataList.h(new SpacingDecoration(B(), 1));
        this.dataList.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        this.dataList.setAdapter(this.adapter);
        // The helper gets this fragment as its listener for the click, long-click, scroll and
        // parallax callbacks implemented below.
        this.scrollHelper = new RecyclerScrollHelper(this.dataList, this);
        // Fetches only on first creation, only when the collection has at least one group id, and
        // not while a group pick is pending. After recreation the cached list loaded above is
        // kept.
        if (bundle == null && !this.collection.groupIds.isEmpty() && !this.groupSelecting) {
            loadGroups();
        }
        bindHeader();
    }

    @Override
    public void H0(Bundle bundle) {
        super.H0(bundle);
        Bundle args = G();
        try {
            // The flags are restored first, so c1 can finish a pick that began before the fragment
            // was recreated.
            if (bundle != null) {
                this.groupSelecting = bundle.getBoolean("groupSelecting");
                this.photoSelecting = bundle.getBoolean("photoSelecting");
            }
            // The "collection" argument is a key into BundleParamCache. With no JSON there, a new
            // collection is made whose id is the current time in milliseconds. Otherwise the
            // stored collection is looked up by the JSON's "id". Any exception is only logged.
            JSONObject jsonObject = BundleParamCache.getJsonObject(args.getString("collection"));
            if (jsonObject == null) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("id", System.currentTimeMillis());
                this.collection = new Collection2(jSONObject);
            } else {
                this.collection = CollectionStore.findCollection(jsonObject.getLong("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View L0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null) {
            viewGroup.setPadding(0, 0, 0, 0);
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_list_action_button, viewGroup, false);
        this.dataList = (RecyclerView) inflate.findViewById(R.id.dataList);
        this.actionButton = (FloatingActionButton) inflate.findViewById(R.id.actionButton);
        // The ParallaxHeader is the inflation parent so the header's layout params resolve against
        // it, but attachToRoot is false, so the view is added explicitly below with width -1
        // (match_parent) and height -2 (wrap_content).
        View headerView = layoutInflater.inflate(R.layout.collection_header, this.header = new ParallaxHeader(Program.getAppContext()), false);
        this.titleView = (TextView) headerView.findViewById(R.id.title);
        this.header.addView(headerView, new ViewGroup.LayoutParams(-1, -2));
        return inflate;
    }

    @Override
    public void c1() {
        super.c1();
        // Each flag is cleared before its result is read, so a result is handled at most once even
        // if nothing usable was left behind.
        if (this.groupSelecting) {
            this.groupSelecting = false;
            ApiObject apiObject = Program.vkStorage;
            // Program.vkStorage is shared global state; it is nulled after reading so the same
            // group is not picked up again.
            if (apiObject != null && (apiObject instanceof Group2)) {
                Group2 group2 = (Group2) apiObject;
                Program.vkStorage = null;
                // Duplicate guard: the group is added only when findById finds no adapter item
                // with its id. The cache is then rewritten from the adapter's items, and the id is
                // appended to the collection and saved.
                if (CounterFormatter.findById(this.adapter.getItems(), group2.id) == null) {
                    this.adapter.addItem(group2);
                    CacheManager.getFileCache().saveList(cacheKey(), this.adapter.getItems());
                    this.collection.addGroup(group2.id);
                    CollectionStore.saveCollection(this.collection);
                }
            }
        }
        if (this.photoSelecting) {
            this.photoSelecting = false;
            Attachment attachment = Program.vkApi;
            if (attachment != null && (attachment instanceof Photo)) {
                Photo photo = (Photo) attachment;
                Program.vkApi = null;
                // The cover URL is chosen for the photo-quality setting, and bindHeader redraws
                // the header with the new blurred image.
                this.collection.setPhoto(photo.getUrlForSizeType(Settings2.getPhotoQuality()));
                CollectionStore.saveCollection(this.collection);
                bindHeader();
            }
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    protected String cacheKey() {
        // For example, collection id 42 gives "collection42.cfg". CollectionListFragment builds
        // the same key, so both screens share one cached group list per collection.
        return "collection" + this.collection.id + ".cfg";
    }

    @Override
    public void d1(Bundle bundle) {
        // The flags are saved so H0 can restore them if the fragment is recreated mid-pick.
        super.d1(bundle);
        bundle.putBoolean("groupSelecting", this.groupSelecting);
        bundle.putBoolean("photoSelecting", this.photoSelecting);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View v, int position) {
        Navigator.openGroup(this.adapter.getItemAt(position));
    }

    @Override
    public void onItemLongClick(RecyclerView recyclerView, View v, final int position) {
        // The position is captured at long-press time. Choosing the delete item removes the group
        // at that position, and the listener returns false for every item.
        androidx.appcompat.widget.l0_2 popup = new androidx.appcompat.widget.l0_2(v.getContext(), v);
        popup.c(R.menu.popup_collection);
        popup.d(new androidx.appcompat.widget.l0_2.d_2() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.delete) {
                    CollectionFragment.this.removeGroup((Group2) CollectionFragment.this.adapter.getItem(position));
                }
                return false;
            }
        });
        popup.e();
    }

    @Override
    public void onParallax(float offs) {
        Drawable drawable = this.actionBarDrawable;
        if (drawable != null) {
            // offs 0.5 gives i = 127: toolbar drawable alpha 0, parallax view alpha (255 − 127) /
            // 255 ≈ 0.50. offs 1 gives i = 255: drawable fully opaque, view alpha 0. Because of
            // the 248 cutoff, the drawable appears only once offs reaches about 0.973.
            int i = (int) (255.0f * offs);
            // the toolbar background only shows near the end, the header fades over the whole range
            drawable.setAlpha(i < 248 ? 0 : i);
            View view = this.parallaxView;
            if (view != null) {
                view.setAlpha((255.0f - i) / 255.0f);
            }
        }
    }

    @Override
    public void onItemChecked(int position) {
        // Toggles the row, stores the full selected id set in Settings2, then sends an Intent with
        // the collection-settings action through IntentSender.
        this.adapter.toggleSelectionAt(position);
        Settings2.setCollectionIds(this.adapter.getSelectedIds());
        IntentSender.send(new Intent("polyglot.vk.collection.settings"));
    }

    @Override
    public void onScrolled(int dx, int dy, boolean userScrolled) {
        // The toolbar moves by dy with no second view, and the floating button moves by the same
        // dy.
        RecyclerScrollHelper.translateHeader(this.toolbar, null, dy, userScrolled);
        RecyclerScrollHelper.translateFab(this.actionButton, dy);
    }
}
