/*
 * Audio track attachment parsed from JSON that can turn itself into an attachment reference
 * string.
 */
package app.vk.model;

import org.json.JSONObject;

public class Audio extends Attachment {
    public int ownerId;
    public String artist;
    public String title;
    public long duration;
    public String url;
    public long lyricsId;
    public long albumId;
    public long genreId;
    public long date;

    public Audio(JSONObject json) {
        super(json);
        type = "audio";
        readId(json);
    }

    private void readId(JSONObject json) {
        ownerId = json.optInt("owner_id");
        artist = json.optString("artist");
        title = json.optString("title");
        duration = json.optLong("duration");
        url = json.optString("url");
        lyricsId = json.optLong("lyrics_id");
        albumId = json.optLong("album_id");
        genreId = json.optLong("genre_id");
        date = json.optLong("date");
    }

    @Override
    public String toAttachmentString() {
        // Joins the type, owner id and track id, so owner 5 and id 7 give "audio5_7". A negative
        // owner id keeps its sign and gives "audio-5_7".
        return type + ownerId + "_" + id;
    }
}
