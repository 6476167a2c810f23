/*
 * Reads and writes the app's settings in the default SharedPreferences of the application context,
 * each getter pairing one key with its default. Notification behaviour is assembled from several
 * of these flags: applyNotification folds the melody, vibration and light flags and the
 * sleep-window check into one defaults bitmask, and getNotificationSettings turns two flags into a
 * JSON map of on/off switches. Collection ids live as one comma-separated string that
 * setCollectionIds writes and getCollectionIds parses back.
 */
package app.resources;

import android.app.Notification;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.l_2;

import com.qualadex.vkontakte.Program;

import app.util.CounterFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.vk.model.Photo;

import org.json.JSONObject;

public class Settings2 {
	public static List<Long> getCollectionIds(){
		String ids = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_collection_settings", null);
		// A missing or empty value gives an empty list.
		if (TextUtils.isEmpty(ids))
			return new ArrayList<>();

		try {
			String[] arr = ids.split(",");
			List list = new ArrayList<Long>(arr.length);

			for (String s : arr){
				// A piece that is not a plain long, as in "1,,2" or "1, 2", throws, and the whole
				// list is replaced by an empty one rather than a partial one.
				list.add(Long.parseLong(s));
			}

			return list;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	public static String getNotificationSettings(){
		try {
			JSONObject json = new JSONObject();
			json.put("msg", isNotifyNewMessagesEnabled() ? "on" : "off");
			// The chat switch reads the same new-messages flag, so msg and chat are always on or
			// off together.
			json.put("chat", isNotifyNewMessagesEnabled() ? "on" : "off");
			// Every kind from here on is sent as off except new_post, which follows its own flag.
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
			json.put("new_post", isNotifyNewPostEnabled() ? "on" : "off");
			json.put("birthday", "off");

			return json.toString();
		}
		catch (Exception e){
			e.printStackTrace();
		}

		// Null comes back only when building the JSON throws.
		return null;
	}

	public static Photo.PhotoSizeType getPhotoQuality(){
		// photo_600 stays in place when the preference is unset, or when it is not a number and
		// parsing throws.
		Photo.PhotoSizeType result = Photo.PhotoSizeType.photo_600;

		try {
			String quality = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_photo_quality", null);
			// The stored string is a size number that is handed to fromSize.
			if (!TextUtils.isEmpty(quality))
				result = Photo.PhotoSizeType.fromSize(Integer.parseInt(quality));
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return result;
	}

	public static Photo.PhotoSizeType getBestPhotoQuality(){
		// Same scheme as getPhotoQuality, with a separate key and photo_2560 as the fallback.
		Photo.PhotoSizeType result = Photo.PhotoSizeType.photo_2560;

		try {
			String quality = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_photo_quality_best", null);
			if (!TextUtils.isEmpty(quality))
				result = Photo.PhotoSizeType.fromSize(Integer.parseInt(quality));
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return result;
	}

	public static Uri getRingtoneUri(){
		// While the default flag is set, any custom pref_ringtone value is ignored.
		if (isRingtoneDefault()) {
			return Uri.parse("content://settings/system/notification_sound");
		}

		return Uri.parse(PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_ringtone", "content://settings/system/notification_sound"));
	}

	/**
	 * Sleep mode silences sound and vibration but never lights. A default ringtone sets the
	 * DEFAULT_SOUND bit, while a custom one is given to n through v instead. For example, melody
	 * on with the default ringtone, vibration on, outside sleep hours and lights on gives
	 * DEFAULT_SOUND|DEFAULT_VIBRATE|DEFAULT_LIGHTS passed to n.l.
	 */
	public static void applyNotification(l_2.e_2 n){
		int defaultsForNotification = 0;
		if (isNotifyMelodyEnabled() && !isInSleepMode()) {
			if (isRingtoneDefault()) {
				defaultsForNotification |= Notification.DEFAULT_SOUND;
			}
			else {
				n.v(getRingtoneUri());
			}
		}
		if (isNotifyVibrationEnabled() && !isInSleepMode())
			defaultsForNotification |= Notification.DEFAULT_VIBRATE;
		if (isNotifyLightsEnabled())
			defaultsForNotification |= Notification.DEFAULT_LIGHTS;

		n.l(defaultsForNotification);
	}

	/**
	 * The start and end times are expected as "HH:mm" and are turned into minutes since midnight;
	 * a value without a colon or with non-numeric parts throws out of this method.
	 */
	public static boolean isInSleepMode(){
		boolean useSleepMode = getBooleanPreference("pref_sleep_mode", false);
		if (!useSleepMode)
			return false;

		String sleepModeStart = getSleepModeStart();
		String[] arr = sleepModeStart.split(":");
		// With the default "23:00" this gives 23*60+0 = 1380.
		int scount = Integer.parseInt(arr[0]) * 60 + Integer.parseInt(arr[1]);

		arr = getSleepModeEnd().split(":");
		int ecount = Integer.parseInt(arr[0]) * 60 + Integer.parseInt(arr[1]);

		Calendar calendar = Calendar.getInstance();
		int ncount = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		boolean inSleep;
		// The start is inclusive and the end exclusive. When start is after end, the window wraps
		// past midnight: with 1380 to 420, 23:30 (1410) and 06:59 (419) are asleep but 12:00 (720)
		// is not. Equal start and end fall into the wrap branch and count as asleep all day.
		if (scount < ecount){
			inSleep = scount <= ncount && ncount < ecount;
		}
		else{
			inSleep = scount <= ncount || ncount < ecount;
		}

		return inSleep;
	}

	/**
	 *
	 * Whether news should be updated, default is false
	 */
	public static boolean isUpdateNewsEnabled(){
		return getBooleanPreference("pref_update_news", false);
	}

	/**
	 *
	 * Does user wants app to change navigationbar color, default is false
	 */
	public static boolean isNavBarColorChangeEnabled(){
		return getBooleanPreference("pref_change_nav_bar_color", false);
	}

	/**
	 * Shared reader behind every boolean flag here, so each caller only supplies its key and
	 * default.
	 */
	public static boolean getBooleanPreference(String key, boolean defaultValue){
		return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getBoolean(key, defaultValue);
	}

	public static boolean isInvisibleEnabled(){
		return getBooleanPreference("pref_invisible", true);
	}

	public static boolean isLocked() {
		return getBooleanPreference("pref_locked", false);
	}

	public static boolean isLockEnabled() {
		return getBooleanPreference("pref_lock", false);
	}

	/**
	 *
	 * Does user prefers to have bottom menu panel
	 */
	public static boolean isBottomBarEnabled(){
		return getBooleanPreference("pref_bottom_bar", true);
	}

	public static String getLanguage() {
		return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_lang", null);
	}

	public static void setLanguage(String value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
				.edit()
				.putString("pref_lang", value)
				.apply();
	}

	public static boolean isNotifyLightsEnabled(){
		return getBooleanPreference("pref_notify_lights", true);
	}

	public static boolean isNotifyMelodyEnabled(){
		return getBooleanPreference("pref_notify_melody", true);
	}

	public static boolean isNotifyVibrationEnabled(){
		return getBooleanPreference("pref_notify_vibration", true);
	}

	public static boolean isNotifyNewMessagesEnabled() {
		return getBooleanPreference("pref_notify_new_messages", true);
	}

	public static boolean isNotifyNewPostEnabled() {
		return getBooleanPreference("pref_notify_new_post", true);
	}

	public static boolean isOnExitQuestionEnabled() {
		return getBooleanPreference("pref_on_exit_question", true);
	}

	public static boolean isRingtoneDefault() {
		return getBooleanPreference("pref_ringtone_default", true);
	}

	/**
	 * getCollectionIds reads this back by splitting on commas.
	 */
	public static void setCollectionIds(List<Long> collectionIds) {
		PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
				.edit()
				.putString("pref_collection_settings", CounterFormatter.join(collectionIds))
				.apply();
	}

	/**
	 * Must keep the "HH:mm" form that isInSleepMode parses.
	 */
	public static String getSleepModeEnd() {
		return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_sleep_mode_end", "07:00");
	}

	public static String getSleepModeStart() {
		return PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_sleep_mode_start", "23:00");
	}

	public static boolean isStayUnreadEnabled() {
		return getBooleanPreference("pref_stay_unread", true);
	}
}
