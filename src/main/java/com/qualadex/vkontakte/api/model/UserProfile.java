/*
 * Extends the basic user with full profile data: parse runs after the User constructor and adds
 * location, personal views, contacts, interests, counters, relatives, education and account flags.
 * The text getters map stored numeric codes to localized strings from the app's string arrays,
 * getPhoto prefers the largest photo, and each setter changes a flag in memory and in the
 * inherited json object together.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.qualadex.vkontakte.api.ArrayRes;
import com.qualadex.vkontakte.api.Session;

public class UserProfile extends User {

    public String maidenName;
    public String homeTown;
    public int postponedCount;
    public CityItem city;
    public CountryItem country;

    /**
     * Raw bdate text, filled here even for inactive accounts, where User leaves birthDate null.
     */
    public String birthDateText;

    public boolean isBlacklistedByMe;
    public boolean isFavorite;
    public boolean isSubscribed;
    public boolean canWritePrivateMessage;
    public boolean canPost;

    public String site;
    public String instagram;
    public String twitter;
    public String facebook;
    public String facebookName;
    public String livejournal;
    public String skype;

    public String mobilePhone;
    public String homePhone;

    public int smoking;
    public int alcohol;
    public int political;
    public int lifeMain;
    public int peopleMain;
    public String inspiredBy;
    public String[] languages;
    public String religion;

    public String interests;
    public String activities;
    public String music;
    public String movies;
    public String tv;
    public String books;
    public String games;
    public String quotes;
    public String about;
    public String photoMax;
    public String photoMaxOrig;

    public int relation;

    public List<Education> schools;
    public List<University> universities;
    public List<Relative> relatives;

    public UserCounters counters;

    public String extra;

    public UserProfile(JSONObject json) {
        super(json);

        parse(json);
    }

    /**
     * Unlike User's parse this never returns early, so every field here is read even for deleted,
     * banned or hidden accounts.
     */
    private void parse(JSONObject json) {
        birthDateText = json.optString("bdate");
        // city and country stay null when their keys are missing or not objects, so callers must
        // check them.
        JSONObject citySrc = json.optJSONObject("city");
        if (citySrc != null)
        {
            // CityItem and CountryItem parse the nested objects themselves, taking their id
            // through ApiObject.
            this.city = new CityItem(citySrc);
        }

        JSONObject countrySrc = json.optJSONObject("country");
        if (countrySrc != null)
        {
            this.country = new CountryItem(countrySrc);
        }

        JSONObject personalInfo = json.optJSONObject("personal");
        if (personalInfo != null)
        {
            // Codes are kept raw, with 0 meaning unset because optInt defaults to 0; the text
            // getters subtract one before the array lookup.
            smoking     = personalInfo.optInt("smoking");
            alcohol     = personalInfo.optInt("alcohol");
            political   = personalInfo.optInt("political");
            lifeMain    = personalInfo.optInt("life_main");
            peopleMain  = personalInfo.optInt("people_main");

            inspiredBy  = personalInfo.optString("inspired_by");
            religion    = personalInfo.optString("religion");

            // languages stays null without "langs", and getLanguagesText then returns null instead
            // of an empty string.
            if (personalInfo.has("langs")) {
                JSONArray jsonLanguages = personalInfo.optJSONArray("langs");
                if (jsonLanguages != null)
                {
                    languages = new String[jsonLanguages.length()];
                    for (int i=0; i<jsonLanguages.length(); i++)
                    {
                        languages[i] = jsonLanguages.optString(i);
                    }
                }
            }
        }

        /* contacts and social networks */
        this.mobilePhone    = json.optString("mobile_phone");
        this.homePhone = json.optString("home_phone");
        this.site = json.optString("site");
        this.facebook = json.optString("facebook");
        this.facebookName = json.optString("facebook_name");
        this.livejournal = json.optString("livejournal");
        this.skype = json.optString("skype");
        this.twitter = json.optString("twitter");
        this.instagram = json.optString("instagram");

        /* custom personal info */
        this.activities = json.optString("activities");
        this.interests = json.optString("interests");
        this.music = json.optString("music");
        this.movies = json.optString("movies");
        this.tv = json.optString("tv");
        this.books = json.optString("books");
        this.games = json.optString("games");
        this.about = json.optString("about");
        this.quotes = json.optString("quotes");

        // photoMax and photoMaxOrig feed getPhoto, which prefers them over User's photos.
        this.photoMax = json.optString("photo_max");
        this.photoMaxOrig = json.optString("photo_max_orig");

        this.mobilePhone    = json.optString("mobile_phone");
        this.homePhone      = json.optString("home_phone");

        int followersCount = json.optInt("followers_count");

        // counters stays null when the object is absent; inside it each missing count becomes 0.
        JSONObject counters = json.optJSONObject("counters");
        if (counters != null) {
            this.counters = new UserCounters();
            counters.optInt("albums");
            this.counters.audios = counters.optInt("audios");
            this.counters.followers = counters.optInt("followers");
            this.counters.photos = counters.optInt("photos");
            this.counters.friends = counters.optInt("friends");
            this.counters.groups = counters.optInt("groups");
            this.counters.mutualFriends = counters.optInt("mutual_friends");
            this.counters.notes = counters.optInt("notes");
            this.counters.onlineFriends = counters.optInt("online_friends");
            this.counters.userVideos  = counters.optInt("user_videos");
            this.counters.videos = counters.optInt("videos");
            this.counters.subscriptions = counters.optInt("subscriptions");
            this.counters.pages = counters.optInt("pages");
        }

        isBlacklistedByMe = getFlag(json, "blacklisted_by_me");

        boolean isDeleted = getFlag(json, "is_deleted");

        isFavorite = getFlag(json, "is_favorite");
        isSubscribed = getFlag(json, "is_subscribed");
        canWritePrivateMessage = getFlag(json, "can_write_private_message");

        canPost = getFlag(json, "can_post");

        maidenName = json.optString("maiden_name");
        homeTown = json.optString("home_town");

        relation = json.optInt("relation");
        JSONArray relativesJson = json.optJSONArray("relatives");
        if (relativesJson != null)
        {
            // An array yields a list even when it is empty, while a missing key leaves relatives
            // null; entries that are not objects are skipped, so the list can be shorter than the
            // array. Universities and schools below follow the same rules.
            relatives = new ArrayList<>();
            for (int i=0; i<relativesJson.length(); i++)
            {
                JSONObject relativeJson = relativesJson.optJSONObject(i);
                if (relativeJson != null)
                {
                    relatives.add(new Relative(relativeJson));
                }
            }
        }

        JSONArray universitiesJson = json.optJSONArray("universities");
        if (universitiesJson != null)
        {
            universities = new ArrayList<>();
            for (int i=0; i<universitiesJson.length(); i++)
            {
                JSONObject universityJson = universitiesJson.optJSONObject(i);
                if (universityJson != null)
                {
                    universities.add(new University(universityJson));
                }
            }
        }

        JSONArray schoolsJson = json.optJSONArray("schools");
        if (schoolsJson != null) {
            schools = new ArrayList<>();
            for (int i=0; i<schoolsJson.length(); i++)
            {
                JSONObject schoolJson = schoolsJson.optJSONObject(i);
                if (schoolJson != null)
                {
                    schools.add(new Education(schoolJson));
                }
            }
        }

        postponedCount = json.optInt("postponed_count");
    }

    /**
     * Maps a zero-based index into a localized string array, returning null for a negative index
     * or one past the end, so unset or unknown codes never throw.
     */
    private String getLocalizedOption(int arrayId, int index)
    {
        if (index < 0) {
            return null;
        }
        String[] options = Session.getContext().getResources().getStringArray(arrayId);
        if (index >= options.length) {
            return null;
        }

        return options[index];
    }

    public String getAlcoholText()
    {
        // Stored code 3 reads entry 2 of the array; code 0, meaning unset, becomes -1 and gives
        // null.
        return getLocalizedOption(ArrayRes.personal_views, alcohol-1);
    }

    public String getSmokingText()
    {
        // Smoking uses the same array of view labels as alcohol.
        return getLocalizedOption(ArrayRes.personal_views, smoking-1);
    }

    public String getLanguagesText()
    {
        if (languages == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Items are joined with a comma and a space, e.g. ["English", "French"] gives "English,
        // French"; an empty array gives "".
        for (int i=0; i<languages.length; i++)
        {
            if (i != 0) {
                text.append(", ");
            }
            text.append(languages[i]);
        }
        return text.toString();
    }

    public String getLifeMainText()
    {
        // Life-main and people-main codes follow the same minus-one rule against their own arrays.
        return getLocalizedOption(ArrayRes.life_main, lifeMain-1);
    }

    public String getPeopleMainText()
    {
        return getLocalizedOption(ArrayRes.people_main, peopleMain-1);
    }

    public String getPoliticalText()
    {
        return getLocalizedOption(ArrayRes.political, political-1);
    }

    /**
     * Relation codes are used without subtracting one, so code 0 reads the first entry; female
     * profiles use the female array and every other sex, including null, the male one.
     */
    public String getRelationText()
    {
        if (Sex.Female.equals(sex)) {
            return getLocalizedOption(ArrayRes.relation_female, relation);
        }

        return getLocalizedOption(ArrayRes.relation_male, relation);
    }

    @Override
    public String getPhoto() {
        // Tries the original maximum photo, then the maximum photo, then User's choice of
        // photo_200 or photo_100.
        if (!TextUtils.isEmpty(photoMaxOrig))
        {
            return photoMaxOrig;
        }
        if (!TextUtils.isEmpty(photoMax)) {
            return photoMax;
        }
        return super.getPhoto();
    }

    /**
     * Setters update the field first and then the json copy; a JSONException is printed and leaves
     * the field already changed.
     */
    public void setBlacklistedByMe(boolean flag) {
        this.isBlacklistedByMe = flag;
        try {
            // The flag is stored as 1 or 0 in the inherited json object so it matches the field.
            json.put("blacklisted_by_me", flag ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFavorite(boolean flag) {
        this.isFavorite = flag;
        try {
            json.put("is_favorite", flag ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setFriend(boolean flag) {
        this.isFriend = flag;
        try {
            // Here false is written as 2, not 0 as in the other setters.
            json.put("is_friend", flag ? 1 : 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSubscribed(boolean flag) {
        this.isSubscribed = flag;
        try {
            json.put("is_subscribed", flag ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so each instance belongs to a UserProfile; parse creates one only
     * when "counters" is present.
     */
    public class UserCounters {
        public int videos;
        public int audios;
        public int photos;
        public int notes;
        public int friends;
        public int groups;
        public int onlineFriends;
        public int mutualFriends;
        public int userVideos;
        public int followers;
        public int subscriptions;
        public int pages;
    }
}
