/*
 * Deletes the posts on a wall in rounds of up to 25. startCleaning starts the IntentService with
 * an owner id, and onHandleIntent posts a delayed load of the first page. WallPostsLoadedCallback
 * picks the posts to delete and schedules deleteBatch, which removes them in one execute call. If
 * posts remain, deleteBatch updates the remaining-count notification (id 3) and starts another
 * round through startCleaning. The notification is cancelled when cleaning finishes.
 */
package com.qualadex.vkontakte.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.util.ThemeColors;

import java.util.List;

public class WallCleaningService extends IntentService {

    /**
     * Steps are posted here with a delay instead of running inside onHandleIntent, so they carry
     * on after that method has returned.
     */
    Handler handler = new Handler();
    /**
     * Page size for getWall, and so the most posts one delete batch holds.
     */
    private static int batchSize = 25;

    static int cleanDelayMillis = 500; //delay before each cleaning step in milliseconds

    public WallCleaningService() {
        super("polyglot.vk.wall.clean");
    }

    final void clearNotification() {
        NotificationManager notifyManager = (NotificationManager) Program.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyManager != null)
            notifyManager.cancel(3);
    }

    public static void startCleaning(long ownerId) {
        Intent intent = new Intent(Program.getAppContext(), WallCleaningService.class);
        intent.putExtra("owner_id", ownerId);
        Program.getAppContext().startService(intent);
    }

    /**
     * Builds one execute script with one wall.delete call per post, so owner -5 with posts 10 and
     * 11 yields two calls in a single request. remaining is the wall's count before the batch:
     * with 60 and 25 deleted, the notification shows 35 and a new round starts.
     */
    final void deleteBatch(final long ownerId, final List<Long> postIds, final int remaining) {
        StringBuilder str = new StringBuilder();
        for (Long postId : postIds) {
            str.append("API.wall.delete({owner_id:" + Long.toString(ownerId) + ", post_id:" + Long.toString(postId) + "});");
        }
        ApiRequest request = Session.executeCode(str.toString());
        request.execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                for (Long postId : postIds)
                    DraftStore.removeForOwner(ownerId, postId);
                if (remaining - postIds.size() > 0) {
                    showRemainingNotification(remaining - postIds.size());
                    startCleaning(ownerId);
                } else {
                    clearNotification();
                    Program.toast(R.string.wall_posts_deleted);
                }
            }
        });
    }

    private void showRemainingNotification(int remaining) {
        // The small icon depends on the SDK level, with Lollipop and later using
        // notification_small.
        int iconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_small : R.drawable.ic_launcher;
        String text = getString(R.string.wall_posts_remaining, remaining);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Program.getAppContext(), "polyglot.vk.notification.wall_cleaning.1");
        builder.setSmallIcon(iconResource);
        builder.setColor(ThemeColors.resolveColor(R.attr.theme_color_500));
        builder.setContentTitle(getString(R.string.title_wall_cleaning));
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // Zero defaults means the notification plays no sound, vibration or lights.
        builder.setDefaults(0);
        builder.setContentText(text);
        builder.setTicker(text);
        NotificationManager notifyManager = (NotificationManager) Program.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyManager != null)
            notifyManager.notify(3, builder.build());
    }

    /**
     * Each round reads from offset 0, since it deletes the posts that were first; a later offset
     * only skips a page of kept posts.
     */
    void loadWallPosts(final long ownerId, int offset) {
        // Asks for batchSize posts starting at offset with filter "all", and hands the page to a
        // callback that keeps the owner and offset.
        ApiRequest request = Session.wall.getWall(ownerId, offset, batchSize, "all", false);
        request.execute(new WallCleaningService$WallPostsLoadedCallback(this, ownerId, offset));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final long ownerId = intent.getLongExtra("owner_id", 0);
            // A missing owner id reads as 0, and the intent is then ignored.
            if (ownerId == 0)
                return;
            // The first page load waits cleanDelayMillis, the same pause as before each delete
            // batch.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWallPosts(ownerId, 0);
                }
            }, cleanDelayMillis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
