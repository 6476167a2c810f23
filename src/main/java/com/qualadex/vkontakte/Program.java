/*
 * Application subclass that stores the application context and display metrics in static fields at
 * startup. It then offers static helpers that read them: clipboard, cache clearing, resource
 * lookup, text formatting, permission requests, locale switching and custom toasts. onCreate must
 * run before any helper is used, because each helper reads appContext or displayMetrics. Startup
 * also creates notification channels on Android O and later, and initialises Firebase, the API
 * session, the parse backend and the network receiver.
 */
package com.qualadex.vkontakte;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.util.ParseBackend;

import java.io.File;
import java.util.Locale;
import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;

public class Program extends Application {

    private static DisplayMetrics displayMetrics;
    private static Context appContext;
    public static Attachment cachedAttachment;
    public static ApiObject account;

    /**
     * Deletes both the internal and the external cache directory, including the directories
     * themselves. A null external directory is skipped by deleteRecursively.
     */
    public static void clearCache(){
        try {
            deleteRecursively(getAppContext().getCacheDir());
            deleteRecursively(getAppContext().getExternalCacheDir());
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) Program.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String oldChannelId, int nameResId) {
        NotificationChannel mChannel = new NotificationChannel(channelId, getString(nameResId),
                NotificationManager.IMPORTANCE_HIGH);
        mChannel.setShowBadge(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            if (!TextUtils.isEmpty(oldChannelId)) {
                mNotificationManager.deleteNotificationChannel(oldChannelId);
            }
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Works depth first: children go before their directory, because File.delete fails on a
     * non-empty directory. If listFiles returns null, only the delete of this file is attempted.
     */
    private static void deleteRecursively(File file){
        if (file == null)
            return;
        try {
            if (file.isDirectory()) {
                File[] list = file.listFiles();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        deleteRecursively(list[i]);
                    }
                }
            }
            file.delete();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return Program.appContext;
    }

    public static int getDimensionPixelSize(int resId) {
        return getAppContext().getResources().getDimensionPixelSize(resId);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public static String getPluralString(int id, int quantity, Object... args) {
        return getAppContext().getResources().getQuantityString(id, quantity, args);
    }

    public static CharSequence getFormattedText(String text, int textSize) {
        return getFormattedTextWithStyle(text, textSize, null);
    }

    /**
     * textSize is a dimension resource id, not pixels. It is converted with getDimensionPixelSize
     * and passed to TextFormatter, then the links are made clickable with feedItem for the
     * listener. getFormattedText passes null as feedItem.
     */
    public static CharSequence getFormattedTextWithStyle(String text, int textSize, FeedItem feedItem){
        return LinkHandler.linkifyWithListener(TextFormatter.format(text, Program.getDimensionPixelSize(textSize)), feedItem);
    }


    /**
     * Returns true only when the permission is already usable: below API 23, or when it has been
     * granted. Otherwise it requests the permission with request code 200 and returns false, so
     * the caller has to continue in its permission result callback. A null activity returns false.
     */
    public static boolean requestPermission(Activity activity, String permission) {
        if(Build.VERSION.SDK_INT < 23){
            return true;
        } else {
            if(activity == null)
                return false;
            boolean hasPermission = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission)
                return true;
            activity.requestPermissions(new String[] {permission}, 200);
            return false;
        }
    }

    /**
     * Uses the density captured in onCreate and rounds to the nearest pixel. For example, at
     * density 2.75, 10dp gives 27.5, which rounds to 28.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Changes the application context's resources, whatever context is passed in. A null stored
     * language keeps the system locale. A code such as "ru" sets both the JVM default locale and
     * the resources' configuration.
     */
    public static void applyLocale(Context context) {
        String locale = Settings2.getLang();
        if(locale == null)
            return;
        Locale localeNew = new Locale(locale);
        Locale.setDefault(localeNew);
        Configuration config = getAppContext().getResources().getConfiguration();
        config.locale = localeNew;
        getAppContext().getResources().updateConfiguration(config, getAppContext().getResources().getDisplayMetrics());
    }

    public static void toast(int textId) {
        showToast(getAppContext().getString(textId));
    }

    public static void toastFormat(int textId, Object... args) {
        showToast(getAppContext().getString(textId, args));
    }

    /**
     * Inflates R.layout.toast, fills its R.id.message view and shows a long toast at the bottom
     * centre. The toast is raised by a vertical margin of 30% of the screen height.
     */
    public static void showToast(CharSequence message) {
        LayoutInflater inflater = (LayoutInflater) getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast, null);
        TextView textView = (TextView) layout.findViewById(R.id.message);
        textView.setText(message);
        Toast toast = new Toast(getAppContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setMargin(0, 0.3f);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onCreate() {
        // Both statics are set first, because applyLocale and the later init calls go through
        // getAppContext.
        appContext = getApplicationContext();
        displayMetrics = appContext.getResources().getDisplayMetrics();
        applyLocale(this);
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses channel ids ending in .1; the unsuffixed ids passed as the second argument are
            // deleted.
            createNotificationChannel("polyglot.vk.notification.message.1", "polyglot.vk.notification.message", R.string.title_messages);
            createNotificationChannel("polyglot.vk.notification.new_post.1", "polyglot.vk.notification.new_post", R.string.pref_notify_new_post_title);
            createNotificationChannel("polyglot.vk.notification.wall_cleaning.1", "polyglot.vk.notification.wall_cleaning", R.string.title_wall_cleaning);
        }
        FirebaseApp.initializeApp(appContext);
        Session.init(this, "notify,friends,photos,audio,video,pages,status,notes,messages,wall,offline,docs,groups,notifications,stats,market");
        ParseBackend.init(this);
        NetworkStateReceiver.register(this);
    }

    @Override
    public void onLowMemory() {
        // Frees only Glide's in-memory image cache when the system reports low memory.
        Glide.get(getAppContext()).clearMemory();
        super.onLowMemory();
    }
}
