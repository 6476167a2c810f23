/*
 * Keeps a process-wide, in-memory list of the user's sticker packs. loadPacks fills it from the
 * sticker API, and getPacks and getPackById read it. Each load sends the version hash from the
 * previous response and keeps only products marked purchased and active. The new list replaces the
 * old one only once parsing is done. Readers get a copy of the list, while the map by id is added
 * to in place.
 */
package app.attachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import api.requests.StickersRequests;

import app.vk.model.Sticker;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerStore {
	public interface ProgressCallback {
		void onProgress(long downloadedSize, long totalSize, String filePath);
	}

	public static class StickerPack {
		public long id;
		public String title;
		public List<Sticker> stickers = new ArrayList<>();
	}

	/**
	 * Replaced as a whole on every successful parse, so callers holding an earlier copy keep the
	 * old packs.
	 */
	private static List<StickerPack> packs = new ArrayList<>();
	/**
	 * Entries are put on every load but never removed, so a pack missing from a later response can
	 * still be found by id.
	 */
	private static HashMap<Long, StickerPack> packsById = new HashMap<>();

	public static StickerPack getPackById(long id) {
		return packsById.get(id);
	}

	public static StickerPack selectedPack;

	public static List<StickerPack> getPacks() {
		return new ArrayList<>(packs);
	}

	/**
	 * Null until a response has been parsed.
	 */
	private static String stickersVersionHash;

	public static void loadPacks() {
		StickersRequests stickers = Session.stickers;
		ApiRequest request = stickers.getStickers(stickersVersionHash);
		request.execute(new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				JSONObject responseObj = response.json.optJSONObject("response");
				if (responseObj == null) return;
				JSONArray items = responseObj.optJSONArray("items");
				if (items == null) return;
				List<StickerPack> packs = new ArrayList<>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					if (item == null) continue;
					JSONObject product = item.optJSONObject("product");
					if (product == null) continue;
					// A missing purchased or active flag reads as 0, which drops the pack.
					if (product.optInt("purchased") == 0) continue;
					if (product.optInt("active") == 0) continue;
					JSONArray sticker = product.optJSONArray("stickers");
					if (sticker == null) continue;
					StickerPack pack = new StickerPack();
					pack.id = product.optLong("id");
					pack.title = product.optString("title");
					for (int j = 0; j < sticker.length(); j++) {
						pack.stickers.add(new Sticker(sticker.optJSONObject(j)));
					}
					packs.add(pack);
					packsById.put(pack.id, pack);
				}
				// Packs and hash change together, and only after the full item loop. A response
				// without "response" or "items" returns earlier and changes neither.
				StickerStore.packs = packs;
				stickersVersionHash = responseObj.optString("stickers_version_hash");
			}
		});
	}
}
