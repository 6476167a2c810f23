/*
 * Holds a voice message parsed from JSON: load fills the links, the duration in seconds and the
 * waveform samples; getPlayableLink picks a link and getDurationText formats the length.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioMessage extends Attachment {

    public String linkMp3;
    public String linkOgg;
    public int duration;
    public int[] waveform;

    public AudioMessage(JSONObject json) {
        super(json);
        type = "audio_message";
        load(json);
    }

    private void load(JSONObject json) {
        long ownerId = json.optLong("owner_id");
        duration = json.optInt("duration");
        JSONArray jsonWaveform = json.optJSONArray("waveform");
        // waveform stays null when the key is missing or not an array.
        if (jsonWaveform != null) {
            waveform = new int[jsonWaveform.length()];
            for (int i = 0; i < jsonWaveform.length(); i++) {
                waveform[i] = jsonWaveform.optInt(i);
            }
        }
        linkOgg = json.optString("link_ogg");
        linkMp3 = json.optString("link_mp3");
        String accessKey = json.optString("access_key");
    }

    public String getPlayableLink()
    {
        // The MP3 link wins when it is non-empty; otherwise the OGG link is returned, which may be
        // empty.
        if (!TextUtils.isEmpty(linkMp3)) {
            return linkMp3;
        }
        return linkOgg;
    }

    public String getDurationText()
    {
        // For 125 seconds, 125 / 60 = 2 and 125 % 60 = 5, giving "2:05".
        int minutes = duration / 60;
        int seconds = duration % 60;
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }
}
