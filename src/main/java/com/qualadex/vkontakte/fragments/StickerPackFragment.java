/*
 * Shows one sticker pack as a grid, where productId selects the pack and 0 means recent stickers
 * fetched from the server. A tap reports the pack id, the sticker id and the sticker's URL at size
 * 512 to the listener. productId is saved in onSaveInstanceState and read back in onActivityCreated, before the data source is
 * chosen. The column count comes from a resource integer, and the adapter makes each cell square
 * from the parent width.
 */
package com.qualadex.vkontakte.fragments;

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
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.methods.MessageRequests;
import com.qualadex.vkontakte.api.model.Sticker;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.StickerStore;

import org.json.JSONArray;
import org.json.JSONObject;
import com.bumptech.glide.Glide;

public class StickerPackFragment extends Fragment implements RecyclerScrollController.ItemClickListener {
    RecyclerView recyclerView;
    private StickerAdapter adapter;
    private long productId;
    private StickerStore.ProgressCallback listener;

    // Recent stickers
    private void loadRecentStickers() {
        // Show the cached recent pack until the request completes
        adapter.setData(StickerStore.selectedPack);

        MessageRequests.getRecentStickers().execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // If the response is missing, the cached recent pack stays on screen.
                JSONObject json = response.json.optJSONObject("response");
                if (json == null)
                    return;

                StickerStore.StickerPack pack = new StickerStore.StickerPack();
                // Id 0 matches the recent page's product id.
                pack.packId = 0;
                pack.title = Program.getAppContext().getString(R.string.stickers_recent);

                JSONArray jsonArr = json.optJSONArray("items");
                if (jsonArr == null)
                    return;

                for (int i = 0; i < jsonArr.length(); i++) {
                    pack.stickers.add(new Sticker(jsonArr.optJSONObject(i)));
                }

                adapter.setData(pack);
                // Stored so that the next time a recent page opens it shows this list straight
                // away.
                StickerStore.selectedPack = pack;
            }
        });
    }

    public void setListener(StickerStore.ProgressCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The restored id must be read before the choice below between a local pack and the
            // recent request.
            productId = savedInstanceState.getLong("productId");
        }

        int numColumns = getResources().getInteger(R.integer.stickers_num_column);
        adapter = new StickerAdapter(numColumns);

        // A nonzero id loads its pack from StickerStore locally; zero fetches recent stickers.
        if (productId != 0) {
            adapter.setData(StickerStore.getPackById(productId));
        } else {
            loadRecentStickers();
        }
        super.onActivityCreated(savedInstanceState);

        GridLayoutManager gm = new GridLayoutManager(getActivity(), numColumns);
        recyclerView.setLayoutManager(gm);
        recyclerView.setAdapter(adapter);
        new RecyclerScrollController(recyclerView, this);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // With no listener, taps are ignored. The reported URL always uses size 512, regardless of
        // the cell size.
        if (listener != null) {
            listener.onProgress(productId, adapter.getStickerId(position),
                    adapter.getStickerUrl(position, 512));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("productId", productId);
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
        return root;
    }

    private static class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView photo;

            public StickerViewHolder(View itemView) {
                super(itemView);
                photo = (ImageView) itemView.findViewById(R.id.photo);
            }
        }

        private int columns;
        /**
         * Set in q to the parent width divided by the column count, for example 1080 / 4 = 270 px.
         * o then uses it as the requested image size.
         */
        private int itemWidth;

        private StickerStore.StickerPack data;

        public StickerAdapter(int columns) {
            this.columns = columns;
        }

        @Override
        public int getItemCount() {
            // Reports zero items until a pack with stickers has been set.
            return (data != null && data.stickers != null ? data.stickers.size() : 0);
        }

        String getStickerUrl(int position, int size) {
            return data.stickers.get(position).getSizeUrl(size);
        }

        long getStickerId(int position) {
            return data.stickers.get(position).stickerId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StickerViewHolder vh = (StickerViewHolder) holder;
            // Loads the sticker image whose URL is chosen by the cell width into the holder's
            // photo view.
            Glide.with(Program.getAppContext()).load(data.stickers.get(position).getSizeUrl(itemWidth)).into(vh.photo);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);

            itemWidth = parent.getMeasuredWidth() / columns;
            // Making the height equal to the width gives square cells.
            v.getLayoutParams().height = itemWidth;
            return new StickerViewHolder(v);
        }

        public void setData(StickerStore.StickerPack data) {
            // Replaces the whole pack, either the cached one or the freshly fetched recent pack.
            this.data = data;
            notifyDataSetChanged();
        }
    }
}
