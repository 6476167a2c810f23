/*
 * Shows the signed-in user's conversations in a refreshable list and fetches them from the server
 * 25 at a time. The adapter's items are mirrored into a file cache keyed by user id, which is read
 * back on creation so the list appears before any request finishes. loadDialogs is the single load
 * path: pull-to-refresh, the message added, deleted and read events, and reaching the list end all
 * go through it, guarded by the loading and allLoaded flags. A long press starts a selection that
 * swaps the menu to a delete action and drives the title. When created with a share type argument,
 * the fragment acts as a share target: selection and the menu are off, and tapping a conversation
 * forwards the shared content there.
 */
package com.qualadex.vkontakte.fragments;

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

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.DialogAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.MessageRequests;
import com.qualadex.vkontakte.api.model.Dialog;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.events.MessageAddedEvent;
import com.qualadex.vkontakte.events.MessageDeletedEvent;
import com.qualadex.vkontakte.events.MessageReadEvent;
import com.qualadex.vkontakte.events.UserTypingEvent;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.MessageReadStore;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.SequentialTaskRunner;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogsFragment extends BaseListFragment implements
		SwipeRefreshLayout.OnRefreshListener,
		RecyclerScrollController.ItemClickListener,
		RecyclerScrollController.ItemLongClickListener,
		RecyclerScrollController.LoadMoreListener,
		RecyclerScrollController.ScrollOffsetListener {
	/**
	 * Holds the conversation list and the selection; it is created in onCreate, before any views
	 * exist, so every later callback can use it.
	 */
	private DialogAdapter dialogsAdapter;
	/**
	 * allLoaded stops further paging once the server's count has been reached; loading blocks
	 * overlapping requests and is cleared in both callbacks of loadDialogs.
	 */
	private boolean allLoaded, loading;
	/**
	 * Share arguments taken from the fragment arguments; on a tap only the first non-null of
	 * shareObjects, shareUri and shareUris is used, checked in that order.
	 */
	private String shareType, shareObjects;
	private Uri shareUri;
	private ArrayList<Uri> shareUris;
	/**
	 * True only when a non-empty share type was passed; it turns off long-press selection and the
	 * options menu.
	 */
	private boolean shareMode;
	/**
	 * These menu items stay null in share mode and before the menu is built, which is why
	 * updateMenu checks them.
	 */
	private MenuItem createChatItem;
	private MenuItem deleteItem;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerScrollController listController;
	private View bottomBarView;

	/**
	 * Removes the selected conversations from the adapter and the cache at once, then sends the
	 * delete requests one after another; the success toast runs once the runner has worked through
	 * its queue. For example, 45 selected ids give three requests of 20, 20 and 5.
	 */
	private void deleteSelectedDialogs() {
		List<ApiRequest> requestQueue = new ArrayList<ApiRequest>();
		List<Long> selected = dialogsAdapter.getSelectedIds();
		// split the selection into batches of at most 20 peers per request
		while (!selected.isEmpty()) {
			List<Long> ids = new ArrayList<Long>();
			while (ids.size() < 20 && !selected.isEmpty()) {
				// Taking ids from the front empties the selection list, and that is what ends the
				// outer loop.
				long id = selected.remove(0);
				ids.add(id);
				dialogsAdapter.removeItemById(id);
			}
			requestQueue.add(MessageRequests.deleteDialogs(ids));
		}
		// The cache and the menu are updated before any request goes out, so the screen reflects
		// the deletion without waiting for the server.
		saveDialogsCache();
		updateMenu();

		new SequentialTaskRunner(requestQueue, new Runnable() {
			@Override
			public void run() {
				Program.toast(R.string.dialogs_deleted);
			}
		}).run();
	}

	/**
	 * Cache file key; including the user id keeps each account's conversations apart.
	 */
	private String dialogsKey() {
		return "conversations" + Session.getUserId();
	}

	/**
	 * Asks for confirmation first; only the Yes button runs the deletion, and No just closes the
	 * dialog.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.question_title_delete_dialogs);
		builder.setMessage(R.string.question_delete_dialogs);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				deleteSelectedDialogs();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Redraws every row so the online markers are read again; the intent's extras are not used.
	 */
	private void onUserOnline(Intent intent) {
		dialogsAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches one page of 25 conversations. NewData requests offset 0 and replaces the adapter
	 * items; OldData requests from the current item count and appends. Each conversation's read
	 * markers are stored in MessageReadStore, and the resulting list is written to the file cache.
	 */
	private void loadDialogs(final DataFreshness freshness) {
		loading = true;
		refreshLayout.setRefreshing(true);

		int offset = freshness == DataFreshness.NewData ? 0 : dialogsAdapter.countItems();

		sendRequest(MessageRequests.getConversations(offset, 25, Settings2.isInvisible()),
				new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						try {
							JSONObject jsonResponse = response.json.getJSONObject("response");

							CacheManager.cacheResponse(jsonResponse);
							JSONArray jsonItems = jsonResponse.optJSONArray("items");
							if (jsonItems != null) {
								if (freshness == DataFreshness.NewData) {
									allLoaded = false;
								}
								// Paging ends when the server's total is no larger than what was
								// held before this page. With a count of 30, a load at offset 25
								// keeps paging, and the next load at offset 30 sets allLoaded. A
								// NewData load sets it only when the count is 0 or missing.
								int conversationsCount = jsonResponse.optInt("count");
								if (conversationsCount <= (freshness == DataFreshness.NewData ? 0 : dialogsAdapter.countItems())) {
									allLoaded = true;
								}

								List<Dialog> conversationList = new ArrayList<Dialog>(jsonItems.length());
								for (int i = 0; i < jsonItems.length(); i++) {
									Dialog conversation = new Dialog(jsonItems.optJSONObject(i));
									conversationList.add(conversation);

									MessageReadStore.saveReadState(
											conversation.peer.id,
											conversation.inRead, conversation.outRead);
								}

								if (freshness == DataFreshness.NewData) {
									dialogsAdapter.setItems(conversationList);
								} else {
									dialogsAdapter.appendItems(conversationList);
								}

								saveDialogsCache();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							loading = false;
							refreshLayout.setRefreshing(false);
						}
					}

					@Override
					public void onError(ApiError error) {
						loading = false;
						refreshLayout.setRefreshing(false);
						super.onError(error);
					}
				});
	}

	/**
	 * Writes the whole adapter list, including appended pages and local changes such as cleared
	 * unread counts.
	 */
	private void saveDialogsCache() {
		CacheManager.getFileStorage().writeList(dialogsKey(), dialogsAdapter.getItems());
	}

	/**
	 * The title shows the selected count while a selection exists and the messages title
	 * otherwise; the method returns early when the fragment is detached.
	 */
	private void updateTitle() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null) {
			return;
		}
		ThemeHelper.applyActionBarBackground(activity);
		if (!dialogsAdapter.hasSelection()) {
			activity.getSupportActionBar().setTitle(R.string.nav_menu_messages);
			activity.getSupportActionBar().setSubtitle(null);
		} else {
			activity.getSupportActionBar().setTitle(getString(R.string.title_selected, dialogsAdapter.countSelected()));
			activity.getSupportActionBar().setSubtitle(null);
		}
	}

	/**
	 * Swaps the create-chat and delete items and the back-arrow animation according to whether
	 * anything is selected, then refreshes the title.
	 */
	private void updateMenu() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}
		if (!dialogsAdapter.hasSelection()) {
			if (createChatItem != null) {
				createChatItem.setVisible(true);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
			activity.animateBackArrow(false);
		} else {
			if (createChatItem != null) {
				createChatItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(true);
			}
			activity.animateBackArrow(true);
		}
		updateTitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home clears the selection, since it acts as the back arrow while a selection is shown;
		// ids 2 and 3 are the delete and create-chat items added in onCreateOptionsMenu.
		switch (item.getItemId()) {
			case android.R.id.home:
				dialogsAdapter.clearSelection();
				updateMenu();
				break;
			case 2:
				confirmDelete();
				break;
			case 3:
				Navigator.openFriendsMultiSelect();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		dialogsAdapter.saveState(outState);
		// The selection and the paging flag survive recreation; the items themselves are reloaded
		// from the file cache in onCreate.
		outState.putBoolean("nothingToLoad", allLoaded);
	}

	@Override
	protected void onBroadcastReceived(Intent intent) {
		// Only the online-status action registered in onActivityCreated is handled; any other
		// action is ignored.
		switch (intent.getAction()) {
			case "polyglot.vk.user.online":
				onUserOnline(intent);
				break;
		}
	}

	@Override
	public boolean isSelectionMode() {
		if (dialogsAdapter != null && dialogsAdapter.hasSelection()) {
			dialogsAdapter.clearSelection();
			updateMenu();
			return true;
		}
		return false;
	}

	@Override
	public void onItemLongClick(RecyclerView recyclerView, View view, int position) {
		if (shareMode) {
			return;
		}
		Dialog conversation = dialogsAdapter.getItemAt(position);
		dialogsAdapter.toggleSelection(conversation.peer.id);
		updateMenu();
	}

	@Override
	public void onLoadMore() {
		// Skips while a request is in flight or after the last page, so repeated end-of-list
		// callbacks send at most one request.
		if (!loading && !allLoaded) {
			loadDialogs(DataFreshness.OldData);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageAdded(MessageAddedEvent event) {
		if (!loading) {
			loadDialogs(DataFreshness.NewData);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageDeleted(MessageDeletedEvent event) {
		if (!loading) {
			loadDialogs(DataFreshness.NewData);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageRead(MessageReadEvent event) {
		if (!loading) {
			loadDialogs(DataFreshness.NewData);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserTyping(UserTypingEvent event) {
		// group chats are addressed by their chat id plus 2000000000
		long peerId = event.chatId == 0 ? event.userId : event.chatId + 2000000000L;
		// A typing event in chat 5 maps to peer 2000000005, which matches that conversation's peer
		// id, so the adapter marks the right row.
		dialogsAdapter.setTyping(peerId, event.typing);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			bottomBarView = activity.findViewById(R.id.bottom_bar);
			if (Settings2.isBottomBar()) {
				ViewAnimator2.show(bottomBarView, false);
			}
		}

		// The footer row is added whenever the bottom bar view exists, even when the bottom bar
		// setting is off.
		if (bottomBarView != null) {
			dialogsAdapter.addFooter();
		}

		updateTitle();

		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
		recyclerView.setAdapter(dialogsAdapter);
		// The controller reports clicks, long clicks, reaching the list end and scroll offsets
		// back to this fragment.
		listController = new RecyclerScrollController(recyclerView, this);
		if (savedInstanceState == null) {
			loadDialogs(DataFreshness.NewData);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("polyglot.vk.user.online");
		registerBroadcast(intentFilter);
	}

	@Override
	public void onItemClick(RecyclerView recyclerView, View view, int position) {
		if (!dialogsAdapter.hasSelection()) {
			Dialog conversation = dialogsAdapter.getItemAt(position);
			long peerId = conversation.peer.id;
			if (shareMode) {
				if (shareObjects != null) {
					Navigator.shareToMessages(peerId, shareType, shareObjects);
				} else if (shareUri != null) {
					Navigator.shareToMessages(peerId, shareType, shareUri);
				} else if (shareUris != null) {
					Navigator.shareUrisToMessages(peerId, shareType, shareUris);
				}
			} else {
				// Unless the stay-unread setting is on, opening a conversation whose last message
				// is incoming zeroes its unread badge, both in the adapter and in the cache,
				// before navigating.
				if (!Settings2.isStayUnread() && !conversation.lastMessage.out) {
					conversation.unreadCount = 0;
					dialogsAdapter.updateItem(conversation);
					saveDialogsCache();
				}
				Navigator.openMessages(peerId, false);
			}
		} else {
			onItemLongClick(recyclerView, view, position);
		}
	}

	@Override
	public void onScrollOffset(int dx, int dy, boolean allowAnimation) {
		RecyclerScrollController.slideView(bottomBarView, dy);
	}

	@Override
	public void onRefresh() {
		loadDialogs(DataFreshness.NewData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		shareType = args.getString("type");
		if (!TextUtils.isEmpty(shareType)) {
			shareMode = true;
			shareObjects = args.getString("objects");
			shareUri = args.getParcelable("uri");
			shareUris = args.getParcelableArrayList("uri_list");
		}

		setHasOptionsMenu(true);

		dialogsAdapter = new DialogAdapter();
		dialogsAdapter.setItems(CacheManager.getFileStorage().readList(dialogsKey(), Dialog.class));

		if (savedInstanceState != null) {
			dialogsAdapter.restoreState(savedInstanceState);
			allLoaded = savedInstanceState.getBoolean("nothingToLoad");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		if (shareMode) {
			return;
		}

		createChatItem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.action_create_chat);
		createChatItem.setIcon(StatusIcons.getTintedIcon(R.drawable.pen_24, Color.WHITE));
		createChatItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		deleteItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.action_delete);
		deleteItem.setIcon(StatusIcons.getTintedIcon(R.drawable.delete, Color.WHITE));
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		updateMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
		}
		View root = inflater.inflate(R.layout.fragment_list_refresh, container, false);

		recyclerView = root.findViewById(R.id.dataList);
		refreshLayout = root.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);
		return root;
	}
}
