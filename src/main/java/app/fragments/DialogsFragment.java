/*
 * Lists the user's conversations with pull-to-refresh, offset paging, multi-select delete and a
 * forward mode. A non-empty "type" argument turns on forward mode: a tap then opens the chosen
 * conversation with the passed objects, uri or uri list, and selection and the menu are off.
 * Otherwise a tap opens the conversation, a long press toggles selection, and the menu switches
 * between create-chat and delete depending on whether anything is selected. H0 shows cached
 * conversations first, and loadDialogs then fetches pages by offset. The cache is rewritten after
 * every load, local read or delete. Bus events trigger reloads or typing updates, and the online
 * broadcast calls j on the adapter.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.DialogAdapter;
import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import bus.EventHandler;
import app.cache.CacheManager;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import decorations.SpacingDecoration;
import events.MessageAddedEvent;
import events.MessageDeletedEvent;
import events.MessageReadEvent;
import events.UserTypingEvent;
import app.vk.model.Conversation;
import api.requests.MessagesRequests;
import app.resources.Settings2;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ReadStateStore;
import app.ui.SequentialLoader;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.attachments.RecyclerScrollHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogsFragment extends BaseListFragment
        implements SwipeRefreshLayout.OnRefreshListener, RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnItemLongClickListener, RecyclerScrollHelper.OnLoadMoreListener, RecyclerScrollHelper.OnScrollPositionListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerScrollHelper scrollHelper;

    private DialogAdapter adapter;

    private String type;
    /**
     * Set once in H0 when "type" is non-empty and never reset here.
     */
    private boolean forwardMode;
    /**
     * Only one of objects, uri and uriList is used per tap, checked in that order.
     */
    private String objects;
    private boolean loading;
    /**
     * Set once the server's total no longer exceeds the items held; it is saved and restored under
     * "nothingToLoad".
     */
    private boolean nothingToLoad;
    private Uri uri;
    private ArrayList<Uri> uriList;

    private View bottomBar;
    private MenuItem createChatItem;
    private MenuItem deleteItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);
        }

        if (bottomBar != null) {
            adapter.addBottomSpacer();
        }

        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        mRecyclerView = v.findViewById(R.id.dataList);
        mRecyclerView.h(new SpacingDecoration(v.getContext(), 1));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
        // Uses the adapter built in H0.
        mRecyclerView.setAdapter(adapter);
        scrollHelper = new RecyclerScrollHelper(mRecyclerView, this);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);

        AppCompatActivity a = (AppCompatActivity) B();
        if (a != null) {
            bottomBar = a.findViewById(R.id.bottom_bar);
            if (Settings2.isBottomBarEnabled()) {
                ViewVisibility.setVisibleWithAnimation(bottomBar, false);
            }
        }

        updateTitle();

        // Only the online action is registered, and onIntentReceived checks for the same string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("polyglot.vk.user.online");
        registerReceiver(intentFilter);
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        Bundle args = G();
        type = args.getString("type");
        // An empty or missing type keeps normal mode, and the forwarding arguments are not read.
        if (!TextUtils.isEmpty(type)) {
            forwardMode = true;

            objects = args.getString("objects");
            uri = args.getParcelable("uri");
            uriList = args.getParcelableArrayList("uri_list");
        }

        R1(true);

        adapter = new DialogAdapter();
        // Cached conversations are shown before any network result arrives.
        adapter.setItems(CacheManager.getFileCache().load(getCacheKey(), Conversation.class));

        // With saved state, the selection and paging flag are restored and no request is sent;
        // otherwise the first page is loaded.
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
            nothingToLoad = savedInstanceState.getBoolean("nothingToLoad");
        } else {
            loadDialogs(DataAge.NewData);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In forward mode no items are added, which is why updateMenu checks both items for null.
        if (!forwardMode) {
            createChatItem = menu.add(0, 3, 0, R.string.action_create_chat);
            createChatItem.setIcon(DrawableCache.getTintedDrawable(2131231831, Color.WHITE));
            createChatItem.setShowAsAction(2);

            deleteItem = menu.add(0, 2, 0, R.string.action_delete);
            deleteItem.setIcon(DrawableCache.getTintedDrawable(2131230870, Color.WHITE));
            deleteItem.setShowAsAction(2);

            updateMenu();
        }
    }

    @Override
    public boolean isFabShown() {
        // Clears any selection and returns true so the caller can treat the call as handled;
        // returns false when nothing is selected or the adapter does not exist yet.
        if (adapter != null && adapter.hasSelection()) {
            adapter.clearSelection();
            updateMenu();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean V0(MenuItem item) {
        switch (item.getItemId()) {
            // Ids 3 and 2 are the ones given to the items in onCreateOptionsMenu.
            case 3:
                Navigator.openFriendsMultiSelect();
                return true;
            case 2:
                confirmDeleteDialogs();
                return true;
            case android.R.id.home:
                adapter.clearSelection();
                updateMenu();
                return true;
            default:
                return super.V0(item);
        }
    }

    @Override
    public void d1(Bundle outState) {
        super.d1(outState);
        adapter.saveState(outState);
        outState.putBoolean("nothingToLoad", nothingToLoad);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        // While anything is selected, a tap toggles the item like a long press instead of opening
        // it.
        if (!adapter.hasSelection()) {
            Conversation item = adapter.getItem(position);
            long peerId = item.peer.id;
            if (forwardMode) {
                if (objects != null) {
                    Navigator.openMessagesWithObjects(peerId, type, objects);
                } else if (uri != null) {
                    Navigator.openMessagesWithUri(peerId, type, uri);
                } else if (uriList != null) {
                    Navigator.openMessagesWithUris(peerId, type, uriList);
                }
            } else {
                // Unless the stay-unread setting is on, opening a conversation whose last message
                // is incoming zeroes its unread count and saves the cache; an outgoing last
                // message leaves the count as it is.
                if (!Settings2.isStayUnreadEnabled()) {
                    if (!item.lastMessage.out) {
                        // clear the unread counter locally
                        item.unreadCount = 0;
                        adapter.updateItem(item);
                        saveDialogsCache();
                    }
                }

                Navigator.openMessagesNoStack(peerId, false);
            }
        } else {
            onItemLongClick(recyclerView, view, position);
        }
    }

    @Override
    public void onItemLongClick(RecyclerView recyclerView, View view, int position) {
        // Selection is disabled in forward mode, so long presses do nothing there.
        if (forwardMode) {
            return;
        }
        Conversation item = adapter.getItem(position);
        // Selection is keyed by peer id rather than position, so it does not depend on where the
        // item sits in the list.
        adapter.toggleSelection(item.peer.id);
        updateMenu();
    }

    private void updateMenu() {
        // Casts the host to MainActivity.
        MainActivity activity = (MainActivity) B();
        if (activity == null) {
            return;
        }

        // With no selection, create-chat is shown and delete hidden; any selection reverses both,
        // and the drawer indicator is animated to match.
        if (!adapter.hasSelection()) {
            if (createChatItem != null) createChatItem.setVisible(true);
            if (deleteItem != null) deleteItem.setVisible(false);
            activity.animateDrawerIndicator(false);
        } else {
            if (createChatItem != null) createChatItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(true);
            activity.animateDrawerIndicator(true);
        }

        updateTitle();
    }

    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity == null) {
            return;
        }

        ThemeUtils.getActionBarDrawable(activity);
        if (!adapter.hasSelection()) {
            setTitle(R.string.nav_menu_messages);
        } else {
            // The selected count fills the R.string.title_selected format for the title.
            setTitle(getString(R.string.title_selected, adapter.selectedCount()));
        }
        setSubtitle(null);
    }

    private void confirmDeleteDialogs() {
        AlertDialog.Builder alert = new AlertDialog.Builder(B());
        alert.q(R.string.question_title_delete_dialogs)
                .i(R.string.question_delete_dialogs)
                .f(android.R.drawable.ic_dialog_alert);
        // Deletion runs only from the positive button; the negative button has no listener.
        alert.n(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedDialogs();
                    }
                })
                .k(R.string.no, null).t();
    }

    private void deleteSelectedDialogs() {
        List<ApiRequest> requestList = new ArrayList<>();
        // The returned list is consumed by remove(0). Example: 45 selected ids become batches of
        // 20, 20 and 5, which means three requests.
        List<Long> cids = adapter.getSelectedIds();
        // split the selection into batches of 20 per request
        while (!cids.isEmpty()) {
            List<Long> partialList = new ArrayList<>();
            while (partialList.size() < 20 && !cids.isEmpty()) {
                long cid = cids.remove(0);
                partialList.add(cid);
                // Items leave the adapter at once, before any request is sent, and the cache is
                // saved right after the loop.
                adapter.removeItem(cid);
            }
            requestList.add(MessagesRequests.deleteDialogs(partialList));
        }

        saveDialogsCache();
        updateMenu();

        // All batch requests and the toast runnable are handed to the loader, and run starts it.
        new SequentialLoader(requestList, new Runnable() {
            @Override
            public void run() {
                Program.showToastResource(R.string.dialogs_deleted);
            }
        }).run();
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        if ("polyglot.vk.user.online".equals(intent.getAction())) {
            onUserOnline(intent);
        }
    }

    private void onUserOnline(Intent intent) {
        // The intent's contents are not read.
        adapter.j();
    }

    @Override
    public void onRefresh() {
        loadDialogs(DataAge.NewData);
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            return;
        }
        // Same guard as for news: no page request while one is running or after the end was
        // reached.
        if (nothingToLoad) {
            return;
        }
        loadDialogs(DataAge.OldData);
    }

    @Override
    public void onScrolled(int topPosition, int yOffset, boolean imagesOnly) {
        // Only the bottom bar follows the scroll offset here.
        RecyclerScrollHelper.translateView(bottomBar, yOffset);
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onMessageAdded(MessageAddedEvent ev) {
        // A reload is skipped while one is in flight, so the event is dropped and not queued.
        if (!loading) {
            loadDialogs(DataAge.NewData);
        }
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onMessageDeleted(MessageDeletedEvent ev) {
        if (!loading) {
            loadDialogs(DataAge.NewData);
        }
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onMessageRead(MessageReadEvent ev) {
        if (!loading) {
            loadDialogs(DataAge.NewData);
        }
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onUserTyping(UserTypingEvent ev) {
        // chat peers are addressed as 2000000000 + chat id
        long peerId = ev.chatId == 0 ? ev.userId : 2000000000L + ev.chatId;
        adapter.setSending(peerId, ev.typing);
    }

    private void loadDialogs(DataAge age) {
        loading = true;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        // Example: with 50 items loaded, OldData requests offset 50 and count 50; NewData always
        // starts at 0.
        int offset = age == DataAge.NewData ? 0 : adapter.itemCount();

        addRequest(
                MessagesRequests.getConversations(offset, 50, Settings2.isInvisibleEnabled()),
                new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse apiResponse) {
                        try {
                            JSONObject object = apiResponse.json;
                            JSONObject response = object.getJSONObject("response");
                            CacheManager.loadProfilesAndGroups(response);

                            JSONArray jsonItems = response.optJSONArray("items");
                            if (jsonItems == null) {
                                // A response without an items array returns early, and the finally
                                // block still clears the loading state.
                                return;
                            }

                            if (age == DataAge.NewData) {
                                // For NewData the flag is cleared first; it is set again when the
                                // server's total does not exceed the items before this page, none
                                // for NewData, which replaces the list.
                                nothingToLoad = false;
                            }
                            if (response.optInt("count") <= (age == DataAge.NewData ? 0 : adapter.itemCount())) {
                                nothingToLoad = true;
                            }

                            List<Conversation> data = new ArrayList<>(jsonItems.length());
                            for (int i = 0; i < jsonItems.length(); i++) {
                                Conversation item = new Conversation(jsonItems.optJSONObject(i));
                                data.add(item);
                                // Read state is recorded per peer id for every conversation on the
                                // page.
                                ReadStateStore.setReadState(item.peer.id, item.inRead, item.outRead);
                            }

                            if (age == DataAge.NewData) {
                                adapter.setItems(data);
                            } else {
                                adapter.addItems(data);
                            }

                            saveDialogsCache();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            loading = false;
                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        // Loading state is cleared before the base error handling runs.
                        loading = false;
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }

                        super.onError(error);
                    }
                }
        );
    }

    private void saveDialogsCache() {
        // Saves the adapter's whole current list, so the cache matches what is on screen.
        CacheManager.getFileCache().save(getCacheKey(), adapter.getItems());
    }

    private String getCacheKey() {
        // Keyed only by user id, so forward mode and the normal list share one cache entry.
        return "conversations" + Session.getUserId();
    }
}
