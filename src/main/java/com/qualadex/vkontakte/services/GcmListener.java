package com.qualadex.vkontakte.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.gcm.GcmListenerService;
import com.qualadex.vkontakte.AppSettings;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.api.cache.DataCache;
import com.qualadex.vkontakte.api.models.Group;
import com.qualadex.vkontakte.api.models.User;
import com.qualadex.vkontakte.utils.Navigation;
import com.qualadex.vkontakte.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class GcmListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle extras) {
        super.onMessageReceived(from, extras);

        String collapseKey = extras.getString("collapse_key");
        if (TextUtils.isEmpty(collapseKey)) return;
        // Only "msg" and post keys get handled; every other collapse key, known or not, is dropped
        // without a notification.
        switch (collapseKey) {
            case "msg":
                handleMessage(extras);
                break;
            case "post":
            case "new_post":
                handlePost(extras);
                break;
            case "friend":
            case "friend_accepted":
            case "reply":
            case "comment":
            case "mention":
            case "like":
            case "repost":
            case "wall_post":
            case "wall_publish":
            case "group_invite":
            case "group_accepted":
            case "event_soon":
            case "tag_photo":
            case "birthday":
            default:
                break;
        }
    }

    private void handleMessage(Bundle extras) {
        try {
            // A missing or non-numeric msg_id, uid or badge throws here, and the whole message is
            // skipped, unread count included.
            long msgId = Long.parseLong(extras.getString("msg_id"));
            long uid = Long.parseLong(extras.getString("uid"));
            int badge = Integer.parseInt(extras.getString("badge"));

            // Load the message only if it is not cached yet
            if (DataCache.messages().get(uid, msgId) == null) {
                List<Long> list = new ArrayList<Long>();
                list.add(msgId);
                LongPollService.loadMessages(list);
            }

            // The badge from the push is applied even when the message was cached, so the unread
            // count follows the server.
            LongPollService.setUnreadCount(badge);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handlePost(Bundle extras) {
        if (AppSettings.isPostNotificationsEnabled())
            try {
                long userId = Long.parseLong(extras.getString("from_id"));
                String text = extras.getString("text");
                // Long post text is cut to 50 characters plus "...", for example 80 characters
                // become 53.
                if (text != null && text.length() > 50) text = text.substring(0, 50) + "...";


                // A negative from_id marks a group, so the group name is the title; otherwise it
                // is "last first" from the user names.
                String title = (userId < 0) ? extras.getString("group_name") : extras.getString("last_name") + " " + extras.getString("first_name");
                int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_small : R.drawable.ic_launcher;

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Program.getContext())
                        .setSmallIcon(icon)
                        .setColor(ThemeUtils.getColor(R.attr.theme_color_500))
                        .a(title)
                        .b(getString(R.string.title_new_post))
                        .d(getString(R.string.title_new_post))
                        .c(text)
                        .a(true)
                        .setWhen(System.currentTimeMillis());
                AppSettings.applyNotificationSettings(notificationBuilder);

                Intent intent = new Intent(Program.getContext(), MainActivity.class);
                Bundle params = new Bundle();
                String avatarUrl = null;
                // The same sign rule picks the avatar source and the navigation target; the avatar
                // stays null when the sender isn't cached.
                if (userId < 0) {
                    Group group = DataCache.groups().get(userId);
                    if (group != null)
                        avatarUrl = group.photo;
                    params.putLong("group_id", userId);
                    intent.putExtra("action", Navigation.Action.Group);
                } else {
                    User user = DataCache.users().get(userId);
                    if (user != null)
                        avatarUrl = user.photo;
                    params.putLong("user_id", userId);
                    intent.putExtra("action", Navigation.Action.User);
                }
                intent.putExtra("params", params);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new
                // post replaces the previous target extras.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(Program.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                if (avatarUrl != null) {
                    // get() blocks until the bitmap loads; this runs on the listener's worker
                    // thread, and a load failure drops the whole notification through the catch.
                    Bitmap icon_b = Glide.with(Program.getContext())
                            .load(avatarUrl)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(Program.dpToPx(64), Program.dpToPx(64))
                            .get();
                    notificationBuilder.setLargeIcon(icon_b);
                }

                NotificationManager notificationManager = (NotificationManager) Program.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.notify(2, notificationBuilder.a());
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
