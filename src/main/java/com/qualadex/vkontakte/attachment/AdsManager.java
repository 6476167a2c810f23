/*
 * Queues ad feed events, reports them in timed batches, and builds a JSON description of the
 * device for ad requests. Both batchers share EventBatcher: enqueue drops non-ad items and starts
 * a timer that hands everything queued to sendBatch every five seconds. CacheHelper requests each
 * item's statistics URLs and remembers, per user in preferences, which "load" and "impression"
 * events were already delivered. NewsTracker passes interaction events to the stats API.
 * refreshAdIds reads ANDROID_ID and fetches the advertising id on a background thread into the
 * "AD" preferences, and buildAdsInfo reads them back.
 */
package com.qualadex.vkontakte.attachment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.FeedItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    /**
     * Only events listed in allowedEvents are deduplicated; the two click events skip both checks,
     * so their URLs are requested on every batch they appear in.
     */
    public static class CacheHelper extends EventBatcher {
        private static CacheHelper instance;

        private CacheHelper() {
            super();
            allowedEvents = new ArrayList<>();
            allowedEvents.add("load");
            allowedEvents.add("impression");

            // The seen set is seeded from the "ADS_<userId>" preferences on first use, and reloaded
            // whenever the current user id changes.
            syncUser();
        }

        /**
         * Holds the user id whose stored set is loaded in seenKeys; the constructor's first
         * syncUser call fills it.
         */
        private String seenUserId;

        /**
         * Compares ids as strings; on a change, seenKeys is replaced by a copy of that user's
         * stored set, so its eviction order then follows that set's iteration order.
         */
        private void syncUser() {
            String uid = String.valueOf(Session.getUserId());
            if (!uid.equals(seenUserId)) {
                seenUserId = uid;
                seenKeys = new LinkedHashSet<>(Program.getAppContext()
                        .getSharedPreferences("ADS_" + uid, Context.MODE_PRIVATE)
                        .getStringSet("events", new HashSet<String>()));
            }
        }

        /**
         * Created on the first log call, which also loads the current user's sent keys through the
         * constructor.
         */
        private static CacheHelper getInstance() {
            if (instance == null) {
                instance = new CacheHelper();
            }
            return instance;
        }

        public static void logLoad(FeedItem feedItem) {
            CacheHelper.getInstance().enqueue("load", feedItem);
        }

        public static void logImpression(FeedItem feedItem) {
            CacheHelper.getInstance().enqueue("impression", feedItem);
        }

        public static void logClickPostLink(FeedItem feedItem) {
            CacheHelper.getInstance().enqueue("click_post_link", feedItem);
        }

        public static void logClickPostOwner(FeedItem feedItem) {
            CacheHelper.getInstance().enqueue("click_post_owner", feedItem);
        }




        /**
         * Keys built by eventKey for events already reported, capped at 1000 entries, with the
         * earliest one evicted first.
         */
        LinkedHashSet<String> seenKeys;
        List<String> allowedEvents;




        /**
         * Runs on the timer thread. An item counts as delivered when any of its statistics URLs
         * answers 200; for example, if the first of two URLs fails and the second returns 200, the
         * event is marked sent.
         */
        @Override
        protected void sendBatch(List<Pair<String, FeedItem>> batch) {
            List<Pair<String, FeedItem>> impressions = new ArrayList<>();
            for (Pair<String, FeedItem> iFeedItem : batch) {
                String key = iFeedItem.first;
                FeedItem feedItem = iFeedItem.second;
                // Impressions are collected before the duplicate check, so the stats API receives
                // every impression in the batch, including ones already pinged earlier.
                if ("impression".equals(key)) {
                    impressions.add(iFeedItem);
                }

                if (wasSent(key, feedItem)) {
                    continue;
                }
                boolean success = false;
                for (String url : feedItem.getStatisticsUrls(key)) {
                    // The non-short-circuit |= still requests every URL after one succeeds.
                    success |= isUrlReachable(url);
                }
                if (success) {
                    markSent(key, feedItem);
                }
            }
            if (!impressions.isEmpty()) {
                // All impressions from this batch go out together after the pings, in a single
                // request.
                Session.stats.trackAdImpressions(impressions).execute();
            }
        }

        /**
         * Only status 200 counts; a 204 or an error status returns false, and any exception is
         * printed and also gives false.
         */
        private static boolean isUrlReachable(String url) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) new URL(url).openConnection();
                urlc.connect();

                return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }

            return false;
        }

        /**
         * For example, event "impression" with ad ids 12 and 34 gives "impression:12:34".
         */
        static String eventKey(String event, FeedItem feedItem) {
            return event + ":" + feedItem.adIdHigh + ":" + feedItem.adIdLow;
        }

        final boolean wasSent(String event, FeedItem feedItem) {
            // Events outside allowedEvents always report unsent, so they are never skipped.
            if (!allowedEvents.contains(event)) {
                return false;
            }
            syncUser();
            String key = eventKey(event, feedItem);

            return seenKeys.contains(key);
        }

        final void markSent(String event, FeedItem feedItem) {
            if (!allowedEvents.contains(event)) {
                return;
            }
            syncUser();
            String key = eventKey(event, feedItem);
            seenKeys.add(key);
            // Keeps at most 1000 keys: adding the 1001st drops the first key in iteration order.
            if (seenKeys.size() > 1000) {
                seenKeys.remove(seenKeys.iterator().next());
            }

            // The whole set is copied and saved asynchronously with apply() on each call, under
            // the same "ADS_<userId>" name that syncUser reads.
            Program.getAppContext().getSharedPreferences("ADS_" + Session.getUserId(), Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("events", new HashSet<String>(seenKeys))
                    .apply();
        }
    }

    /**
     * Sends interaction events for ad feed items to the stats API in five-second batches.
     */
    public static class NewsTracker extends EventBatcher {
        private static NewsTracker instance;

        private static NewsTracker getInstance() {
            if (instance == null) {
                instance = new NewsTracker();
            }
            return instance;
        }

        public static void logOpenPhoto(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("open_photo", feedItem);
        }

        public static void logExpand(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("expand", feedItem);
        }

        public static void logOpenWiki(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("open_wiki", feedItem);
        }

        public static void logOpenGroup(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("open_group", feedItem);
        }

        public static void logOpenUser(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("open_user", feedItem);
        }

        public static void logVideoStart(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("video_start", feedItem);
        }

        public static void logHide(FeedItem feedItem) {
            NewsTracker.getInstance().enqueue("hide", feedItem);
        }

        public static void logLinkClick(FeedItem feedItem, String url) {
            if (feedItem == null || !feedItem.isAd()) {
                return;
            }
            // The item itself is queued, so the extraText read at send time is whatever was set
            // last on that item before the drain.
            feedItem.extraText = url;
            NewsTracker.getInstance().enqueue("link_click", feedItem);
        }

        public static void logAttachedLinkClick(FeedItem feedItem, String url) {
            if (feedItem == null || !feedItem.isAd()) {
                return;
            }
            feedItem.extraText = url;
            NewsTracker.getInstance().enqueue("attached_link_click", feedItem);
        }

        public static void logSnippetAction(FeedItem feedItem, String extra) {
            if (feedItem == null || !feedItem.isAd()) {
                return;
            }
            feedItem.extraText = extra;
            NewsTracker.getInstance().enqueue("snippet_action", feedItem);
        }

        @Override
        protected void sendBatch(List<Pair<String, FeedItem>> batch) {
            // Copies the batch into a new list of fresh pairs; the callback below only defers to
            // the base class.
            List<Pair<String, FeedItem>> proxy = new ArrayList<>();
            for (Pair<String, FeedItem> i : batch) {
                proxy.add(Pair.create(i.first, i.second));
            }
            if (!proxy.isEmpty()) {
                Session.stats.trackPostInteractions(proxy).execute(
                        new ApiRequest.ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse response) throws JSONException {
                                super.onResponse(response);
                            }

                            @Override
                            public void onError(ApiError error) {
                                super.onError(error);

                            }
                        }
                );
            }
        }
    }

    /**
     * pending is guarded by lock. drainPending swaps in a new list under the lock and sends
     * outside it, so enqueue never waits on network work.
     */
    private abstract static class EventBatcher {
        private final Object lock = new Object();
        private Timer timer;
        private List<Pair<String, FeedItem>> pending = new ArrayList<>();

        private void drainPending() {
            List<Pair<String, FeedItem>> drained;
            synchronized (lock) {
                drained = pending;
                pending = new ArrayList<>();
            }
            // Called on every tick, even with an empty list. Both subclasses do nothing for an
            // empty batch.
            sendBatch(drained);
        }

        abstract void sendBatch(List<Pair<String, FeedItem>> batch);

        /**
         * Null and non-ad items are dropped. The first enqueue starts the repeating timer, so the
         * first drain comes 5 s later and then one runs every 5 s after that.
         */
        final void enqueue(String event, FeedItem feedItem) {
            if (feedItem == null || !feedItem.isAd()) {
                return;
            }
            synchronized (lock) {
                pending.add(Pair.create(event, feedItem));
            }
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        drainPending();
                    }
                }, 5000, 5000);
            }
        }
    }






    /*
     * Android id settings
     */
    private static long lastFetchTime;
    /**
     * Entry point run on the thread started by refreshAdIds.
     */
    static void fetchAdIdsTask() {
        fetchAdIds();
    }
    private static String getStoredDeviceId() {
        // "-1" is returned when nothing has been stored yet.
        return getPrefs().getString("deviceId", "-1");
    }

    private static boolean isAdTrackingLimited() {
        return getPrefs().getBoolean("isLimitAdTrackingEnabled", false);
    }

    /**
     * Every field starts from defaults: ads_tracking_disabled is 0 until a stored value sets it.
     * An exception stops filling, but the fields put so far are still returned. For example, a
     * stored deviceId of "-3" gives ads_tracking_disabled 1 and no ads_device_id.
     */
    public static String buildAdsInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("app_version", Program.getAppContext().getPackageManager().getPackageInfo(Program.getAppContext().getPackageName(), 0).versionName);
            info.put("app_build", Program.getAppContext().getPackageManager().getPackageInfo(Program.getAppContext().getPackageName(), 0).versionCode);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("device_model", Build.MODEL);
            info.put("system_name", "Android");
            info.put("system_version", Build.VERSION.RELEASE);
            info.put("ads_tracking_disabled", 0);

            String deviceId = getStoredDeviceId();
            if ("-3".equals(deviceId)) {
                info.put("ads_tracking_disabled", 1);
            } else if ("-1".equals(deviceId) || "-2".equals(deviceId)) {
                // nothing to do
            } else {
                info.put("ads_device_id", deviceId);
                // A real id is sent together with the limit flag stored by the last successful
                // fetch.
                if (isAdTrackingLimited()) {
                    info.put("ads_tracking_disabled", 1);
                }
            }
            // androidId is set only by refreshAdIds, so before that runs the field is absent.
            if (!TextUtils.isEmpty(androidId)) {
                info.put("ads_android_id", androidId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    // Use Settings.Secure.ANDROID_ID as a fallback device identifier.
    private static String androidId;
    private static void fetchAdIds() {
        try {
            // getAdvertisingIdInfo blocks and cannot run on the main thread, which is why
            // refreshAdIds calls this from a new thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Program.getAppContext());
            // The id and the limit flag are saved in two separate edits.
            getPrefs().edit().putString("deviceId", adInfo.getId()).apply();
            getPrefs().edit().putBoolean("isLimitAdTrackingEnabled", adInfo.isLimitAdTrackingEnabled()).apply();
        } catch (Exception e) {
            // Stores ANDROID_ID as the device id instead. A null androidId removes the key, so
            // getStoredDeviceId gives "-1" again, and the old limit flag is left as it was.
            getPrefs().edit().putString("deviceId", androidId).apply();
        }
    }



    private static SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE.
        return Program.getAppContext().getSharedPreferences("AD", 0);
    }

    /**
     * Runs at most once per 60 s. The time is recorded before fetching, so a failed fetch also
     * waits out the minute.
     */
    public static void refreshAdIds() {
        if (System.currentTimeMillis() - lastFetchTime < 60000) {
            // We'll wait at least a minute before re-fetching Advertising Id.
            return;
        }
        lastFetchTime = System.currentTimeMillis();

        // ANDROID_ID is read on the calling thread, and only while it is still empty.
        if (TextUtils.isEmpty(androidId)) {
            try {
                androidId = Settings.Secure.getString(Program.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAdIdsTask();
            }
        }).start();
    }
}
