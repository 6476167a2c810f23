/*
 * Shows one owner's documents in a list, drawing the cached list first and then fetching pages of
 * up to 100 from the docs API, appending more as the user scrolls. A tap previews images and GIFs
 * or downloads other files, a long press offers download or delete, and in select mode a tap hands
 * the document back instead. The loading and endReached flags gate load-more so that only one page
 * request runs at a time and none runs past the end. Only endReached goes into the saved instance
 * state, and a recreated fragment fetches nothing and shows the cached list instead.
 */
package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.DocAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.DocActions;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.ItemClickListener;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.ItemLongClickListener;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.LoadMoreListener;
import com.qualadex.vkontakte.attachment.RecyclerScrollController.ScrollOffsetListener;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocsFragment extends BaseRequestFragment implements ItemClickListener,
		ScrollOffsetListener, ItemLongClickListener, LoadMoreListener {
	private View toolbar;

	private DocAdapter docsAdapter;

	/**
	 * True while a page request is in flight; onLoadMore checks it so requests never overlap.
	 */
	private boolean loading;
	/**
	 * Set once the adapter holds at least the total the server reports, and cleared on every fresh
	 * load.
	 */
	private boolean endReached;
	private long ownerId;
	private boolean isOwnDocs;
	private boolean selectMode;

	/**
	 * One cache entry per owner, so owner 42 reads and writes "docs42" without touching other
	 * owners' lists.
	 */
	private String getStateKey() {
		return "docs" + ownerId;
	}

	/**
	 * NewData restarts at offset 0 and replaces the list, while OldData uses the current item
	 * count as the offset. For example, with 100 items shown, OldData asks for offset 100, count
	 * 100.
	 */
	private void loadData(final DataFreshness freshness) {
		loading = true;
		if (freshness == DataFreshness.NewData) {
			endReached = false;
		}
		int offset = freshness == DataFreshness.NewData ? 0 :
				docsAdapter.countItems();
		ApiRequest request = Session.docs.getDocs(ownerId, offset, 100);
		sendRequest(request, new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject responseJSON = response.json.getJSONObject("response");
					JSONArray docs = responseJSON.getJSONArray("items");
					if (docs != null) {
						List<DocItem> docList = new ArrayList<>(
								docs.length());
						for (int i = 0; i < docs.length(); i++) {
							JSONObject docJSON = docs.optJSONObject(i);
							docList.add(new DocItem(docJSON));
						}
						if (freshness == DataFreshness.NewData) {
							docsAdapter.setItems(docList);
							endReached = false;
						} else {
							docsAdapter.appendItems(docList);
						}
						// For example, a reported count of 250 is reached after the third page,
						// which stops load-more. An empty account with count 0 ends at once,
						// because 0 >= 0.
						if (docsAdapter.countItems() >= responseJSON.optInt("count")) {
							endReached = true;
						}
						// The whole accumulated list is written after each page, so the next start
						// shows everything loaded so far.
						CacheManager.getFileStorage().writeList(getStateKey(), docsAdapter.getItems());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Cleared even when parsing throws, so a later scroll can retry the page.
					loading = false;
				}
			}

			@Override
			public void onError(ApiError error) {
				super.onError(error);
				loading = false;
				// Only the -101 category reads the inner API error code, and only codes 7 and 15
				// produce the toast.
				if (error.errorCode == -101) {
					int vkCode = error.apiError.errorCode;
					// permission or access denied
					if (vkCode == 7 ||
							vkCode == 15) {
						Program.toast(R.string.doc_access_denied_need_logout_login);
					}
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the end flag is saved; the items themselves come back from the file cache in
		// onActivityCreated.
		outState.putBoolean("nothingToLoad", endReached);
	}

	@Override
	public void onItemLongClick(RecyclerView parent, View view, int position) {
		// The document is captured now, so the chosen action applies to the pressed item even if
		// the list changes while the dialog is open.
		final DocItem doc = docsAdapter.getItemAt(position);
		Activity activity = getActivity();
		if (activity == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
				activity, R.layout.item_dialog_select);
		arrayAdapter.add(activity.getString(R.string.action_download));
		arrayAdapter.add(activity.getString(R.string.action_delete));
		builder.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The indexes follow the order the entries were added: 0 downloads and 1
						// deletes.
						if (which == 0) {
							DocActions.downloadDocument(getActivity(), doc);
						} else if (which == 1) {
							ApiRequest request = Session.docs.deleteDoc(ownerId, doc.id);
							sendRequest(request, new ApiCallback() {
								@Override
								public void onSuccess(ApiResponse response) {
									// The item is removed locally only after the server confirms,
									// and by id rather than position, because positions may have
									// shifted by then.
									docsAdapter.removeItemById(doc.id);
								}
							});
						}
					}
				});
		builder.show();
	}

	@Override
	public void onLoadMore() {
		if (!endReached && !loading) {
			loadData(DataFreshness.OldData);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Requires arguments carrying "owner_id"; isOwnDocs below only picks the title.
		ownerId = args.getLong("owner_id");
		selectMode = args.getBoolean("for_select");
		isOwnDocs = ownerId == Session.getUserId();

		docsAdapter = new DocAdapter();
		// Cached items are shown at once, before any network request.
		List<DocItem> items = CacheManager.getFileStorage().readList(getStateKey(), DocItem.class);
		docsAdapter.setItems(items);

		super.onActivityCreated(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			activity.getSupportActionBar().setTitle(isOwnDocs ?
					R.string.nav_menu_docs :
					R.string.title_docs);
			activity.getSupportActionBar().setSubtitle(null);
			ThemeHelper.applyActionBarBackground(activity);
			toolbar = activity.findViewById(R.id.toolbar);
			docsAdapter.attachHeightSync(toolbar, null, null);
		}
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
				1));
		recyclerView.setLayoutManager(new LinearLayoutManager(Program
				.getAppContext()));
		recyclerView.setAdapter(docsAdapter);
		// This fragment implements all four listener interfaces and is passed as the target for
		// click, long-click, load-more and scroll callbacks.
		new RecyclerScrollController(recyclerView, this);
		// Only a fresh creation fetches the first page; a recreated one keeps the cached list and
		// the restored end flag.
		if (savedInstanceState == null) {
			loadData(DataFreshness.NewData);
		} else {
			endReached = savedInstanceState.getBoolean("nothingToLoad");
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		if (selectMode) {
			// In select mode the tapped document is passed on through the static
			// Program.cachedAttachment and the fragment closes.
			Program.cachedAttachment = docsAdapter.getItemAt(position);
			goBack();
			return;
		}
		DocItem doc = docsAdapter.getItemAt(position);
		if (doc.isImage() || doc.isGif()) {
			AttachmentRenderer.showDocumentPreview(getActivity(), doc);
		} else {
			DocActions.downloadDocument(getActivity(), doc);
		}
	}

	@Override
	public void onScrollOffset(int dx, int dy, boolean byUser) {
		RecyclerScrollController.slideHeader(toolbar, null, dy, byUser);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (container != null) container.setPadding(0, 0, 0, 0);
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		// The inherited recyclerView is assigned here and used later in onActivityCreated.
		recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
		return view;
	}
}
