/*
 * Voice message attachment that reads the owner, the duration, a waveform int array and the OGG
 * and MP3 links, and formats the duration as minutes and seconds.
 */
package app.vk.model;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioMessage extends Attachment {
    public long ownerId;
    public String linkOgg;
    public String linkMp3;
    public int duration;
    public int[] waveform;
    public String accessKey;

    public AudioMessage(JSONObject json) {
        super(json);
        type = "audio_message";
        readId(json);
    }

    private void readId(JSONObject json) {
        ownerId = json.optLong("owner_id");
        duration = json.optInt("duration");

        // waveform stays null when the JSON has no "waveform" array. Otherwise each entry is
        // copied, and entries that are not numbers become 0.
        JSONArray jsonArray = json.optJSONArray("waveform");
        if (jsonArray != null) {
            waveform = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                waveform[i] = jsonArray.optInt(i);
        }

        linkOgg = json.optString("link_ogg");
        linkMp3 = json.optString("link_mp3");
        accessKey = json.optString("access_key");
    }

    public String getUrl() {
        if (linkMp3 != null && !linkMp3.isEmpty())
            return linkMp3;
        return linkOgg;
    }

    /**
     * Splits the duration into minutes and zero-padded seconds, so 125 gives "2:05" and 59 gives
     * "0:59".
     */
    public String getDurationText() {
        int seconds = duration % 60;
        int minutes = duration / 60;
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }


}
