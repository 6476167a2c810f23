/*
 * Shows a paged list of one owner's documents, either for browsing or for picking one in select
 * mode. Cached documents are shown first. loadDocs then fetches pages of 100: a NewData load
 * replaces the list from offset 0, and an OldData load appends from the current item count. Each
 * result is written back to a file cache keyed by the owner id. The loading and endReached flags
 * gate onLoadMore, so one request runs at a time and paging stops once the list holds the server's
 * total. A tap opens, downloads or selects a document, and a long press offers download or delete.
 */
package app.fragments;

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
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import app.adapter.DocAdapter;
import app.attachments.AttachmentViews;
import app.attachments.DownloadHelper;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import com.qualadex.vkontakte.app.decoration.SpacingDecoration;
import app.ui.DataAge;
import app.ui.ThemeUtils;
import app.vk.model.Document;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocsFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener, RecyclerScrollHelper.OnItemLongClickListener, RecyclerScrollHelper.OnLoadMoreListener {

    private DocAdapter docAdapter;
    private RecyclerScrollHelper pager;
    private View toolbar;

    private long ownerId;
    private boolean forSelect;
    private boolean isOwner;
    private boolean loading;
    private boolean endReached;

    /**
     * Each owner gets its own cache entry. ownerId must be read from the arguments before the
     * first call, or the key uses 0.
     */
    private String docsCacheKey() {
        return "docs" + ownerId;
    }

    public DocsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadDocs(final DataAge age) {
        loading = true;

        // A fresh load clears endReached first, so a list that was fully paged can page again
        // after reloading.
        if (age == DataAge.NewData)
            endReached = false;

        // Example: with 100 documents already shown, an OldData load asks for offset 100, count
        // 100.
        int offset = (age == DataAge.NewData) ? 0 : docAdapter.itemCount();

        addRequest(Session.docsRequests.getDocs(ownerId, offset, 100), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject resp = response.json.getJSONObject("response");
                    JSONArray items = resp.getJSONArray("items");
                    if (items != null) {
                        List<Document> list = new ArrayList<Document>(items.length());
                        for (int i = 0; i < items.length(); i++) {
                            list.add(new Document(items.optJSONObject(i)));
                        }
                        if (age == DataAge.NewData) {
                            docAdapter.setItems(list);
                            endReached = false;
                        } else {
                            docAdapter.addItems(list);
                        }
                        // Compares against the server's total. Example: a count of 150 gives 100 <
                        // 150 after the first page, so paging continues, then 150 ≥ 150 after the
                        // second, so it stops. A missing count reads as 0, which ends paging at
                        // once.
                        if (docAdapter.itemCount() >= resp.optInt("count")) {
                            endReached = true;
                        }

                        // Saves the whole adapter list, not just this page, so the next start
                        // shows everything loaded so far.
                        CacheManager.getFileCache().save(docsCacheKey(), docAdapter.getItems());
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    // Cleared in finally so that a JSON failure does not leave onLoadMore blocked
                    // for good.
                    loading = false;
                }
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                // Cleared so that a failed page can be requested again on the next scroll.
                loading = false;

                // VK error 7 or 15: the token has no access to documents
                if (error.code == -101 && (error.vkError.code == 7 || error.vkError.code == 15)) {
                    Program.showToastResource(R.string.doc_access_denied_need_logout_login);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // ownerId has to be set before the cache load below, because docsCacheKey depends on it.
        ownerId = bundle.getLong("owner_id");
        forSelect = bundle.getBoolean("for_select");
        isOwner = (ownerId == Session.getCurrentUserId());

        docAdapter = new DocAdapter();

        // Cached documents go into the adapter before any request, so the list has content at
        // once. A successful NewData load replaces them.
        docAdapter.setItems(CacheManager.getFileCache().load(docsCacheKey(), Document.class));

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(isOwner ? R.string.nav_menu_docs : R.string.title_docs);
            activity.getSupportActionBar().setSubtitle(null);

            ThemeUtils.getActionBarDrawable(activity);

            toolbar = activity.findViewById(R.id.toolbar);

            docAdapter.adjustListPadding(toolbar, null, null);
        }


        recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(Program.getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(docAdapter);
        pager = new RecyclerScrollHelper(recyclerView, this);

        // A restored fragment sends no request. It restores only the end flag and shows the cached
        // list loaded above.
        if (savedInstanceState == null)
            loadDocs(DataAge.NewData);
        else
            endReached = savedInstanceState.getBoolean("nothingToLoad");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, 0, 0, 0);
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        recyclerView = (RecyclerView)root.findViewById(R.id.dataList);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("nothingToLoad", endReached);
    }

    @Override
    public void onLoadMore() {
        // Both flags must be clear: loading prevents overlapping requests, and endReached stops
        // paging after the last page.
        if (!endReached && !loading)
            loadDocs(DataAge.OldData);
    }

    @Override
    public void onScrolled(int xScroll, int yScroll, boolean stateChanged) {
        RecyclerScrollHelper.translateHeader(toolbar, null, yScroll, stateChanged);
    }

    @Override
    public void onItemClick(RecyclerView rv, View v, int position) {
        if (forSelect) {
            // In select mode the tapped document is stored in Program.vkApi and the fragment
            // closes, so no download or preview happens.
            Program.vkApi = docAdapter.getItem(position);
            goBack();
        }
        else {
            Document document = docAdapter.getItem(position);
            // Images and GIFs open in a viewer dialog; any other document type is downloaded.
            if (document.isImage() || document.isGif())
                AttachmentViews.showDocDialog(getActivity(), document);
            else
                DownloadHelper.downloadDoc(getActivity(), document);
        }
    }

    @Override
    public void onItemLongClick(RecyclerView rv, View v, final int position) {
        // Captured as final so the dialog callbacks act on the item that was long-pressed,
        // whatever happens to the list before a choice is made.
        final Document document = docAdapter.getItem(position);
        final Activity activity = getActivity();
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
        arrayAdapter.add(activity.getString(R.string.action_download));
        arrayAdapter.add(activity.getString(R.string.action_delete));

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the row index in the dialog: 0 is download and 1 is delete, matching
                // the order the strings were added above.
                if (which == 0)
                    DownloadHelper.downloadDoc(getActivity(), document);
                else if (which == 1) {
                    addRequest(Session.docsRequests.deleteDoc(ownerId, document.id), new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // Removes by document id, not by position, because the list may have
                            // changed while the delete request was pending.
                            docAdapter.removeItem(document.id);
                        }
                    });
                }
            }
        });
        builder.show();
    }

}
