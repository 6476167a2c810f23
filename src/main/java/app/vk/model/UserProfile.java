/*
 * Holds a fuller user profile parsed from one JSON object: the User constructor runs first, then
 * readId here fills contacts, personal views, counters, education and relatives from the same
 * object. Keys missing from the JSON leave strings empty, numbers zero and nested objects or lists
 * null. The text getters turn stored numeric codes into labels by indexing string-array resources
 * through getArrayItem. The setters change a field and write the same value back into the json
 * object kept by ApiObject, so the field and its JSON stay in step.
 */
package app.vk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.vk.core.ArrayIds;
import app.vk.core.Session;

public class UserProfile extends User {
    public String site;
    public String facebook;
    public String facebookName;
    public String twitter;
    public String instagram;
    public String livejournal;
    public String skype;
    public String mobilePhone;
    public String homePhone;
    public String photoMax;
    public String photoMaxOrig;
    public String interests;
    public String activities;
    public String bdate;
    /**
     * Filled from the "movies" key, not from a birthday key.
     */
    public String bdate2;
    public String tv;
    public String books;
    public String about;
    public String games;
    public String quotes;
    public String music;
    /**
     * Country and city stay null when the JSON has no matching object, so callers must check
     * before reading their titles.
     */
    public Country country;
    public City city;
    public boolean isDeleted;
    public String religion;
    public String inspiredBy;
    /**
     * Null unless personal.langs is present and is an array; an empty array gives a zero-length
     * array instead.
     */
    public String[] languages;
    public int followersCount;
    /**
     * Null when the profile JSON carries no counters object; each count inside defaults to zero
     * when its key is missing.
     */
    public Counters counters;
    public int political;
    public int peopleMain;
    public int lifeMain;
    public int smoking;
    public int alcohol;
    public boolean isFavorite;
    public boolean isSubscribed;
    public boolean canWritePrivateMessage;
    public boolean canPost;
    public int relation;
    /**
     * These lists are null when their key is absent and empty when the array is present but holds
     * no objects.
     */
    public List<University> universities;
    public List<School> schools;
    public List<Relative> relatives;
    public String maidenName;
    public boolean blacklistedByMe;
    public int postponedCount;
    public String homeTown;

    /**
     * Non-static inner class, so an instance can only be created through a UserProfile; only
     * readId creates one.
     */
    public class Counters {
        public int friends, mutualFriends, followers;
        public int groups;
        public int photos, videos, albums, audios, userVideos, notes, subscriptions, pages;
        public int onlineFriends;
    }

    public UserProfile(JSONObject json) {
        super(json);
        // Runs after super(json) has set id, json and the User fields, and reads only the keys
        // that User does not cover here.
        readId(json);
    }

    private void readId(JSONObject v) {
        bdate = v.optString("bdate");
        JSONObject city = v.optJSONObject("city");
        if (city != null) {
            this.city = new City(city);
        }
        JSONObject country = v.optJSONObject("country");
        if (country != null) {
            this.country = new Country(country);
        }
        JSONObject personal = v.optJSONObject("personal");
        if (personal != null) {
            smoking = personal.optInt("smoking");
            alcohol = personal.optInt("alcohol");
            political = personal.optInt("political");
            lifeMain = personal.optInt("life_main");
            peopleMain = personal.optInt("people_main");
            inspiredBy = personal.optString("inspired_by");
            religion = personal.optString("religion");
            // A langs value that is not an array leaves languages null; entries that are not
            // strings are turned into text by optString.
            if (personal.has("langs")) {
                JSONArray array = personal.optJSONArray("langs");
                if (array != null) {
                    languages = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        languages[i] = array.optString(i);
                    }
                }
            }
        }

        mobilePhone = v.optString("mobile_phone");
        homePhone = v.optString("home_phone");
        site = v.optString("site");
        facebook = v.optString("facebook");
        facebookName = v.optString("facebook_name");
        livejournal = v.optString("livejournal");
        skype = v.optString("skype");
        twitter = v.optString("twitter");
        instagram = v.optString("instagram");

        activities = v.optString("activities");
        interests = v.optString("interests");
        music = v.optString("music");
        bdate2 = v.optString("movies");
        tv = v.optString("tv");
        books = v.optString("books");
        games = v.optString("games");
        about = v.optString("about");
        quotes = v.optString("quotes");
        photoMax = v.optString("photo_max");
        photoMaxOrig = v.optString("photo_max_orig");

        mobilePhone = v.optString("mobile_phone");
        homePhone = v.optString("home_phone");

        followersCount = v.optInt("followers_count");

