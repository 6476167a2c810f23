/*
 * Parses one news-feed item whose "type" decides which payload is built. Posts and replies get a
 * Post2, ads get ad fields and an embedded post, and photo or video items get those objects.
 * Fields common to all types, such as comments, photo lists and friend ids, are read afterward
 * whatever the type. Ads also keep their raw statistics array, which getStatisticsUrls filters by
 * event type.
 */
package app.vk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post extends ApiObject {
    public String type;
    public long sourceId;
    public long postId;
    public long date;
    public String text;
    public Post2 post;
    public VideoAttachment video;
    public Photo photo;
    public List<Comment> comments;
    public List<Photo> photos;
    public List<Photo> photoTags;
    public List<Long> friendIds;
    public String unusedText;
    public int commentCount;
    public String adsTitle;
    public long adsId1;
    public long adsId2;
    public String ageRestriction;
    public String adData;
    public String adDataImpression;
    public String trackCode;
    private JSONArray statistics;

    public Post(JSONObject json) {
        super(json);
        // readId must run before the fallback below, because it sets date and, for ads, overwrites
        // id.
        readId(json);
        // items without an id fall back to their date
        if (this.id == 0)
            this.id = this.date;
    }

    private void readId(JSONObject json) {
        type = json.optString("type");
        sourceId = json.optLong("source_id");
        postId = json.optLong("post_id");
        date = json.optLong("date");
        text = json.optString("text");
        if ("post".equals(type) || "reply".equals(type)) {
            // For posts and replies, Post2 reads the same top-level object, not a nested one.
            post = new Post2(json);
        } else if ("ads".equals(type)) {
            adsTitle = json.optString("ads_title");
            adsId1 = json.optLong("ads_id1");
            adsId2 = json.optLong("ads_id2");
            // both ad ids are packed into one id
            id = (adsId1 << 32) | adsId2;
            JSONArray ads = json.optJSONArray("ads");
            if (ads != null && ads.length() > 0) {
                // Only the first entry of "ads" is used, and the track code comes from that
                // entry's embedded post, not from the item.
                JSONObject add = ads.optJSONObject(0);
                if (add != null) {
                    ageRestriction = add.optString("age_restriction");
                    adData = add.optString("ad_data");
                    adDataImpression = add.optString("ad_data_impression");
                    JSONObject post = add.optJSONObject("post");
                    if (post != null) {
                        this.post = new Post2(post);
                        trackCode = post.optString("track_code");
                    }
                    statistics = add.optJSONArray("statistics");
                }
            }
        } else if ("photo".equals(type)) {
            photo = new Photo(json);
        } else if ("video".equals(type)) {
            video = new VideoAttachment(json);
        }
        JSONObject comments = json.optJSONObject("comments");
        if (comments != null) {
            // commentCount is the reported count and does not depend on how many items the list
            // holds.
            commentCount = comments.optInt("count");
            this.comments = parseList(comments.optJSONArray("list"), Comment.class);
        }
        if (json.has("photos")) {
            this.photos = parseList(json.optJSONObject("photos").optJSONArray("items"), Photo.class);
        }
        if (json.has("photo_tags")) {
            this.photoTags = parseList(json.optJSONObject("photo_tags").optJSONArray("items"), Photo.class);
        }

        if (json.has("friends")) {
            JSONArray items = json.optJSONObject("friends").optJSONArray("items");
            this.friendIds = new ArrayList<Long>(items.length());
            for (int i = 0; i < items.length(); i++) {
                this.friendIds.add(items.optJSONObject(i).optLong("user_id"));
            }
        }
    }

    /**
     * Collects, in array order, the urls of statistics entries whose "type" equals the argument.
     * Without a statistics array, as for non-ads items, it returns an immutable empty list, so
     * callers must not add to the result.
     */
    public List<String> getStatisticsUrls(String type) {
        if (statistics == null) return Collections.emptyList();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < statistics.length(); i++) {
            JSONObject js = statistics.optJSONObject(i);
            if (js != null) {
                if (type.equals(js.optString("type"))) result.add(js.optString("url"));
            }
        }
        return result;
    }

    public boolean isAds() {
        return "ads".equals(type);
    }
}
