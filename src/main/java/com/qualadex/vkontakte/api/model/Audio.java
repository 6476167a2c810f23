/*
 * Builds an audio attachment from JSON: the superclass reads the shared fields, the constructor
 * tags type as "audio", load copies owner, artist and title, and getAttachmentString joins type,
 * owner and id.
 */
package com.qualadex.vkontakte.api.model;

import org.json.JSONObject;

/**
 * Audio attachment; the id comes from ApiObject, and getAttachmentString combines it with ownerId.
 */
public class Audio extends Attachment {

    public int ownerId;
    public String artist;
    public String title;

    public Audio(JSONObject json) {
        super(json);
        type = "audio";
        load(json);
    }

    private void load(JSONObject json) {
        ownerId = json.optInt("owner_id");
        artist = json.optString("artist");
        title = json.optString("title");
        long duration = json.optLong("duration");
        String url = json.optString("url");
        long lyricsId = json.optLong("lyrics_id");
        long albumId = json.optLong("album_id");
        long genreId = json.optLong("genre_id");
        long date = json.optLong("date");

    }

    /**
     * For owner 5 and id 7 this yields "audio5_7".
     */
    @Override
    public String getAttachmentString() {
        return type + ownerId + "_" + id;
    }
}