        JSONObject counters = v.optJSONObject("counters");
        if (counters != null) {
            this.counters = new Counters();
            this.counters.albums = counters.optInt("albums");
            this.counters.audios = counters.optInt("audios");
            this.counters.followers = counters.optInt("followers");
            this.counters.photos = counters.optInt("photos");
            this.counters.friends = counters.optInt("friends");
            this.counters.groups = counters.optInt("groups");
            this.counters.mutualFriends = counters.optInt("mutual_friends");
            this.counters.notes = counters.optInt("notes");
            this.counters.onlineFriends = counters.optInt("online_friends");
            this.counters.userVideos = counters.optInt("user_videos");
            this.counters.videos = counters.optInt("videos");
            this.counters.subscriptions = counters.optInt("subscriptions");
            this.counters.pages = counters.optInt("pages");
        }

        // getBoolean accepts either 1 or true, so flags sent as numbers and as JSON booleans are
        // both read correctly.
        blacklistedByMe = getBoolean(v, "blacklisted_by_me");
        isDeleted = getBoolean(v, "is_deleted");
        isFavorite = getBoolean(v, "is_favorite");
        isSubscribed = getBoolean(v, "is_subscribed");
        canWritePrivateMessage = getBoolean(v, "can_write_private_message");
        canPost = getBoolean(v, "can_post");
        maidenName = v.optString("maiden_name");
        homeTown = v.optString("home_town");
        relation = v.optInt("relation");
        // Entries that are not objects are skipped, so the list may be shorter than the JSON
        // array.
        JSONArray relatives = v.optJSONArray("relatives");
        if (relatives != null) {
            this.relatives = new ArrayList<>();
            for (int i = 0; i < relatives.length(); i++) {
                JSONObject o = relatives.optJSONObject(i);
                if (o != null) {
                    this.relatives.add(new Relative(o));
                }
            }
        }

        JSONArray u = v.optJSONArray("universities");
        if (u != null) {
            universities = new ArrayList<>();
            for (int i = 0; i < u.length(); i++) {
                JSONObject o = u.optJSONObject(i);
                if (o != null) {
                    universities.add(new University(o));
                }
            }
        }

        u = v.optJSONArray("schools");
        if (u != null) {
            schools = new ArrayList<>();
            for (int i = 0; i < u.length(); i++) {
                JSONObject o = u.optJSONObject(i);
                if (o != null) {
                    schools.add(new School(o));
                }
            }
        }

        postponedCount = v.optInt("postponed_count");
    }

    /**
     * Looks up entry i in a string-array resource and returns null for a negative or too-large
     * index, so unset or unknown codes give null rather than throwing. It needs
     * Session.getContext() to return a live context, and it loads the array again on every call.
     */
    private String getArrayItem(int arrId, int i) {
        if (i < 0) {
            return null;
        }
        String[] a = Session.getContext().getResources().getStringArray(arrId);
        if (i >= a.length) {
            return null;
        }
        return a[i];
    }

    @Override
    public String getAvatarUrl() {
        // The original-size photo is preferred, then the max-size photo, and only when both are
        // empty does it fall back to the User avatar.
        if (!TextUtils.isEmpty(photoMaxOrig)) {
            return photoMaxOrig;
        } else if (!TextUtils.isEmpty(photoMax)) {
            return photoMax;
        } else {
            return super.getAvatarUrl();
        }
    }

    /**
     * Joins with a comma and space, for example ["English", "German"] gives "English, German"; an
     * empty array gives an empty string and a null array gives null.
     */
    public String joinLanguages() {
        if (languages == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < languages.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(languages[i]);
        }
        return sb.toString();
    }

    /**
     * Uses relation as a direct index, with no offset, into the female array when sex equals
     * Female and into the male array for any other value.
     */
    public String getRelationText() {
        return User.Sex.Female.equals(sex)
                ? getArrayItem(ArrayIds.relationFemale, relation)
                : getArrayItem(ArrayIds.relationMale, relation);
    }

    /**
     * The field is set before the JSON write, so if put throws, the field and json disagree and
     * the error is only printed.
     */
    public void setBlacklistedByMe(boolean blacklisted) {
        blacklistedByMe = blacklisted;
        try {
            json.put("blacklisted_by_me", blacklisted ? 1 : 0);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
        try {
            json.put("is_favorite", favorite ? 1 : 0);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Writes 1 for true and 2 for false into is_friend, unlike the other setters, which write 0
     * for false.
     */
    public void setFriend(boolean f) {
        isFriend = f;
        try {
            json.put("is_friend", f ? 1 : 2);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
        try {
            json.put("is_subscribed", subscribed ? 1 : 0);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * The stored code is reduced by one before the lookup, so code 1 reads the first entry and an
     * unset code 0 becomes -1, which returns null; the four getters below work the same way.
     */
    public String getAlcoholText() {
        return getArrayItem(ArrayIds.attitudes, alcohol - 1);
    }

    public String getLifeMainText() {
        return getArrayItem(ArrayIds.lifeMain, lifeMain - 1);
    }

    public String getPeopleMainText() {
        return getArrayItem(ArrayIds.peopleMain, peopleMain - 1);
    }

    public String getPoliticalText() {
        return getArrayItem(ArrayIds.political, political - 1);
    }

    public String getSmokingText() {
        return getArrayItem(ArrayIds.attitudes, smoking - 1);
    }
}
