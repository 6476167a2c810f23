/*
 * Typed static accessors over the default shared preferences, where each getter supplies its own
 * fallback. Most values are read through Program's application context. The three host getters use
 * the session's context instead, so they need the API session to be set up. Some getters combine
 * several settings: the notification defaults depend on sleep mode and the ringtone choice, and
 * the server notification JSON is built from the notify flags.
 */
package com.qualadex.vkontakte;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.model.Photo.PhotoQuality;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class Settings2 {

    public static boolean isUpdateNewsEnabled() { return getBoolean("pref_update_news", false); }

    public static boolean isChangeNavBarColor() {
        return getBoolean("pref_change_nav_bar_color", false);
    }

    /**
     * Every boolean setting in this class is read here, with the default passed by its getter.
     */
    public static boolean getBoolean(String key, boolean defValue){
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getBoolean(key, defValue);
    }

    /**
     * Parses the stored comma-separated ids, so "12,40" gives [12, 40]. A missing or empty value
     * gives an empty list. One unparsable entry makes the whole result empty rather than partial.
     */
    public static List<Long> getCollectionIds(){
        String val = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_collection_settings", null);
        if (TextUtils.isEmpty(val))
            return new ArrayList<>();
        try {
            String[] a = val.split(",");
            List<Long> list = new ArrayList<>(a.length);
            for (String s : a)
                list.add(Long.parseLong(s));
            return list;
        } catch (Exception ex){
            ex.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static boolean isInvisible(){ return getBoolean("pref_invisible", true); }

    public static boolean isLocked(){ return getBoolean("pref_locked", false); }

    public static boolean isLockEnabled() {
        return getBoolean("pref_lock", false);
    }

    public static boolean isBottomBar(){ return getBoolean("pref_bottom_bar", true); }

    /**
     * The API's host and the sign-in page's host: runs and tests point them at a stand-in. They are
     * read through the session's context, which the API layer sets up.
     */
    public static String getApiHost() {
        return PreferenceManager.getDefaultSharedPreferences(Session.getContext()).getString("pref_api_host", "https://api.vk.com");
    }

    public static String getOAuthHost() {
        return PreferenceManager.getDefaultSharedPreferences(Session.getContext()).getString("pref_oauth_host", "https://oauth.vk.com");
    }

    public static String getCollectionsHost() {
        return PreferenceManager.getDefaultSharedPreferences(Session.getContext()).getString("pref_collections_host", "https://appvendor.example");
    }

    /**
     * Returns null when no language has been chosen, and Program.applyLocale then keeps the system
     * locale.
     */
    public static String getLang(){
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_lang", null);
    }

    /**
     * The new language takes effect the next time Program.applyLocale runs, since that method
     * reads it back through getLang.
     */
    public static void setLang(String lang) {
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
                .edit()
                .putString("pref_lang", lang)
                .apply();
    }

    /**
     * Builds the per-type on/off map. msg and chat both follow the new-messages setting, new_post
     * follows the new-post setting, and every other type is fixed to off. Returns null only if
     * building the JSON throws.
     */
    public static String getNotifySettingsJson(){
        try {
            JSONObject json = new JSONObject();
            json.put("msg", isNotifyNewMessages() ? "on" : "off");
            json.put("chat", isNotifyNewMessages() ? "on" : "off");
            json.put("friend", "off");
            json.put("friend_accepted", "off");
            json.put("reply", "off");
            json.put("comment", "off");
            json.put("mention", "off");
            json.put("like", "off");
            json.put("repost", "off");
            json.put("wall_post", "off");
            json.put("wall_publish", "off");
            json.put("group_invite", "off");
            json.put("group_accepted", "off");
            json.put("event_soon", "off");
            json.put("tag_photo", "off");
            json.put("new_post", isNotifyNewPost() ? "on" : "off");
            json.put("birthday", "off");
            return json.toString();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean isNotifyLights(){
        return getBoolean("pref_notify_lights", true);
    }

    public static boolean isNotifyMelody(){
        return getBoolean("pref_notify_melody", true);
    }

    public static boolean isNotifyVibration(){
        return getBoolean("pref_notify_vibration", true);
    }

    public static boolean isNotifyNewMessages() {
        return getBoolean("pref_notify_new_messages", true);
    }

    public static boolean isNotifyNewPost(){
        return getBoolean("pref_notify_new_post", true);
    }

    public static boolean isOnExitQuestion(){
        return getBoolean("pref_on_exit_question", true);
    }

    /**
     * The setting stores a size as a string, which is mapped through PhotoQuality.forSize. An
     * unset or empty value gives photo_600, and any parse or lookup exception also falls back to
     * photo_600.
     */
    public static PhotoQuality getPhotoQuality(){
        PhotoQuality defaultValue = PhotoQuality.photo_600;
        try {
            String val = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_photo_quality", null);
            return TextUtils.isEmpty(val) ? defaultValue : PhotoQuality.forSize(Integer.parseInt(val));
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return defaultValue;
    }


    /**
     * Follows the same scheme as getPhotoQuality, with its own key and photo_2560 as the fallback.
     */
    public static PhotoQuality getPhotoQualityBest(){
        PhotoQuality defaultValue = PhotoQuality.photo_2560;
        try {
            String val = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_photo_quality_best", null);
            return TextUtils.isEmpty(val) ? defaultValue : PhotoQuality.forSize(Integer.parseInt(val));
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * When the default-ringtone flag is on, the stored ringtone is ignored and the system
     * notification sound URI is returned.
     */
    public static Uri getRingtone(){
        if(isRingtoneDefault())
            return Uri.parse("content://settings/system/notification_sound");
        return Uri.parse(PreferenceManager
                .getDefaultSharedPreferences(Program.getAppContext())
                .getString("pref_ringtone", "content://settings/system/notification_sound"));
    }

    public static boolean isRingtoneDefault(){
        return getBoolean("pref_ringtone_default", true);
    }

    /**
     * Stored as one string that getCollectionIds reads back by splitting on commas, so the joined
     * form has to separate ids with commas.
     */
    public static void setCollectionIds(List<Long> ids){
        PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
                .edit()
                .putString("pref_collection_settings", Utils.joinLongs(ids))
                .apply();
    }

    /**
     * Sleep mode drops sound and vibration but not lights. A custom ringtone is set on the builder
     * instead of through the sound flag. Example: melody on with a custom ringtone, vibration on
     * and lights on, outside sleep hours, gives defaults 2|4 = 6 plus the custom sound.
     */
    public static void applyNotifyDefaults(NotificationCompat.Builder builder) {
        // notification default flags: 1 sound, 2 vibrate, 4 lights
        int defaults = 0;
        if(isNotifyMelody() && !isSleepMode()){
            if(isRingtoneDefault())
                defaults |= 1;
            else
                builder.setSound(getRingtone());
        }
        if(isNotifyVibration() && !isSleepMode())
            defaults |= 2;
        if(isNotifyLights())
            defaults |= 4;
        builder.setDefaults(defaults);
    }

    /**
     * Times are "HH:mm" strings turned into minutes after midnight. With the defaults 23:00 (1380)
     * and 07:00 (420), the start is after the end, so the window wraps past midnight. At 01:30,
     * now is 90, and 90 < 420 makes it sleep time. When start equals end, the wrapping branch
     * covers every minute. A malformed time throws to the caller.
     */
    public static boolean isSleepMode(){
        boolean enabled = getBoolean("pref_sleep_mode", false);
        if(!enabled)
            return false;
        String[] sleepModeStartTime = getSleepModeStart().split(":");
        int sleepModeStart = Integer.parseInt(sleepModeStartTime[0]) * 60 + Integer.parseInt(sleepModeStartTime[1]);

        String[] sleepModeEndTime = getSleepModeEnd().split(":");
        int sleepModeEnd = Integer.parseInt(sleepModeEndTime[0]) * 60 + Integer.parseInt(sleepModeEndTime[1]);

        Calendar calendar = Calendar.getInstance();
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        if (sleepModeStart < sleepModeEnd) {
            return sleepModeStart <= now && now < sleepModeEnd;
        } else {
            return sleepModeStart <= now || now < sleepModeEnd;
        }
    }

    public static String getSleepModeEnd() {
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_sleep_mode_end", "07:00");
    }

    public static String getSleepModeStart() {
        return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_sleep_mode_start", "23:00");
    }

    public static boolean isStayUnread() {
        return getBoolean("pref_stay_unread", true);
    }
}
