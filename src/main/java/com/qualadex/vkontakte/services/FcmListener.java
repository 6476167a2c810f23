/*
 * Reacts to Firebase push messages for a logged-in session and routes them by their "type" field.
 * New-message pushes record the latest message id for each sender in a shared map and schedule a
 * delayed flush. After one quiet second, the flush passes the ids not yet in the message cache to
 * LongPollService. Erase pushes drop pending entries that the server has already cleared. Post
 * pushes resolve the sender as a group or a user, from cache or the API, then post a notification
 * with the sender's picture. A new token only triggers the registration job.
 */
package com.qualadex.vkontakte.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.Navigator.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcmListener extends FirebaseMessagingService {

    /**
     * Bound to the looper of the thread that creates the service, which later runs flushTask.
     */
    private Handler handler = new Handler();
    /**
     * Holds the latest message id for each sender id that is still waiting to be checked. Push
     * handlers and the flush reach it from different threads, so every access goes through
     * synchronized(this), and the flush replaces the whole map.
     */
    private Map<Long, Long> lastMessageIds = new HashMap<>();
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushPendingMessages();
        }
    };

    /**
     * Only the newest id per sender is kept: pushes for sender 5 with msg 10 and then 11 leave
     * {5=11}.
     */
    private void handleMessageEvent(Map<String, String> data) {
        try {
            String contextStr = data.get("context");
            if (!TextUtils.isEmpty(contextStr)) {
                JSONObject context = new JSONObject(contextStr);
                long senderId = context.optLong("sender_id");
                long msgId = context.optLong("msg_id");
                synchronized (this) {
                    lastMessageIds.put(senderId, msgId);
                }

                // Cancelling before posting restarts the one-second timer, so a burst of pushes
                // causes one flush, one second after the last push.
                handler.removeCallbacks(flushTask);
                handler.postDelayed(flushTask, 1000);
            }

            // A missing or non-numeric badge makes parseInt throw, and the catch swallows it. The
            // unread count then stays unchanged, while the message id above is still recorded.
            int badge = Integer.parseInt(data.get("badge"));
            LongPollService.setUnreadCount(badge);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void flushPendingMessages() {
        try {
            Map<Long, Long> ids;
            // Swapping in a fresh map under the lock sends pushes that arrive during the cache
            // checks to the next batch, not to the map being iterated.
            synchronized (this) {
                ids = lastMessageIds;
                lastMessageIds = new HashMap<>();
            }
            List<Long> newMessages = new ArrayList<>();
            for (Long userId : ids.keySet()) {
                Long msgId = ids.get(userId);
                // Keys are sender ids, and messages already cached are skipped: {5=11, 7=3} with
                // message 11 cached yields [3].
                if (CacheManager.getMessageCache().getMessage(userId, msgId) == null) {
                    newMessages.add(msgId);
                }
            }
            if (!newMessages.isEmpty()) {
                LongPollService.loadUsers(newMessages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when new-post notifications are turned off. A missing or non-numeric from_id
     * throws inside the try and is swallowed, so no notification appears.
     */
    private void handlePostNotification(Map<String, String> data) {
        if (!Settings2.isNotifyNewPost())
            return;

        try {
            long userId = Long.parseLong(data.get("from_id"));

            // Negative ids are groups and non-negative ids are users. showNewPostNotification
            // relies on the same sign convention.
            // showNewPostNotification blocks on the sender's picture, so it runs off the main
            // thread, where a fetched sender arrives.
            if (userId < 0) {
                //group
                fetchGroup(userId).onSuccess(new Continuation<Group, Object>() {
                    @Override
                    public Object then(Task<Group> task) {
                        Group group = task.getResult();
                        showNewPostNotification(group.id, group.name, group.photo100);
                        return null;
                    }
                }, Task.BACKGROUND_EXECUTOR);

            } else {
                //user
                fetchUser(userId).onSuccess(new Continuation<User, Object>() {
                    @Override
                    public Object then(Task<User> task) {
                        User user = task.getResult();
                        showNewPostNotification(user.id, user.getFullName(), user.photo100);
                        return null;
                    }
                }, Task.BACKGROUND_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a completed task from the group cache when possible. Otherwise it requests this one
     * group, takes the first element of the response array and caches it, so a later post from the
     * same group needs no request. An empty array or malformed JSON throws inside the
     * continuation, which faults the returned task.
     */
    private Task<Group> fetchGroup(long groupId) {
        Group cached = CacheManager.getGroupCache().getGroup(groupId);
        if (cached != null) {
            return Task.forResult(cached);
        }

        return Session.groups.getGroupsById(Collections.singletonList(groupId),
                "photo_100,photo_200,status,start_date,finish_date").asTask().onSuccessTask(new Continuation<ApiResponse, Task<Group>>() {
            @Override
            public Task<Group> then(Task<ApiResponse> task) {
                try {
                    JSONArray array = task.getResult().json.getJSONArray("response");
                    Group group = new Group(array.getJSONObject(0));
                    CacheManager.getGroupCache().saveGroup(group);

                    return Task.forResult(group);

                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            // Rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Follows the same path as fetchGroup, through the user cache and a single-user request.
     */
    private Task<User> fetchUser(long userId) {
        User cached = CacheManager.getUserCache().getUser(userId);
        if (cached != null) {
            return Task.forResult(cached);
        }

        return Session.users.getUser(userId,
                "photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend").asTask().onSuccessTask(new Continuation<ApiResponse, Task<User>>() {
            @Override
            public Task<User> then(Task<ApiResponse> task) {
                try {
                    JSONArray array = task.getResult().json.getJSONArray("response");
                    User user = new User(array.getJSONObject(0));
                    CacheManager.getUserCache().saveUser(user);

                    return Task.forResult(user);

                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            // Rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * "items" maps sender ids, written as strings, to the last erased message id. A pending entry
     * is dropped once the erased id reaches it: pending {5=11} with items {"5":12} removes sender
     * 5, while {"5":10} keeps it. A non-numeric key throws and ends the loop, so later keys are
     * left unprocessed.
     */
    private void handleEraseMessages(Map<String, String> data) {
        try {
            String items = data.get("items");
            if (TextUtils.isEmpty(items))
                return;

            JSONObject obj = new JSONObject(items);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String userIdStr = iterator.next();
                long userId = Long.parseLong(userIdStr);
                long lastId = obj.optLong(userIdStr);
                synchronized (this) {
                    Long pendingId = lastMessageIds.get(userId);
                    if (pendingId != null && lastId >= pendingId) {
                        lastMessageIds.remove(userId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts one notification for the sender. It blocks on the image download, so it
     * must not run on the main thread.
     */
    private void showNewPostNotification(long userId, String user, String url) {
        try {
            int smallIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                    R.drawable.notification_small :
                    R.drawable.ic_launcher;

            NotificationCompat.Builder b = new NotificationCompat.Builder(Program.getAppContext(),
                    "polyglot.vk.notification.new_post.1");
            b.setSmallIcon(smallIcon);
            final int accentColor = ThemeColors.resolveColor(R.attr.theme_color_500);
            b.setColor(accentColor);
            b.setContentTitle(user);
            b.setContentText(getString(R.string.title_new_post));
            b.setTicker(getString(R.string.title_new_post));
            b.setAutoCancel(true);
            b.setWhen(System.currentTimeMillis());

            Settings2.applyNotifyDefaults(b);

            Intent action = new Intent(Program.getAppContext(), MainActivity.class);
            Bundle bundle = new Bundle();
            // The same sign convention decides which screen MainActivity opens and which id key
            // the params bundle carries.
            if (userId < 0) {
                //this is a group id
                bundle.putLong("group_id", userId);
                action.putExtra("action", Screen.Group);
            } else {
                //this is a user id
                bundle.putLong("user_id", userId);
                action.putExtra("action", Screen.User);
            }

            action.putExtra("params", bundle);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
            // replaced by those of the latest post.
            PendingIntent contentIntent = PendingIntent.getActivity(Program.getAppContext(), 0, action, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(contentIntent);

            if (url != null) {
                BitmapTypeRequest request = Glide.with(Program.getAppContext()).load(url).asBitmap();
                request.diskCacheStrategy(DiskCacheStrategy.ALL);
                // get() blocks until Glide delivers a bitmap 64dp square. A failed load throws,
                // and the catch then drops the whole notification, not just the icon.
                b.setLargeIcon((Bitmap) request.into(Program.dpToPx(64.0F), Program.dpToPx(64.0F)).get());
            }

            NotificationManager manager = (NotificationManager) Program.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The fixed id 2 makes each new-post notification replace the previous one.
                manager.notify(2, b.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Pushes with no data, pushes that arrive while logged out and pushes without a type are
        // ignored. Unknown types pass through the switch without effect.
        if (data == null || data.isEmpty())
            return;
        if (!Session.isLoggedIn())
            return;

        String type = data.get("type");
        if (TextUtils.isEmpty(type))
            return;

        Log.i("####### FCM #######", "onMessageReceived type=" + type);

        try {
            JSONObject json = new JSONObject(data);
        } catch (Exception e) {
        }

        switch (type) {
            case "msg":
                handleMessageEvent(data);
                break;
            // "post" and "new_post" are handled the same way.
            case "post":
            case "new_post":
                handlePostNotification(data);
                break;
            case "erase_messages":
                handleEraseMessages(data);
                break;
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token argument is unused, because the job reads the current token itself.
        FcmRegistrationService.enqueueRegistration();
    }
}
