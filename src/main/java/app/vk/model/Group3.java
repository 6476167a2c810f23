/*
 * Parses a full community record from JSON, adding extended details on top of what Group2 already
 * reads: location objects, counters, permission flags, contact and link lists, and ban info. The
 * constructor lets the superclass consume the JSON first and then fills the remaining fields in
 * one pass. The stored json object remains the source for data read on demand, such as the cover
 * image and the ban state. The setters write the membership, favorite and subscription flags back
 * into it, so each field and the stored JSON stay in step.
 */
package app.vk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group3 extends Group2 {

    /**
     * Tab counts from the "counters" object; each field is 0 when its key is missing.
     */
    public class Counters {
        public int albums;
        public int audios;
        public int photos;
        public int videos;
        public int topics;
        public int docs;
    }

    public int membersCount;
    public Country country;
    public City city;
    public Place place;
    public String description;
    public String wikiPage;

    /**
     * Null when the response had no "counters" object, so callers must check before reading a
     * count.
     */
    public Counters counters;
    /**
     * Zero when there is no ban_info or it lacks end_date, since optLong falls back to 0.
     */
    public long banEndDate;
    public String banComment;
    public boolean canPost;
    public boolean canSeeAllPosts;
    public boolean canUploadDoc;
    public boolean canUploadVideo;
    public boolean canCreateTopic;
    public String activity;
    /**
     * Null, not empty, when the JSON has no "contacts" array; entries that are not objects are
     * skipped, so the list can be shorter than the array.
     */
    public List<Contact> contacts;
    public List<GroupLink> links;
    public long fixedPostId;
    public boolean verified;
    public String site;
    public long mainAlbumId;
    public boolean isFavorite;
    public boolean isSubscribed;
    public int suggestedCount;
    public int postponedCount;

    public Group3(JSONObject json) {
        super(json);
        readId(json);
    }

    /**
     * Reads from the same json that was passed to the superclass; optString and optInt give an
     * empty string or 0 for missing keys, so absent data does not throw here. City, country and
     * place objects are built only when present and otherwise stay null.
     */
    private void readId(JSONObject json) {
        JSONObject banInfo = json.optJSONObject("ban_info");
        if (banInfo != null) {
            banEndDate = banInfo.optLong("end_date");
            banComment = banInfo.optString("comment");
        }
        JSONObject city = json.optJSONObject("city");
        if (city != null) {
            this.city = new City(city);
        }
        JSONObject country = json.optJSONObject("country");
        if (country != null) {
            this.country = new Country(country);
        }
        JSONObject place = json.optJSONObject("place");
        if (place != null) {
            this.place = new Place(place);
        }
        description = json.optString("description");
        wikiPage = json.optString("wiki_page");
        membersCount = json.optInt("members_count");
        JSONObject counters = json.optJSONObject("counters");
        if (counters != null) {
            this.counters = new Counters();
            this.counters.albums = counters.optInt("albums");
            this.counters.audios = counters.optInt("audios");
            this.counters.photos = counters.optInt("photos");
            this.counters.videos = counters.optInt("videos");
            this.counters.topics = counters.optInt("topics");
            this.counters.docs = counters.optInt("docs");
        }
        canPost = getBoolean(json, "can_post");
        canSeeAllPosts = getBoolean(json, "can_see_all_posts");
        canUploadDoc = getBoolean(json, "can_upload_doc");
        canUploadVideo = getBoolean(json, "can_upload_video");
        canCreateTopic = getBoolean(json, "can_create_topic");
        activity = json.optString("activity");
        JSONArray contacts = json.optJSONArray("contacts");
        if (contacts != null) {
            // Capacity is set to the array length up front; the "desc" key is stored as
            // description.
            this.contacts = new ArrayList<Contact>(contacts.length());
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact != null) {
                    Contact contactObject = new Contact();
                    contactObject.userId = contact.optLong("user_id");
                    contactObject.description = contact.optString("desc");
                    contactObject.email = contact.optString("email");
                    this.contacts.add(contactObject);
                }
            }
        }

        JSONArray links = json.optJSONArray("links");
        if (links != null) {
            this.links = new ArrayList<GroupLink>(links.length());
            for (int i = 0; i < links.length(); i++) {
                GroupLink link = new GroupLink(links.optJSONObject(i));
                this.links.add(link);
            }
        }

        fixedPostId = json.optLong("fixed_post");
        verified = getBoolean(json, "verified");
        site = json.optString("site");
        mainAlbumId = json.optLong("main_album_id");
        isFavorite = getBoolean(json, "is_favorite");
        isSubscribed = getBoolean(json, "is_subscribed");
        suggestedCount = json.optInt("suggested_count");
        postponedCount = json.optInt("postponed_count");
    }

    public String getPhoto() {
        if (!TextUtils.isEmpty(photo200)) return photo200;
        else return photo100;
    }

    /**
     * Reads the cover from the stored JSON on every call and returns null unless cover.enabled is
     * exactly 1. It walks the images in order and returns the first one at least 1000 wide;
     * otherwise it returns the url of the last element visited. Example: widths 200, 400, 1080
     * give the third url; widths 200, 400 give the 400 one.
     */
    public String getCoverUrl() {
        JSONObject cover = json.optJSONObject("cover");
        if (cover == null) return null;
        if (cover.optInt("enabled") != 1) return null;
        JSONArray images = cover.optJSONArray("images");
        if (images == null) return null;
        JSONObject image = null;
        for (int i = 0; i < images.length(); i++) {
            image = images.optJSONObject(i);
            if (image != null) {
                if (image.optInt("width") >= 1000) return image.optString("url");
            }
        }
        if (image != null) return image.optString("url");
        else return null;
    }

    /**
     * Updates the field and mirrors it into the stored JSON as 1 or 0; a JSONException is only
     * logged, and the field keeps its new value either way.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
        try {
            json.put("is_favorite", favorite ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * isMember is inherited; like the other setters, this writes 1 or 0 under "is_member" to keep
     * the field and the JSON consistent.
     */
    public void setMember(boolean member) {
        isMember = member;
        try {
            json.put("is_member", member ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
        try {
            json.put("is_subscribed", subscribed ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One entry of the "links" array; "desc" maps to description.
     */
    public class GroupLink extends ApiObject {
        public String description;
        public String name;
        public String url;
        public String photo50;
        public String photo100;

        public GroupLink(JSONObject json) {
            super(json);
            url = json.optString("url");
            name = json.optString("name");
            description = json.optString("desc");
            photo50 = json.optString("photo_50");
            photo100 = json.optString("photo_100");
        }
    }

    public class Contact {
        public String description;
        public String email;
        public long userId;
    }

    /**
     * True whenever the stored JSON has a "ban_info" key at all, regardless of what banEndDate or
     * banComment hold.
     */
    public boolean isBanned() {
        return json.has("ban_info");
    }
}
