/*
 * Builds document requests for listing, deleting, fetching upload servers and saving an uploaded
 * file. Saving depends on an earlier upload: saveDoc takes the raw JSON text returned by the
 * upload server and forwards only its file field to docs.save.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

import org.json.JSONObject;

public class DocsMethods {

    public static ApiRequest deleteDoc(long ownerId, long docId) {
        ApiParams ap = new ApiParams();
        ap.put("owner_id", ownerId);
        ap.put("doc_id", docId);
        return new ApiRequest("docs.delete", ap);
    }

    public static ApiRequest getDocs(long ownerId, int offset, int count) {
        ApiParams ap = new ApiParams();
        ap.put("owner_id", ownerId);
        ap.put("offset", offset);
        ap.put("count", count);
        return new ApiRequest("docs.get", ap);
    }

    public static ApiRequest getMessagesUploadServer(String type, long peerId) {
        ApiParams ap = new ApiParams();
        ap.put("type", type);
        ap.put("peer_id", peerId);
        return new ApiRequest("docs.getMessagesUploadServer", ap);
    }

    public static ApiRequest getWallUploadServer(long ownerId) {
        ApiParams ap = new ApiParams();
        // Only a negative owner id adds group_id, so owner -7 sends group_id 7. Zero or positive
        // ids send no parameters at all.
        if (ownerId < 0) ap.put("group_id", -ownerId);
        return new ApiRequest("docs.getWallUploadServer", ap);
    }

    /**
     * uploadFile must be JSON text with a string file member, e.g. {"file":"abc"} sends file=abc.
     * title is put before parsing.
     */
    public static ApiRequest saveDoc(String uploadFile, String title) {
        ApiParams ap = new ApiParams();
        ap.put("title", title);
        // On malformed JSON or a missing "file" field an IllegalArgumentException is thrown and no
        // request is built.
        try {
            ap.put("file", new JSONObject(uploadFile).getString("file"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Upload response has no file field", e);
        }
        return new ApiRequest("docs.save", ap);
    }

}
