/*
 * Static accessors over the default SharedPreferences of Program's application context, fetched
 * again on every call, so Program.onCreate must have run first. Boolean flags are read through
 * getBooleanPref with a default chosen in each getter. Strings hold the language, the sleep window
 * bounds as "HH:MM" and the ringtone URI, and a list of longs is saved as one comma-joined string.
 * setNotificationFlags and getNotifySettingsJson combine several flags with isSleepModeActive into
 * values for notification building and for the server request.
 */
package com.qualadex.vkontakte;

import android.app.Notification;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.qualadex.vkontakte.api.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class Preferences {
	/**
	 * Returns null when no language was ever saved; applyLocale treats that as "keep the system
	 * locale".
	 */
	public static String getLanguage() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		return preferences.getString(PREF_LANG, null);
	}

	/**
	 * Builds a bit set of Notification defaults. Sound and vibration are muted during the sleep
	 * window, but lights are not. A custom ringtone goes through setSound instead of a bit. For
	 * example, melody, vibration and lights all on, the default ringtone and outside the window
	 * give 1|2|4 = 7, which is passed to the builder's setDefaults().
	 */
	public static void setNotificationFlags(NotificationCompat.Builder mBuilder) {
		int defaults = 0;
		// The else belongs to the inner isRingtoneDefault check, so when melody is off or sleep
		// mode is active, neither a sound bit nor a custom sound is set.
		if (Preferences.isNotifyMelody() && !Preferences.isSleepModeActive())
			if (Preferences.isRingtoneDefault())
				defaults |= Notification.DEFAULT_SOUND;
			else
				mBuilder.setSound(Preferences.getNotificationSound());

		if (Preferences.isNotifyVibration() && !Preferences.isSleepModeActive())
			defaults |= Notification.DEFAULT_VIBRATE;
		if (Preferences.isNotifyLights())
			defaults |= Notification.DEFAULT_LIGHTS;

		mBuilder.setDefaults(defaults);
	}

	public static void setLanguage(String lang) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		// commit writes synchronously, so a getLanguage or applyLocale call right after sees the
		// new value.
		preferences.edit().putString(PREF_LANG, lang).commit();
	}

	public static void saveCollectionSettings(List<Long> collectionSettings) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		// getCollectionSettings reads this back by splitting on commas, so the join format and
		// that split must match.
		preferences.edit().putString(PREF_COLLECTION_SETTINGS, StringUtils.join(collectionSettings)).commit();
	}

	public static boolean getBooleanPref(String name, boolean defValue) {
		// Returns defValue when the key is absent. A value stored under the key with another type
		// makes SharedPreferences throw ClassCastException.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		return preferences.getBoolean(name, defValue);
	}

	/**
	 * Each key below is read with its own default in its getter. Renaming a key loses values
	 * already saved under the old name.
	 */
	private static final String PREF_INVISIBLE = "pref_invisible";
	private static final String PREF_STAY_UNREAD = "pref_stay_unread";
	private static final String PREF_ON_EXIT_QUESTION = "pref_on_exit_question";
	private static final String PREF_CHANGE_NAV_BAR_COLOR = "pref_change_nav_bar_color";
	private static final String PREF_BOTTOM_BAR = "pref_bottom_bar";
	private static final String PREF_SLEEP_MODE = "pref_sleep_mode";
	private static final String PREF_SLEEP_MODE_START = "pref_sleep_mode_start";
	private static final String PREF_SLEEP_MODE_END = "pref_sleep_mode_end";
	private static final String PREF_RINGTONE = "pref_ringtone";
	private static final String PREF_RINGTONE_DEFAULT = "pref_ringtone_default";
	private static final String PREF_NOTIFY_MELODY = "pref_notify_melody";
	private static final String PREF_NOTIFY_VIBRATION = "pref_notify_vibration";
	private static final String PREF_NOTIFY_LIGHTS = "pref_notify_lights";
	private static final String PREF_NOTIFY_NEW_MESSAGES = "pref_notify_new_messages";
	private static final String PREF_NOTIFY_NEW_POST = "pref_notify_new_post";
	private static final String PREF_LOCK = "pref_lock";
	private static final String PREF_LOCKED = "pref_locked";
	private static final String PREF_LANG = "pref_lang";
	private static final String PREF_COLLECTION_SETTINGS = "pref_collection_settings";
	private static final String PREF_UPDATE_NEWS = "pref_update_news";

	public static boolean isInvisible() {
		return getBooleanPref(PREF_INVISIBLE, true);
	}

	public static boolean isStayUnread() {
		return getBooleanPref(PREF_STAY_UNREAD, false);
	}

	public static boolean isOnExitQuestion() {
		return getBooleanPref(PREF_ON_EXIT_QUESTION, true);
	}

	public static boolean isChangeNavBarColor() {
		return getBooleanPref(PREF_CHANGE_NAV_BAR_COLOR, false);
	}

	/**
	 * Converts both bounds and the current time to minutes since midnight and tests a half-open
	 * window [start, end). When start is not before end, the window wraps past midnight. With the
	 * defaults 23:00 and 07:00, start is 1380 and end is 420, so 01:30 (90) is inside and 12:00
	 * (720) is outside. Equal bounds take the wrap branch and count the whole day as sleep. Bounds
	 * that are not "H:M" throw uncaught parse or index exceptions.
	 */
	public static boolean isSleepModeActive() {
		boolean result = false;
		if (getBooleanPref(PREF_SLEEP_MODE, false)) {
			String from = getSleepModeStart();
			String tokens[] = from.split(":");
			// For example, "23:00" gives 23 * 60 + 0 = 1380.
			int fromMin = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);
			String to = getSleepModeEnd();
			tokens = to.split(":");
			int toMin = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);
			Calendar now = Calendar.getInstance();
			// Uses the device's default time zone, the same clock the user set the bounds against.
			int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			if (fromMin < toMin)
				result = fromMin <= nowMin && nowMin < toMin;
			else
				result = fromMin <= nowMin || nowMin < toMin;
		}
		return result;
	}

	public static boolean isUpdateNews() {
		return getBooleanPref(PREF_UPDATE_NEWS, true);
	}

	public static String getSleepModeStart() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		return preferences.getString(PREF_SLEEP_MODE_START, "23:00");
	}

	public static String getSleepModeEnd() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		return preferences.getString(PREF_SLEEP_MODE_END, "07:00");
	}

	public static Uri getNotificationSound() {
		// With the default-ringtone flag on, the stored URI is ignored. Otherwise the stored URI
		// is used, with the same system notification-sound URI as the fallback when none is saved.
		return !isRingtoneDefault() ? Uri.parse(PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString(PREF_RINGTONE, "content://settings/system/notification_sound"))
				: Uri.parse("content://settings/system/notification_sound");
	}

	public static boolean isRingtoneDefault() {
		return getBooleanPref(PREF_RINGTONE_DEFAULT, true);
	}

	public static boolean isNotifyMelody() {
		return getBooleanPref(PREF_NOTIFY_MELODY, true);
	}

	public static boolean isNotifyBottomBar() {
		return getBooleanPref(PREF_BOTTOM_BAR, true);
	}

	public static boolean isNotifyVibration() {
		return getBooleanPref(PREF_NOTIFY_VIBRATION, true);
	}

	public static boolean isNotifyLights() {
		return getBooleanPref(PREF_NOTIFY_LIGHTS, true);
	}

	public static boolean isNotifyNewMessages() {
		return getBooleanPref(PREF_NOTIFY_NEW_MESSAGES, true);
	}

	public static boolean isNotifyNewPost() {
		return getBooleanPref(PREF_NOTIFY_NEW_POST, true);
	}

	public static boolean isLock() {
		return getBooleanPref(PREF_LOCK, false);
	}

	public static boolean isLocked() {
		return getBooleanPref(PREF_LOCKED, false);
	}

	/**
	 * Both "msg" and "chat" follow the new-messages flag, "new_post" follows the new-post flag,
	 * and every other category is always "off". If building the JSON throws, the exception is
	 * printed and null is returned, so callers must handle null.
	 */
	public static String getNotifySettingsJson() {
		String str = null;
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

			str = json.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	/**
	 * A null or empty saved string gives an empty list. If any entry fails to parse, the whole
	 * list is discarded rather than partly kept: "12,34" gives [12, 34], but "12,x" gives []. A
	 * fresh list is returned on every call.
	 */
	public static List<Long> getCollectionSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
		String saved = preferences.getString(PREF_COLLECTION_SETTINGS, null);
		List<Long> collectionSettings;
		if (TextUtils.isEmpty(saved))
			collectionSettings = new ArrayList<Long>();
		else
			try {
				String[] split1 = saved.split(",");
				collectionSettings = new ArrayList<Long>(split1.length);
				for (int i = 0; i < split1.length; ++i)
					collectionSettings.add(Long.parseLong(split1[i]));
			} catch (Exception ex) {
				ex.printStackTrace();
				collectionSettings = new ArrayList<Long>();
			}
		return collectionSettings;
	}

}
