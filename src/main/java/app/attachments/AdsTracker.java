/*
 * Gathers device and advertising identifiers for ad reporting and batches events on ad posts for
 * the API. refresh() runs at most once a minute, reads the Android ID on the caller's thread, and
 * stores the advertising id and limit flag from a background thread; buildInfoJson later reads
 * those stored values. Two batchers queue events for ad posts and flush them every five seconds on
 * a Timer: ClickTracker sends every queued interaction, while ImpressionTracker pings each event's
 * statistics URLs, once per key for load and impression events, and sends only impressions to the
 * API.
 */
package app.attachments;

import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import app.vk.ApiError;
import app.vk.ApiRequest;
import app.vk.ApiResponse;
import app.vk.Session;
import app.vk.model.Post;

import com.qualadex.vkontakte.Program;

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

public class AdsTracker {
    /**
     * Time of the last refresh that passed the one-minute guard; 0 lets the first call through.
     */
    private static long lastRefreshTime = 0;
    /**
     * Null until refresh() reads it; also the fallback stored as deviceId when the advertising id
     * lookup fails.
     */
    private static String advertisingId = null;

    public static String buildInfoJson()
    {
        JSONObject json = new JSONObject();
        // Any exception skips the remaining keys, so the returned string holds only the fields put
        // before the failure.
        try {
            json.put("app_version",
                    Program.getAppContext().getPackageManager().getPackageInfo(Program.getAppContext().getPackageName(), 0).versionName);
            json.put("app_build",
                    Program.getAppContext().getPackageManager().getPackageInfo(Program.getAppContext().getPackageName(), 0).versionCode);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("device_model", Build.MODEL);
            json.put("system_name", "Android");
            json.put("system_version", Build.VERSION.RELEASE);
            // Starts at 0 and is raised to 1 by either branch below.
            json.put("ads_tracking_disabled", 0);

            String value = getStoredDeviceId();
            // Stored value "-3" sets the disabled flag without sending an id; "-1", the default
            // when nothing is stored, and "-2" send neither; any other value is sent as the id,
            // with the stored limit flag deciding ads_tracking_disabled.
            if ("-3".equals(value)) {
                json.put("ads_tracking_disabled", 1);
            }
            else if ( !("-1".equals(value) || "-2".equals(value)))
            {
                json.put("ads_device_id", value);
                if (isAdTrackingLimited()) {
                    json.put("ads_tracking_disabled", 1);
                }
            }
            // Uses the Android ID cached by refresh(); skipped when refresh() has not run or its
            // lookup failed.
            if (!TextUtils.isEmpty(AdsTracker.advertisingId)) {
                json.put("ads_android_id", AdsTracker.advertisingId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static void storeDeviceId() {

        try {
            // Stores the id and the limit-tracking flag
            i2.a_2.a_3 idInfo = i2.a_2.a(Program.getAppContext());

            // The id and the flag go in through separate apply() calls, so they are two
            // asynchronous edits.
            String advertId = idInfo.a();
            getPrefs().edit().putString("deviceId", advertId).apply();
            boolean limitAdTrackingEnabled = idInfo.b();
            getPrefs().edit().putBoolean("isLimitAdTrackingEnabled", limitAdTrackingEnabled).apply();
        }
        catch (Exception e)
        {
            // Any failure replaces the stored deviceId with the cached Android ID, which may be
            // null, and leaves the stored limit flag as it was.
            getPrefs().edit().putString("deviceId", AdsTracker.advertisingId).apply();
        }
    }

    public static void refresh() {
        // Calls within 60,000 ms of the last accepted one return at once; for example, a call 30 s
        // after the previous one does nothing.
        if ((System.currentTimeMillis() - lastRefreshTime) < 60*1000) {
            return;
        }
        // The timestamp is set before any work, so even a failing refresh blocks the next attempt
        // for a minute.
        lastRefreshTime = System.currentTimeMillis();
        // The Android ID is read only while the cached value is empty, then kept for the process.
        if (TextUtils.isEmpty(advertisingId)) {
            try {
                AdsTracker.advertisingId = Settings.Secure.getString(Program.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // storeDeviceId runs on a fresh thread each time, keeping the lookup off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdsTracker.runRefresh();
            }
        }).start();
    }

    static void runRefresh() {
        storeDeviceId();
    }


    private static String getStoredDeviceId() {
        return getPrefs().getString("deviceId", "-1");
    }

    private static boolean isAdTrackingLimited() {
        return getPrefs().getBoolean("isLimitAdTrackingEnabled", false);
    }


    private static SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return Program.getAppContext().getSharedPreferences("AD", 0);
    }

    /**
     * Queues action and post pairs and hands them to sendBatch in bulk from a Timer thread;
     * subclasses decide what is sent.
     */
    private static abstract class EventBatcher {
        /**
         * Guards only the pending list; sendBatch runs outside it, so queuing never waits on
         * network calls.
         */
        private final Object lock = new Object();
        private List<Pair<String, Post>> pending = new ArrayList<>();
        private Timer timer;

        private void flushPending() {
            List<Pair<String, Post>> batch;
            synchronized (lock) {
                // Swapping in a fresh list under the lock sends each queued event once, and events
                // arriving during a send go into the next batch.
                batch = pending;
                pending = new ArrayList<>();
            }
            // Runs on every tick even when nothing was queued, so sendBatch may receive an empty
            // list.
            sendBatch(batch);
        }

        abstract void sendBatch(List<Pair<String, Post>> batch);

        final void track(String action, Post post) {
            // Null and non-ad posts are dropped here, so every queued pair refers to an ad post.
            if (post == null || !post.isAds()) {
                return;
            }
            synchronized (lock) {
                pending.add(new Pair<>(action, post));
            }
            // Created on the first accepted event, the timer first fires after 5,000 ms and then
            // every 5,000 ms.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        flushPending();
                    }
                }, 5000, 5000);
            }
        }
    }

    /**
     * Tracks user interactions with ad posts through one lazily created instance and sends each
     * batch with Session.stats.trackInteractions.
     */
    public static class ClickTracker extends EventBatcher {
        private static ClickTracker instance = null;

        private static ClickTracker getInstance()
        {
            if (instance == null) {
                instance = new ClickTracker();
            }
            return instance;
        }

        public static void trackAttachedLinkClick(Post post, String buttonText) {
            // The text is stored on the Post itself, so the queued pair carries whatever
            // unusedText holds when the batch is sent.
            if (post != null && post.isAds()) {
                post.unusedText = buttonText;
                ClickTracker.getInstance().track("attached_link_click", post);
            }
        }

        public static void trackExpand(Post post) {
            ClickTracker.getInstance().track("expand", post);
        }

        public static void trackHide(Post post) {
            ClickTracker.getInstance().track("hide", post);
        }

        public static void trackLinkClick(Post post, String url) {
            if (post != null && post.isAds()) {
                post.unusedText = url;
                ClickTracker.getInstance().track("link_click", post);
            }
        }

        public static void trackOpenGroup(Post post) {
            ClickTracker.getInstance().track("open_group", post);
        }

        public static void trackOpenPhoto(Post post) {
            ClickTracker.getInstance().track("open_photo", post);
        }

        public static void trackOpenUser(Post post) {
            ClickTracker.getInstance().track("open_user", post);
        }

        public static void trackOpenWiki(Post post) {
            ClickTracker.getInstance().track("open_wiki", post);
        }

        public static void trackSnippetAction(Post post, String unusedText) {
            if (post != null && post.isAds()) {
                post.unusedText = unusedText;
                ClickTracker.getInstance().track("snippet_action", post);
            }
        }

        public static void trackVideoStart(Post post) {
            ClickTracker.getInstance().track("video_start", post);
        }

        @Override
        protected void sendBatch(List<Pair<String, Post>> batch) {
            // An empty batch sends no request.
            List<Pair<String, Post>> events = new ArrayList<>();
            for (Pair<String, Post> p : batch) {
                String action = p.first;
                Post post = p.second;
                events.add(new Pair<String, Post>(action, post));
            }
            if (!events.isEmpty()) {
                // Both callbacks defer to ApiCallback's default handling.
                Session.stats.trackInteractions(events).execute(new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) throws JSONException {
                        super.onSuccess(response);
                    }

                    @Override
                    public void onError(ApiError error) {
                        super.onError(error);
                    }
                });
            }
        }
    }

    /**
     * Tracks load, impression and post-click events on ad posts, pinging their statistics URLs
     * from the Timer thread.
     */
    public static class ImpressionTracker extends EventBatcher {
        private static ImpressionTracker instance = null;

        private ImpressionTracker() {
            super();

            // Only these two types are deduplicated through seenEvents; other actions, such as
            // click_post_link, ping their URLs on every batch.
            trackedEventTypes = new ArrayList<>();
            trackedEventTypes.add("load");
            trackedEventTypes.add("impression");
            // Seen keys come from a preferences file per user id; the LinkedHashSet makes markSeen
            // evict the loaded keys before keys added later.
            seenEvents = new LinkedHashSet<>(
                    Program.getAppContext()
                            .getSharedPreferences("ADS_" + Session.getUserId(), 0)
                            .getStringSet("events", new HashSet<String>()));

        }

        private static ImpressionTracker getInstance()
        {
            if (instance == null) {
                instance = new ImpressionTracker();
            }
            return instance;
        }

        /**
         * Counts only HTTP 200 as success; any exception, such as a malformed URL or no network,
         * gives false.
         */
        private static boolean isUrlReachable(String url) {
            HttpURLConnection huc = null;
            try {
                huc = (HttpURLConnection) (new URL(url).openConnection());
                huc.connect();
                return (huc.getResponseCode() == 200);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (huc != null) {
                    huc.disconnect();
                }
            }
            return false;
        }

        public static void trackClickPostLink(Post post)
        {
            ImpressionTracker.getInstance().track("click_post_link", post);
        }

        public static void trackClickPostOwner(Post post)
        {
            ImpressionTracker.getInstance().track("click_post_owner", post);
        }

        static String buildKey(String eventType, Post post) {
            // For example, an impression on a post with adsId1 7 and adsId2 12 gives
            // "impression:7:12".
            return eventType + ":" + post.adsId1 + ":" + post.adsId2;
        }

        public static void trackImpression(Post post) {
            ImpressionTracker.getInstance().track("impression", post);
        }

        public static void trackLoad(Post post) {
            ImpressionTracker.getInstance().track("load", post);
        }
        List<String> trackedEventTypes;
        LinkedHashSet<String> seenEvents;

        @Override
        protected void sendBatch(List<Pair<String, Post>> batch) {
            List<Pair<String, Post>> events = new ArrayList<>();
            for (Pair<String, Post> p : batch) {
                String action = p.first;
                Post post = p.second;

                // Impressions are queued for the API before the seen test, so they are sent even
                // when their URLs were already pinged.
                if ("impression".equals(action)) {
                    events.add(p);
                }

                if (wasSeen(action, post))
                    continue;

                boolean canMark = false; // marked only if at least one url answered
                // Every URL is pinged even after one succeeds, because |= still evaluates the
                // call.
                for (String url : post.getStatisticsUrls(action)) {
                    canMark |= isUrlReachable(url);
                }
                // If no URL answered, the key stays unseen and the pings are tried again the next
                // time the event is tracked.
                if (canMark)
                    markSeen(action, post);
            }

            if (!events.isEmpty()) {
                Session.stats.trackImpressions(events).executeSilently();
            }
        }

        final boolean wasSeen(String eventType, Post post)
        {
            // Types outside trackedEventTypes are never treated as seen.
            if (!trackedEventTypes.contains(eventType))
                return false;

            String key = buildKey(eventType, post);
            return seenEvents.contains(key);
        }

        final void markSeen(String eventType, Post post) {
            if (!trackedEventTypes.contains(eventType))
                return;

            String key = buildKey(eventType, post);
            seenEvents.add(key);

            // Caps the set at 1000 keys: adding the 1001st drops the first key in iteration order,
            // bringing the size back to 1000.
            int max = 1000;
            if (seenEvents.size() > max) {
                seenEvents.remove(seenEvents.iterator().next());
            }

            // Persisted after every mark under the current user's file, so seen keys survive
            // restarts.
            Program.getAppContext()
                    .getSharedPreferences("ADS_" + Session.getUserId(), 0)
                    .edit().putStringSet("events", new HashSet<String>(seenEvents)).apply();
        }
    }
}
