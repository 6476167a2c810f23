/*
 * Keeps a process-wide static cache of the user's sticker packs, loaded asynchronously from the
 * stickers API. loadPacks sends the stored version hash, keeps only products that are both
 * purchased and active and have a sticker array, then replaces the pack list and stores the new
 * hash from the response. Lookups by id go through a map filled during the same pass.
 */
package com.qualadex.vkontakte.attachment;

import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.methods.StickerRequests;
import com.qualadex.vkontakte.api.model.Sticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerStore {
    /**
     * Shared mutable selection; nothing in this class reads or sets it.
     */
    public static StickerPack selectedPack;
    private static List<StickerPack> packs = new ArrayList<>();
    /**
     * Entries are added or overwritten by packId on each load and are not removed when a pack
     * drops out of the list.
     */
    private static HashMap<Long, StickerPack> packsById = new HashMap<>();
    private static String versionHash;

    static String setVersionHash(String versionHash) {
        StickerStore.versionHash = versionHash;
        return versionHash;
    }

    public static StickerPack getPackById(long id) {
        return packsById.get(id);
    }

    public static List<StickerPack> getPacks() {
        // Returns a copy so callers cannot alter the cached list; the StickerPack objects
        // themselves are shared.
        return new ArrayList<>(packs);
    }

    public static void loadPacks() {
        StickerRequests requests = Session.stickers;
        requests.getStickers(versionHash).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                JSONObject result = response.json.optJSONObject("response");
                // A response without "response" or "items" returns early, leaving the previous
                // packs and hash unchanged.
                if (result == null) return;

                JSONArray items = result.optJSONArray("items");
                if (items == null) return;

                List<StickerPack> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject purchase = items.optJSONObject(i);
                    if (purchase == null) continue;

                    JSONObject product = purchase.optJSONObject("product");
                    if (product == null) continue;

                    // optInt returns 0 for a missing key, so a product lacking either flag is
                    // skipped as well.
                    if (product.optInt("purchased") == 0) continue;
                    if (product.optInt("active") == 0) continue;

                    JSONArray stickerArray = product.optJSONArray("stickers");
                    if (stickerArray == null) continue;

                    StickerPack pack = new StickerPack();
                    pack.packId = product.optLong("id");
                    pack.title = product.optString("title");

                    for (int j = 0; j < stickerArray.length(); j++) {
                        Sticker sticker = new Sticker(stickerArray.optJSONObject(j));
                        pack.stickers.add(sticker);
                    }

                    list.add(pack);
                    packsById.put(pack.packId, pack);
                }
                // The whole list is replaced in one assignment, so readers see either the old
                // packs or the complete new set.
                packs = list;
                // optString returns "" when the hash is missing, and that empty string is what the
                // next loadPacks sends.
                setVersionHash(result.optString("stickers_version_hash"));
            }
        });
    }

    public static class StickerPack {
        public long packId;
        public String title;
        public List<Sticker> stickers = new ArrayList<>();
    }

    public interface ProgressCallback {
        /**
         * Reports how many of total units are done, along with the name of the current file.
         */
        void onProgress(long completed, long total, String filename);
    }
}
