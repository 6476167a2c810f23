package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItem extends ApiObject {
    public String type;
    public long sourceId;
    public long postId;
    public long date;
    public String adData;
    public String adDataImpression;
    public String text;
    public Photo photo;
    public List<Photo> photos;
    public List<Long> friendIds;
    public Video video;
    public Post post;
    public int commentsCount;
    public List<Comment> comments;
    public long adIdLow;
    public long adIdHigh;
    public String ageRestriction;
    public String adTitle;
    public String trackCode;
    private JSONArray statistics;
    public String extraText;

    public FeedItem(JSONObject json) {
        super(json);
        parse(json);

        // Fall back to the date when the item has no id
        if (id == 0)
            id = date;
    }

    private void parse(JSONObject json) {
        type = json.optString("type");
        sourceId = json.optLong("source_id");
        postId = json.optLong("post_id");
        date = json.optLong("date");
        text = json.optString("text");

        if ("post".equals(type) || "reply".equals(type)) {
            // The Post is built from the whole feed entry here, while for ads it is built from a
            // nested post object.
            post = new Post(json);
        } else if ("ads".equals(type)) {
            adTitle = json.optString("ads_title");
            adIdHigh = json.optLong("ads_id1");
            adIdLow = json.optLong("ads_id2");
            // Shift binds tighter than OR, so the high part fills the upper 32 bits: ads_id1 2 and
            // ads_id2 5 give 2 shifted by 32, which is 8589934592, plus 5, so 8589934597.
            this.id = adIdLow | adIdHigh << 32;

            JSONArray adsEntity = json.optJSONArray("ads");
            if (adsEntity != null && adsEntity.length() > 0) {
                // Only the first element of the ads array is read; later elements are ignored.
                JSONObject adEntity = adsEntity.optJSONObject(0);
                if (adEntity != null) {

                    ageRestriction = adEntity.optString("age_restriction");
                    adData = adEntity.optString("ad_data");
                    adDataImpression = adEntity.optString("ad_data_impression");
                    JSONObject postEntity = adEntity.optJSONObject("post");
                    if (postEntity != null) {
                        post = new Post(postEntity);
                        trackCode = postEntity.optString("track_code");
                    }
                    statistics = adEntity.optJSONArray("statistics");
                }
            }
        } else if ("photo".equals(type)) {
            photo = new Photo(json);
        } else if ("video".equals(type)) {
            video = new Video(json);
        }

        JSONObject commentsEntity = json.optJSONObject("comments");
        if (commentsEntity != null) {
            commentsCount = commentsEntity.optInt("count");
            comments = parseList(commentsEntity.optJSONArray("list"), Comment.class);
        }

        if (json.has("photos")) {
            JSONObject photosEntity = json.optJSONObject("photos");
            photos = parseList(photosEntity.optJSONArray("items"), Photo.class);
        }

        if (json.has("photo_tags")) {
            JSONObject obj = json.optJSONObject("photo_tags");
            parseList(obj.optJSONArray("items"), Photo.class);
        }

        if (json.has("friends")) {
            JSONObject obj = json.optJSONObject("friends");
            JSONArray itemsObj = obj.optJSONArray("items");
            friendIds = new ArrayList<>(itemsObj.length());
            for (int i = 0; i < itemsObj.length(); ++i) {
                JSONObject o = itemsObj.optJSONObject(i);
                friendIds.add(o.optLong("user_id"));
            }
        }
    }

    public List<String> getStatisticsUrls(String type) {
        // Non-ad items never get statistics, so they return an immutable empty list rather than
        // null.
        if (statistics == null)
            return Collections.emptyList();

        List<String> result = new ArrayList<>();
        for (int i = 0; i < statistics.length(); ++i) {
            JSONObject stat = statistics.optJSONObject(i);
            if (stat == null)
                continue;

            // Matching compares the caller's type with each entry's type exactly. Entries that are
            // not objects are skipped, and a missing url adds an empty string.
            if (type.equals(stat.optString("type"))) {
                String url = stat.optString("url");
                result.add(url);
            }
        }

        return result;
    }

    public boolean isAd() {
        return "ads".equals(type);
    }
}
