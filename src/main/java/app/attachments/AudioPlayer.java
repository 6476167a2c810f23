/*
 * Plays one audio track at a time for the whole app and mirrors its state into a single list row.
 * All state is static: togglePlay creates a MediaPlayer for a URL, remembers the URL and a weak
 * reference to the row's view, and starts a Handler loop that refreshes that view every 100 ms.
 * attachView lets a newly bound row for the same URL take over as the display target. stop runs
 * when called directly or when playback completes; it cancels the loop, releases the player,
 * resets the row and clears the URL and view.
 */
package app.attachments;

import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.WaveFormProgressView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.ui.DrawableCache;
import app.ui.ThemeColors;

public class AudioPlayer {

    /**
     * URL of the track held by player, null whenever no player exists; compared by content to
     * decide whether a call refers to the current track.
     */
    private static String currentUrl;
    private static MediaPlayer player;
    private static boolean prepared;
    /**
     * Weak so a discarded row is not kept alive here; every update method returns quietly once the
     * referent is gone.
     */
    private static WeakReference<View> viewRef;
    /**
     * Non-null exactly while the progress loop is scheduled; togglePlay uses it as the sign that a
     * loop already runs, so only one loop exists.
     */
    private static Handler handler;

    private static Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            tick();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Does nothing unless a player exists for this same URL, so binding rows for other tracks
     * never takes over the display.
     */
    public static void attachView(String url, View view) {
        if (player == null) {
            return;
        }
        if (!TextUtils.equals(currentUrl, url)) {
            if (viewRef != null && viewRef.get() == view) {
                viewRef = null;
            }
            return;
        }
        viewRef = new WeakReference<View>(view);
        updateIcon();
        updateProgress();
    }

    private static void updateViews() {
        if (player == null || viewRef == null || viewRef.get() == null) {
            return;
        }
        try {
            updateProgress();
            updateIcon();
            updateTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses or resumes when url is the current track. Otherwise it releases any previous track,
     * prepares the new one asynchronously and starts it from onPrepared. Handler() binds to the
     * calling thread's looper, so this must run on a thread that has one.
     */
    public static void togglePlay(String url, View view) {
        try {
            if (TextUtils.equals(currentUrl, url) && player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else if (prepared) {
                    player.start();
                }
            } else {
                // stop must run before viewRef and currentUrl are set, because it resets the old
                // row and clears both fields.
                stop();
                viewRef = new WeakReference<View>(view);
                currentUrl = url;
                prepared = false;
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setVolume(1f, 1f);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        mp.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stop();
                    }
                });
                player.setDataSource(Program.getAppContext(), Uri.parse(url));
                player.prepareAsync();

                // handler is assigned before progressTask.run because run immediately calls
                // handler.postDelayed.
                if (handler == null) {
                    handler = new Handler();
                    progressTask.run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateTime() {
        if (viewRef == null) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        try {
            TextView positionView = (TextView)view.findViewById(R.id.position);
            if (positionView == null) {
                return;
            }
            if (player == null) {
                positionView.setVisibility(View.INVISIBLE);
                return;
            }
            // Milliseconds to m:ss. For example, 125500 ms gives 125 s, which is 2 minutes and 5
            // seconds, shown as 2:05.
            int seconds = player.getCurrentPosition() / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;

            positionView.setVisibility(View.VISIBLE);
            positionView.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateIcon() {
        if (viewRef == null) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        try {
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            if (iconView != null) {
                int iconId = (player != null && player.isPlaying()) ? R.drawable.ic_pause : R.drawable.ic_play_arrow_m_24dp;
                Drawable icon = DrawableCache.getTintedDrawable(iconId, ThemeColors.accentColor());
                iconView.setImageDrawable(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateProgress() {
        if (viewRef == null) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        try {
            WaveFormProgressView progressView = (WaveFormProgressView)view.findViewById(R.id.progress);
            if (progressView != null) {
                // A paused or finished track shows zero progress, and the maximum is refreshed
                // only while playing.
                if (player != null && player.isPlaying()) {
                    progressView.setMax(player.getDuration());
                    progressView.setProgress(player.getCurrentPosition());
                } else {
                    progressView.setProgress(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is nulled before the update calls so they draw the stopped state: play icon, zero
     * progress and hidden time.
     */
    public static void stop() {
        if (handler != null) {
            handler.removeCallbacks(progressTask);
            handler = null;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
        updateProgress();
        updateIcon();
        updateTime();
        // Cleared only after the updates, which need the view reference.
        viewRef = null;
        currentUrl = null;
    }

    static void tick() {
        updateViews();
    }

}
