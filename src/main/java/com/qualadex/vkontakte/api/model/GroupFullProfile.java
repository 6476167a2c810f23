package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFullProfile extends Group {
    public int membersCount;
    public List<GroupLink> links;
    public boolean canPost;
    public String description;
    public long city;
    public int postponedCount;
    public String site;
    public List<GroupContact> contacts;
    public GroupCounters counters;
    public boolean isFavorite;
    public boolean isSubscribed;
    public int suggestedCount;

    public GroupFullProfile(JSONObject json) {
        super(json);
        // Runs after Group's parse, so id is already negated and the Group fields are set.
        parse(json);
    }

    private void parse(JSONObject json) {
        JSONObject banInfo = json.optJSONObject("ban_info");
        if (banInfo != null) {
            long endDate = banInfo.optLong("end_date");
            String comment = banInfo.optString("comment");
        }
        city = json.optLong("city");
        long country = json.optLong("country");
        JSONObject placeEntity = json.optJSONObject("place");
        if (placeEntity != null) {
            Place place = new Place(placeEntity);
        }
        description = json.optString("description");
        String wiki_page = json.optString("wiki_page");
        membersCount = json.optInt("members_count");

        JSONObject countersEntity = json.optJSONObject("counters");
        if (countersEntity != null) {
            // counters exists only when the counters block is present, otherwise it stays null;
            // only five counts are kept.
            counters = new GroupCounters();

            int albums = countersEntity.optInt("albums");
            counters.audios = countersEntity.optInt("audios");
            counters.photos = countersEntity.optInt("photos");
            counters.videos = countersEntity.optInt("videos");
            counters.topics = countersEntity.optInt("topics");
            counters.docs = countersEntity.optInt("docs");
        }

        canPost = getFlag(json, "can_post");
        boolean canSeeAllPosts = getFlag(json, "can_see_all_posts");
        boolean canUploadDoc = getFlag(json, "can_upload_doc");
        boolean canUploadVideo = getFlag(json, "can_upload_video");
        boolean canCreateTopic = getFlag(json, "can_create_topic");

        String activity = json.optString("activity");

        JSONArray contactsArray = json.optJSONArray("contacts");
        if (contactsArray != null) {
            // Non-object entries are skipped, so contacts can be shorter than the JSON array.
            contacts = new ArrayList<GroupContact>(contactsArray.length());
            for (int i = 0; i < contactsArray.length(); ++i) {
                JSONObject contactEntity = contactsArray.optJSONObject(i);
                if (contactEntity != null) {
                    GroupContact contact = new GroupContact();
                    contact.userId = contactEntity.optLong("user_id");
                    contact.desc = contactEntity.optString("desc");
                    String email = contactEntity.optString("email");
                    contacts.add(contact);
                }
            }
        }

        JSONArray linkArray = json.optJSONArray("links");
        if (linkArray != null) {
            links = new ArrayList<GroupLink>(linkArray.length());
            for (int i = 0; i < linkArray.length(); ++i) {
                // Every array slot yields a link, so links has the same length as the JSON array.
                GroupLink link = new GroupLink(linkArray.optJSONObject(i));
                links.add(link);
            }
        }

        long fixed_post = json.optLong("fixed_post");
        boolean verified = getFlag(json, "verified");

        site = json.optString("site");
        long main_album_id = json.optLong("main_album_id");

        isFavorite = getFlag(json, "is_favorite");
        isSubscribed = getFlag(json, "is_subscribed");

        suggestedCount = json.optInt("suggested_count");

        postponedCount = json.optInt("postponed_count");
    }

    public String getPhoto() {
        // TextUtils.isEmpty treats null and the empty string alike, so a missing photo_200 falls
        // back to photo100.
        if (!TextUtils.isEmpty(photo200))
            return photo200;
        return photo100;
    }

    public String getCoverUrl() {
        // Reads the stored JSON rather than a parsed field, so the result follows later edits of
        // that object.
        JSONObject coverEntity = json.optJSONObject("cover");
        if (coverEntity == null)
            return null;

        int enabled = coverEntity.optInt("enabled");
        if (enabled != 1)
            return null;

        JSONArray imagesArray = coverEntity.optJSONArray("images");
        if (imagesArray == null)
            return null;

        JSONObject imageEntity = null;
        for (int i = 0; i < imagesArray.length(); ++i) {
            imageEntity = imagesArray.optJSONObject(i);
            if (imageEntity != null) {
                int width = imageEntity.optInt("width");
                // The first image at least 1000 wide wins; with widths 400, 1200 and 1600 the 1200
                // entry is returned.
                if (width >= 1000)
                    return imageEntity.optString("url");
            }
        }

        // imageEntity holds whatever the last array slot gave. With widths 200 and 400 the 400 url
        // is returned, while a non-object last slot gives null even if earlier slots were objects.
        if (imageEntity != null)
            return imageEntity.optString("url");

        return null;
    }

    public boolean isBanned() {
        // Banned means the key exists in the stored JSON, whatever its value.
        return json.has("ban_info");
    }

    public void setFavorite(boolean value) {
        isFavorite = value;
        // Writing 1 or 0 keeps the stored JSON in the same integer form the parser reads. On a
        // JSONException the field still holds the new value and the stack trace is printed.
        try {
            json.put("is_favorite", value ? 1 : 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void setMember(boolean value) {
        member = value;
        try {
            json.put("is_member", value ? 1 : 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void setSubscribed(boolean value) {
        isSubscribed = value;
        try {
            json.put("is_subscribed", value ? 1 : 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so each link is bound to the profile that created it; it keeps url,
     * name, description and photo_100.
     */
    public class GroupLink extends ApiObject {
        public String url;
        public String name;
        public String desc;
        public String photo100;

        public GroupLink(JSONObject json) {
            super(json);
            url = json.optString("url");
            name = json.optString("name");
            desc = json.optString("desc");
            String photo_50 = json.optString("photo_50");
            photo100 = json.optString("photo_100");
        }
    }

    /**
     * Plain holder filled field by field in parse; as an inner class it needs an enclosing
     * profile.
     */
    public class GroupContact {
        public long userId;
        public String desc;
    }

    public class GroupCounters {
        public int videos;
        public int audios;
        public int photos;
        public int topics;
        public int docs;
    }
}
