/*
 * Shows stickers in a grid, either one pack from StickerStore or, when productId is 0, the recent
 * stickers fetched from the server, and reports each tap to a listener. setProductId must be
 * called before onActivityCreated, which picks the source; the id is then saved and restored
 * across recreation. onCreateView must supply the RecyclerView before onActivityCreated wires the
 * grid adapter and click helper. The nested adapter reads stickers from whichever pack was last
 * set and makes each cell as tall as one column is wide.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import org.json.JSONArray;
import org.json.JSONObject;

import api.requests.MessagesRequests;
import app.attachments.RecyclerScrollHelper;
import app.attachments.StickerStore;
import app.vk.model.Sticker;
import api.ApiRequest;
import api.ApiResponse;
import images.ImageLoader;

public class StickersFragment2 extends Fragment implements RecyclerScrollHelper.OnItemClickListener {

    RecyclerView list;
    private StickerAdapter adapter;
    private RecyclerScrollHelper scrollHelper;
    /**
     * May be null; taps are then ignored.
     */
    private StickerStore.ProgressCallback listener;

    // id of the shown sticker pack; 0 shows the recent stickers
    private long productId;

    private void loadRecentStickers() {
        // show the last known recent stickers until the request returns
        adapter.setPack(StickerStore.selectedPack);
        MessagesRequests.getRecentStickers().execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse r) {
                JSONObject ir = r.json.optJSONObject("response");
                if (ir == null) {
                    return;
                }
                StickerStore.StickerPack pack = new StickerStore.StickerPack();
                // Id 0 marks the recent-stickers pack, matching the productId value that selects
                // this path.
                pack.id = 0;
                pack.title = Program.getAppContext().getString(R.string.stickers_recent);
                // parse received recent stickers
                JSONArray items = ir.optJSONArray("items");
                if (items == null) {
                    return;
                }
                for (int i = 0; i < items.length(); ++i) {
                    // optJSONObject returns null for a non-object entry; that null is handed to
                    // the Sticker constructor unchanged.
                    pack.stickers.add(new Sticker(items.optJSONObject(i)));
                }
                adapter.setPack(pack);
                // Storing the pack lets the next recent-stickers screen show it immediately,
                // before its own request returns.
                StickerStore.selectedPack = pack;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            productId = savedInstanceState.getLong("productId");
        }
        int columns = getResources().getInteger(R.integer.stickers_num_column);
        adapter = new StickerAdapter(columns);
        if (productId != 0) {
            adapter.setPack(StickerStore.getPackById(productId));
        } else {
            loadRecentStickers();
        }
        // The adapter is created before the grid, so the RecyclerView gets a ready adapter in the
        // lines below.
        super.onActivityCreated(savedInstanceState);
        // The span count matches the column count given to the adapter, so each cell's width
        // equals the height the adapter assigns.
        RecyclerView.LayoutManager lm = new GridLayoutManager(getActivity(), columns);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        scrollHelper = new RecyclerScrollHelper(list, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_list, container, false);
        list = (RecyclerView) layout.findViewById(R.id.dataList);
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("productId", productId);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        if (listener != null) {
            // The listener receives the pack id (0 for recent), the sticker id and its image URL;
            // the 512 size argument does not change the URL returned.
            listener.onProgress(productId, adapter.getStickerId(position),
                    adapter.getStickerPath(position, 512));
        }
    }

    public void setListener(StickerStore.ProgressCallback listener) {
        this.listener = listener;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    private static class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private int columns;
        private int itemSize;

        private StickerStore.StickerPack pack;

        public StickerAdapter(int columns) {
            this.columns = columns;
        }

        public void setPack(StickerStore.StickerPack pack) {
            this.pack = pack;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StickerViewHolder vh = (StickerViewHolder) holder;
            ImageLoader.with(Program.getAppContext()).load(pack.stickers.get(position).getUrl()).into(vh.photo);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
            // The cell height is the parent's measured width divided by columns, for example 1080
            // px over 4 columns gives 270 px, so cells come out square.
            itemSize = parent.getMeasuredWidth() / columns;
            v.getLayoutParams().height = itemSize;
            return new StickerViewHolder(v);
        }

        long getStickerId(int position) {
            return pack.stickers.get(position).stickerId;
        }

        String getStickerPath(int position, int size) {
            return pack.stickers.get(position).getUrl();
        }

        @Override
        public int getItemCount() {
            // Returns 0 when no pack or sticker list is set yet, so binding never reads a missing
            // pack.
            return pack != null && pack.stickers != null ? pack.stickers.size() : 0;
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView photo;

            public StickerViewHolder(View itemView) {
                super(itemView);
                photo = (ImageView) itemView.findViewById(R.id.photo);
            }
        }
    }
}
