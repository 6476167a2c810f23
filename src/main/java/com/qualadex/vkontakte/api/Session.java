package com.qualadex.vkontakte.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.qualadex.vkontakte.api.methods.AccountMethods;
import com.qualadex.vkontakte.api.methods.AdsintMethods;
import com.qualadex.vkontakte.api.methods.AppsMethods;
import com.qualadex.vkontakte.api.methods.BoardMethods;
import com.qualadex.vkontakte.api.methods.DocsMethods;
import com.qualadex.vkontakte.api.methods.FaveMethods;
import com.qualadex.vkontakte.api.methods.FriendsMethods;
import com.qualadex.vkontakte.api.methods.GroupsMethods;
import com.qualadex.vkontakte.api.methods.LikeRequests;
import com.qualadex.vkontakte.api.methods.MessageRequests;
import com.qualadex.vkontakte.api.methods.NewsfeedRequests;
import com.qualadex.vkontakte.api.methods.NotificationRequests;
import com.qualadex.vkontakte.api.methods.PageRequests;
import com.qualadex.vkontakte.api.methods.PhotoRequests;
import com.qualadex.vkontakte.api.methods.PollRequests;
import com.qualadex.vkontakte.api.methods.StatsRequests;
import com.qualadex.vkontakte.api.methods.StatusRequests;
import com.qualadex.vkontakte.api.methods.StickerRequests;
import com.qualadex.vkontakte.api.methods.StorageRequests;
import com.qualadex.vkontakte.api.methods.UserRequests;
import com.qualadex.vkontakte.api.methods.UtilsRequests;
import com.qualadex.vkontakte.api.methods.WallRequests;
import com.qualadex.vkontakte.api.ui.AuthActivity;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * The signed-in user's session: the access token, which is kept across restarts, the login listener,
 * the sign-in through AuthActivity, the activity on top, and the API's method groups.
 */
public class Session {
    public static final String API_VERSION = "5.131";
    public static final String CLIENT_ID = "7300001";
    public static final int AUTH_REQUEST_CODE = 32760;
    public static final int VALIDATION_REQUEST_CODE = 32761;

    public static boolean debug;

    public static final AccountMethods accountMethods = new AccountMethods();
    public static final AdsintMethods adsintMethods = new AdsintMethods();
    public static final AppsMethods apps = new AppsMethods();
    public static final BoardMethods boardMethods = new BoardMethods();
    public static final DocsMethods docs = new DocsMethods();
    public static final FaveMethods faveMethods = new FaveMethods();
    public static final FriendsMethods friends = new FriendsMethods();
    public static final GroupsMethods groups = new GroupsMethods();
    public static final LikeRequests likes = new LikeRequests();
    public static final MessageRequests messageRequests = new MessageRequests();
    public static final NewsfeedRequests newsfeedRequests = new NewsfeedRequests();
    public static final NotificationRequests notificationRequests = new NotificationRequests();
    public static final PageRequests pages = new PageRequests();
    public static final PhotoRequests photos = new PhotoRequests();
    public static final PollRequests polls = new PollRequests();
    public static final StatsRequests stats = new StatsRequests();
    public static final StatusRequests status = new StatusRequests();
    public static final StickerRequests stickers = new StickerRequests();
    public static final StorageRequests storage = new StorageRequests();
    public static final UserRequests users = new UserRequests();
    public static final UtilsRequests utilsRequests = new UtilsRequests();
    public static final WallRequests wall = new WallRequests();

    private static Context context;
    private static String scope;
    private static AccessToken token;
    private static StepCallbacks loginListener;
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /** The validations that AuthActivity shows, by the id it hands back in its result. */
    private static final TreeMap<Long, ApiError> validations = new TreeMap<>();

    /**
     * Called once by the application: reads the stored token and starts following the activities.
     */
    public static void init(Context appContext, String authScope) {
        context = appContext.getApplicationContext();
        scope = authScope;
        token = AccessToken.parse(getPreferences().getString("token", null));
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    /**
     * The activity created or resumed last and not yet destroyed, or null.
     */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static boolean isLoggedIn() {
        return token != null && !token.isExpired();
    }

    public static long getUserId() {
        return token == null ? 0 : token.userId;
    }

    public static String getAccessToken() {
        return token == null ? null : token.value;
    }

    /**
     * The listener hears onError once the user is logged in (at once, when the session already is),
     * onPrepare when the API refuses the token and onComplete when the sign-in is given up.
     */
    public static void setLoginListener(StepCallbacks listener) {
        loginListener = listener;
        if (listener != null && isLoggedIn()) {
            listener.onError();
        }
    }

    static void onTokenRefused() {
        if (loginListener != null) {
            loginListener.onPrepare();
        }
    }

    public static void startAuthorization(Activity activity) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("client_id", CLIENT_ID);
        intent.putExtra("scope", scope);
        intent.putExtra("api_version", API_VERSION);
        activity.startActivityForResult(intent, AUTH_REQUEST_CODE);
    }

    /**
     * Opens the validation page that the error names in AuthActivity, over the current activity,
     * whose result reaches handleActivityResult.
     */
    static void startValidation(ApiError error) {
        long id = validations.isEmpty() ? 1 : validations.lastKey() + 1;
        validations.put(id, error);
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("validation-url", error.redirectUri);
        intent.putExtra("validation-request", id);
        activity.startActivityForResult(intent, VALIDATION_REQUEST_CODE);
    }

    /**
     * Takes AuthActivity's result: a token in its token-data logs the user in and is stored; no
     * token gives the sign-in up. A validation that reached the redirect repeats its request, one
     * left without it hands its error on. Returns false for results of other requests.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == VALIDATION_REQUEST_CODE && !validations.isEmpty()) {
            // a page left without the redirect hands no id back: it was the one on top, started last
            ApiError error = validations.remove(data != null ? data.getLongExtra("validation-request", 0) : validations.lastKey());
            if (resultCode == Activity.RESULT_OK)
                error.listener.submit(null);
            else
                error.listener.cancel();
            return true;
        }
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        AccessToken newToken = (resultCode == Activity.RESULT_OK && data != null)
                ? AccessToken.parse(data.getStringExtra("token-data")) : null;
        if (newToken == null) {
            if (loginListener != null) {
                loginListener.onComplete();
            }
            return true;
        }
        setToken(newToken);
        return true;
    }

    /**
     * Logs the token's user in and stores the token, as a sign-in does; a stored account is
     * switched to this way.
     */
    public static void setToken(AccessToken newToken) {
        token = newToken;
        getPreferences().edit().putString("token", token.serialize()).commit();
        if (loginListener != null) {
            loginListener.onError();
        }
    }

    /**
     * Forgets the signed-in user, here and in storage.
     */
    public static void clearSession() {
        token = null;
        getPreferences().edit().remove("token").commit();
    }

    /**
     * The API's execute method: runs the given code on the server in one request.
     */
    public static ApiRequest executeCode(String code) {
        ApiParams params = new ApiParams();
        params.put("code", code);
        return new ApiRequest("execute", params, ApiRequest.HttpMethod.POST);
    }
}
