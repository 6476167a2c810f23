/*
 * Formats Unix-second timestamps and dot-separated date strings for display, in either the
 * device's own zone or a custom fixed-offset zone paired with a clock correction.
 * syncTimeWithServer fetches the server time and passes it through syncServerTime to
 * setTimeZoneOffset. That method sets the shared static state customTimeZone and timeDiffSeconds
 * and saves both to shared preferences, which the static initializer reads back when the class
 * loads. Every timestamp formatter gets its calendars from newCalendar, so once a custom zone is
 * active, both the "now" used for today and yesterday checks and the zone used for rendering
 * follow it.
 */
package com.qualadex.vkontakte.api;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * Length of one day used for day counts and most day stepping here; it is public and not final,
	 * so any caller can change it for every method that uses it at once.
	 */
	public static long dayMillis = DateUtils.DAY_IN_MILLIS;

	/**
	 * Null means calendars use the device's default zone and getServerTime returns the device
	 * clock as is; a non-null zone switches on both that zone and the timeDiffSeconds correction.
	 */
	private static TimeZone customTimeZone;

	// device clock minus server clock, in seconds
	private static int timeDiffSeconds;

	static {
        // Restores the last saved offset and difference on first use of the class, so
        // Session.getContext() must already return a context by then; setTimeZoneOffset writes the
        // same values straight back.
        SharedPreferences prefs = Session.getContext().getSharedPreferences((String) null, 0);
        setTimeZoneOffset(prefs.getFloat("custom_timezone", 0.0f), prefs.getInt("time_diff", 0));
    }

	/**
	 * Compares day.month strings by month first, then by day, never by year: "05.03" against
	 * "28.02" gives 1 because 3 > 2. Both strings need at least two numeric parts or parsing
	 * throws.
	 */
	public static int compareDates(String date1, String date2) {
        String[] ar1 = date1.split("\\.");
        String[] ar2 = date2.split("\\.");
        int a = Integer.parseInt(ar1[1]);
        int b = Integer.parseInt(ar2[1]);

        if (a < b)
            return -1;
        if (a > b)
            return 1;

        a = Integer.parseInt(ar1[0]);
        b = Integer.parseInt(ar2[0]);

        if (a < b)
            return -1;
        if (a > b)
            return 1;

        return 0;
    }

	/**
	 * Returns the day part as written, without parsing it.
	 */
	public static String getDay(String date) {
	    if (TextUtils.isEmpty(date))
	        return null;

	    String[] ar = date.split("\\.");
	    if (ar.length <= 1)
            return null;

	    return ar[0];
	}

	/**
	 * Counts days from now to the given day and month in the current year, using the device zone
	 * and clock even when a custom zone is set; dates already past this year come out negative.
	 */
	public static int daysUntil(String date) {
	    if (TextUtils.isEmpty(date))
	        return -1;

        String[] ar = date.split("\\.");
        if (ar.length <= 1)
            return -1;

        Calendar currCal = Calendar.getInstance();
        Calendar someCal = Calendar.getInstance();

        // someCal keeps the current year and time of day and is created just after currCal, so the
        // gap is whole days plus a few milliseconds, give or take a daylight-saving hour; rounding
        // gives 2 for a date two days ahead, 0 for today and -1 for yesterday.
        someCal.set(Calendar.MONTH, Integer.parseInt(ar[1]) - 1);
	    someCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ar[0]));

        return (int) Math.round((double) (someCal.getTimeInMillis() - currCal.getTimeInMillis()) / dayMillis);
    }

	/**
	 * The month part counts from 1 and indexes the months array; a month outside that array's
	 * range throws.
	 */
	public static String getMonthName(String date) {
        if (TextUtils.isEmpty(date))
            return null;

        String[] ar = date.split("\\.");
        if (ar.length <= 1)
            return null;

        return Session.getContext().getResources()
                .getStringArray(ArrayRes.months)
                [Integer.parseInt(ar[1]) - 1];
    }

	/**
	 * Needs day.month.year. The count is always current year minus birth year; years_will_be is
	 * chosen when this year's day and month are still ahead. Example: that difference is 34 and
	 * the date is five days after today in the same month, so later is true and years_will_be is
	 * formatted with 34.
	 */
	public static String getYearsText(String date) {
	    if (TextUtils.isEmpty(date))
            return null;

        String[] ar = date.split("\\.");
        if (ar.length <= 2)
            return null;

        Calendar currCal = Calendar.getInstance();

        int yearsOld = currCal.get(Calendar.YEAR) - Integer.parseInt(ar[2]);

        boolean later = false;
        int someMonth = Integer.parseInt(ar[1]) - 1;
        if (someMonth > currCal.get(Calendar.MONTH)
                || (someMonth == currCal.get(Calendar.MONTH)
                        && Integer.parseInt(ar[0]) > currCal.get(Calendar.DAY_OF_MONTH)))
            later = true;

        return Session.getContext().getResources().getQuantityString(later
                        ? PluralRes.years_will_be
                        : PluralRes.years, yearsOld, yearsOld);
    }

	/**
	 * Gives tomorrow, today or yesterday plus HH:mm for times in those days; otherwise it gives
	 * day and month with "at" and the time, adding the year when it differs from the year held in
	 * today.
	 */
	public static String formatDateTime(long time) {
		Calendar today = newCalendar();
		// Truncates the "now" from newCalendar to midnight; tomorrow and dayAfterTomorrow are
		// built by adding whole days to it.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

		Calendar dateCal = newCalendar();
		dateCal.setTimeInMillis(time * 1000);

		Calendar tomorrow = newCalendar();
		tomorrow.setTimeInMillis(today.getTimeInMillis());
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);

		Calendar dayAfterTomorrow = newCalendar();
		dayAfterTomorrow.setTimeInMillis(tomorrow.getTimeInMillis());
		dayAfterTomorrow.add(Calendar.DAY_OF_MONTH, 1);

		String timeStr = formatHourMinute(dateCal);

		// A time exactly at tomorrow's or today's midnight belongs to the day that starts there.
		if (dateCal.before(dayAfterTomorrow)) {
			if (!dateCal.before(tomorrow)) {
				return Session.formatString(AppStrings.tomorrow_at, timeStr);
			}
			else if (!dateCal.before(today)) {
				return Session.formatString(AppStrings.today_at, timeStr);
			}
			else {
				// Yesterday's midnight goes in its own calendar, so the year comparison below still
				// reads today.
				Calendar yesterday = newCalendar();
				yesterday.setTimeInMillis(today.getTimeInMillis() - dayMillis);
				if (dateCal.after(yesterday)) {
					return Session.formatString(AppStrings.yesterday_at, timeStr);
				}
			}
		}

		if (dateCal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			return formatDayMonthShort(dateCal) + " " + dateCal.get(Calendar.YEAR) + " " + Session.getString(AppStrings.at) + " " + timeStr;
		} else {
			return formatDayMonthFull(dateCal) + " " + Session.getString(AppStrings.at) + " " + timeStr;
		}
	}

    /**
     * Uses the same day windows as formatDateTime but returns the date only and has no yesterday
     * case, so yesterday gets the day-month form.
     */
    public static String formatDateShort(long time) {
        Calendar today = newCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Calendar dateCal = newCalendar();
        dateCal.setTimeInMillis(time * 1000);

        Calendar tomorrow = newCalendar();
        tomorrow.setTimeInMillis(today.getTimeInMillis());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        Calendar dayAfterTomorrow = newCalendar();
        dayAfterTomorrow.setTimeInMillis(tomorrow.getTimeInMillis());
        dayAfterTomorrow.add(Calendar.DAY_OF_MONTH, 1);

        if (dateCal.before(dayAfterTomorrow)) {
            if (!dateCal.before(tomorrow)) {
                return Session.getString(AppStrings.tomorrow);
            }
            else if (!dateCal.before(today)) {
                return Session.getString(AppStrings.today);
            }
        }

        if (dateCal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            return formatDayMonthShort(dateCal) + " " + dateCal.get(Calendar.YEAR);
        } else {
            return formatDayMonthFull(dateCal);
        }
    }

    /**
     * Pads the day to two digits and indexes the month names with Calendar.MONTH, which counts
     * from 0: the 5th of March gives "05 " plus element 2.
     */
    private static String formatDayMonthFull(Calendar cal) {
        Resources res = Session.getContext().getResources();

        return String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH),
                res.getStringArray(ArrayRes.months_full)[cal.get(Calendar.MONTH)]);
    }

    private static String formatDayMonthShort(Calendar cal) {
        Resources res = Session.getContext().getResources();

        return String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH),
                res.getStringArray(ArrayRes.months_short)[cal.get(Calendar.MONTH)]);
    }

	public static int getDayOfMonth(long time) {
		Calendar c = newCalendar();
		c.setTimeInMillis(time * 1000);
		return c.get(Calendar.DAY_OF_MONTH);
	}

    /**
     * With a custom zone, the calendar is set to the corrected server time, so callers that only
     * truncate fields get a server-based "now"; callers that call setTimeInMillis afterwards keep
     * only the zone.
     */
    private static Calendar newCalendar() {
        if (customTimeZone != null) {
            Calendar calendar = Calendar.getInstance(customTimeZone);

            calendar.setTimeInMillis(getServerTime() * 1000);
            return calendar;
        }

        return Calendar.getInstance();
    }

	/**
	 * Example: with a custom zone and timeDiffSeconds of 7200, a device reading of 10000 s returns
	 * 2800; without a custom zone the stored difference is ignored.
	 */
	public static long getServerTime() {
	    int seconds = (int) (System.currentTimeMillis() / 1000);

        if (customTimeZone == null)
            return seconds;

		return seconds - timeDiffSeconds;
	}

	public static int getHour(long time) {
        Calendar c = newCalendar();
        c.setTimeInMillis(time * 1000);
        return c.get(Calendar.HOUR_OF_DAY);
    }

	public static int getMinute(long time) {
        Calendar c = newCalendar();
        c.setTimeInMillis(time * 1000);
        return c.get(Calendar.MINUTE);
    }

	public static int getMonth(long time) {
        Calendar c = newCalendar();
        c.setTimeInMillis(time * 1000);
        return c.get(Calendar.MONTH);
    }

	/**
	 * Ages are measured on the corrected clock; only ages from 0 to just under four hours get
	 * relative text, and everything else, including future times, goes to formatDateTime.
	 */
	public static String formatTimeAgo(long time) {
		Resources res = Session.getContext().getResources();
	    long seconds = getServerTime() - time;

	    // HOUR_IN_MILLIS / 1000 is 3600, so the window is 0 to 14399 seconds, and full hours 1 to
	    // 3 pick elements 0 to 2 of date_ago_hrs.
	    if (seconds < DateUtils.HOUR_IN_MILLIS / 1000 * 4 && seconds >= 0) {
	    	if (seconds >= DateUtils.HOUR_IN_MILLIS / 1000 * 3)
    			return res.getStringArray(ArrayRes.date_ago_hrs)[2];
	    	else if (seconds >= DateUtils.HOUR_IN_MILLIS / 1000 * 2)
    			return res.getStringArray(ArrayRes.date_ago_hrs)[1];
	    	else if (seconds >= DateUtils.HOUR_IN_MILLIS / 1000)
    			return res.getStringArray(ArrayRes.date_ago_hrs)[0];
	    	else {
                // Rounds down to a multiple of five minutes: 754 s is 12 minutes, and 12 / 5 * 5 =
                // 10; anything under 300 s gives 0 and the "now" string.
                int minutes = (int) seconds / 60 / 5 * 5;
                if (minutes == 0)
                    return res.getString(AppStrings.date_ago_now);
                else
                    return res.getString(AppStrings.date_ago_min, minutes);
            }
	    } else {
            return formatDateTime(time);
	    }
	}

	/**
	 * Returns the time alone for anything from today's midnight on, including future times, and the
	 * yesterday string for the day before. Older dates get the short day and month, plus the year
	 * when they fall before January 1 of today's year.
	 */
	public static String formatDateCompact(long time) {
		Calendar today = newCalendar();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Calendar dateCal = newCalendar();
		dateCal.setTimeInMillis(time * 1000);

		String timeStr = formatHourMinute(dateCal);

		if (!dateCal.before(today))
			return timeStr;
		else {
			Calendar yesterday = newCalendar();
			yesterday.setTimeInMillis(today.getTimeInMillis() - dayMillis);
			if (dateCal.after(yesterday)) {
				return Session.getString(AppStrings.yesterday);
			}
		}

		// today still holds today's midnight here, so this becomes January 1 of today's
		// year.
		today.set(Calendar.MONTH, Calendar.JANUARY);
		today.set(Calendar.DAY_OF_MONTH, 1);
		if (dateCal.before(today))
		    return formatDayMonthShort(dateCal) + " " + dateCal.get(Calendar.YEAR);

		return formatDayMonthShort(dateCal);

	}

	public static String formatTime(long time) {
		Calendar cal = newCalendar();
		cal.setTimeInMillis(time * 1000);
		return formatHourMinute(cal);
	}

	/**
	 * Two-digit 24-hour form, so 9:05 becomes "09:05".
	 */
	private static String formatHourMinute(Calendar cal) {
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

	public static int getYear(long time) {
	    Calendar cal = newCalendar();
	    cal.setTimeInMillis(time * 1000);
	    return cal.get(Calendar.YEAR);
	}

    /**
     * A zero offset with a zero difference clears the custom zone, which also stops getServerTime applying diffSeconds.
     * Otherwise the raw offset is hours times 3,600,000 ms: 3.5 gives 12,600,000 ms and the id
     * "Custom 3:30". Both values are saved with commit under the keys the static initializer
     * reads.
     */
    private static void setTimeZoneOffset(float hours, int diffSeconds) {
        if (hours == 0 && diffSeconds == 0)
            customTimeZone = null;
        else {
            customTimeZone = new SimpleTimeZone(
                    (int) (3600.0f * hours * 1000.0f),
                    String.format("Custom %d:%02d", (int) hours, (int) (hours * 60) % 60));
        }

        timeDiffSeconds = diffSeconds;

        Session.getContext().getSharedPreferences((String) null, 0).edit()
                .putFloat("custom_timezone", hours)
                .putInt("time_diff", diffSeconds)
                .commit();
    }

	/**
	 * Replaces year, month (counted from 0) and day while keeping the time of day in the active
	 * zone, and returns Unix seconds; a lenient Calendar rolls over out-of-range days, so month 1,
	 * day 30 lands in March.
	 */
	public static long withDate(long time, int year, int month, int day) {
	    Calendar calendar = newCalendar();
	    calendar.setTimeInMillis(time * 1000);

	    calendar.set(Calendar.YEAR, year);
	    calendar.set(Calendar.MONTH, month);
	    calendar.set(Calendar.DAY_OF_MONTH, day);

	    return calendar.getTimeInMillis() / 1000;
	}

    /**
     * Requests the server time and hands the integer "response" field to syncServerTime.
     */
    public static void syncTimeWithServer() {
        Session.utilsRequests.getServerTime().execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                syncServerTime(response.json.optInt("response"));
            }
        }, false);
    }

    /**
     * Differences of half an hour or less clear the correction. Larger ones are rounded to whole
     * hours and added to the device zone's current offset, so server time shown in the new zone
     * matches the device's wall clock. Example: device zone +3 h and clock 7200 s ahead give a +5
     * h zone and timeDiffSeconds 7200. A sum of 0 gives a zero-offset zone with the difference
     * applied.
     */
    private static void syncServerTime(int serverTime) {
        int deviceTime = (int) (System.currentTimeMillis() / 1000);

        if (Math.abs(serverTime - deviceTime) > DateUtils.HOUR_IN_MILLIS / 1000 / 2) {
            // The difference is kept only in whole hours, so 5400 s rounds to 2 and the part-hour
            // remainder is not corrected.
            float diffHours = Math.round((deviceTime - serverTime) / 3600.0f);

            // adding actual zone offset
            setTimeZoneOffset(TimeZone.getDefault()
                    .getOffset(System.currentTimeMillis()) / 1000.0f / 3600.0f + diffHours,
                    Math.round(diffHours * 3600.0f));
        } else {
            setTimeZoneOffset(0, 0);
        }
    }

	/**
	 * Sets hour and minute and zeroes seconds in the active zone; milliseconds stay but are lost
	 * in the division by 1000.
	 */
	public static long withTime(long time, int hour, int minute) {
        Calendar calendar = newCalendar();
        calendar.setTimeInMillis(time * 1000);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTimeInMillis() / 1000;
    }
}
