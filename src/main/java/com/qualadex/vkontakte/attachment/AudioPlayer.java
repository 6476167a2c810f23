/*
 * Plays one audio URL at a time through a single shared MediaPlayer, and shows its state on one
 * list-item view held through a weak reference. togglePlayback starts a new URL or pauses and
 * resumes the current one. attachView rebinds a recycled view that shows the same URL. A
 * self-posting runnable refreshes the icon, waveform progress and time label every 100 ms until
 * stop releases the player and resets the view. All state is static, and new Handler() binds to
 * the calling thread's Looper, so calls belong on the main thread.
 */
package com.qualadex.vkontakte.attachment;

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
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AudioPlayer {
    private static MediaPlayer player;
    private static WeakReference<View> viewRef;
    private static Handler handler;
    private static String currentUrl;
    private static boolean prepared;
    /**
     * Reposts itself after every tick; only removeCallbacks in stop ends the loop.
     */
    private static Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            onProgressTick();
            handler.postDelayed(progressUpdater, 100);
        }
    };

    static void onProgressTick() {
        refreshViews();
    }

    /**
     * Ignored unless this URL is the one loaded, so a recycled view for a different item keeps its
     * idle look.
     */
    public static void attachView(String url, View v)
    {
        if(player == null) return;
        if( !TextUtils.equals(currentUrl, url)) return;

        viewRef = new WeakReference<View>(v);
        updateIcon();
        updateProgress();
    }

    private static void refreshViews()
    {
        // The tick keeps running while the view is gone; it just does nothing until attachView
        // supplies another.
        if(player == null || viewRef == null) return;
        View v = viewRef.get();
        if(v == null) return;

        try
        {
            updateProgress();
            updateIcon();
            updateTimeLabel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void togglePlayback(String url, View v)
    {
        try
        {
            // Tapping the same url toggles pause and resume without reloading; while it is still
            // preparing, the tap is ignored and onPrepared starts it.
            if( TextUtils.equals(currentUrl, url) && player != null)
            {
                if(player.isPlaying())
                    player.pause();
                else if(prepared)
                    player.start();
                return;
            }
            // else
            stop();
            viewRef = new WeakReference<View>(v);
            currentUrl = url;
            prepared = false;

            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(1.0f, 1.0f);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // start() runs only here, after async preparation; the prepared flag lets a
                    // later tap resume but not start too early.
                    prepared = true;
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the track, stop resets the view to the play icon and zero
                    // progress.
                    stop();
                }
            });
            player.setDataSource(Program.getAppContext(), Uri.parse(url));
            player.prepareAsync();

            // stop just nulled the handler, so a new one is created each time and the tick loop
            // restarts.
            if(handler == null) {
                handler = new Handler();
                progressUpdater.run();
            }
        }catch (Exception e)
        {
            // If setting the source fails, the player is released and the URL cleared, so the next
            // tap on the same URL starts afresh.
            e.printStackTrace();
            if(player != null)
            {
                player.release();
                player = null;
            }
            currentUrl = null;
        }
    }

    private static void updateTimeLabel()
    {
        if( viewRef == null ) return;
        View v = viewRef.get();
        if( v == null ) return;

        try
        {
            TextView positionLabel = v.findViewById(R.id.position);
            if( positionLabel == null ) return;

            if(player == null)
            {
                positionLabel.setVisibility(View.INVISIBLE);
                return;
            }

            // For example, 125400 ms gives 125 s, then 2 minutes and 5 seconds, shown as "2:05".
            int sec = player.getCurrentPosition()/1000;
            int mins = sec/60;
            sec = sec%60;

            positionLabel.setVisibility(View.VISIBLE);
            positionLabel.setText(String.format(Locale.ENGLISH,"%d:%02d", mins, sec) );
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void updateIcon()
    {
        if(viewRef == null) return;
        View v = viewRef.get();
        if(v == null) return;

        try
        {
            ImageView icon = (ImageView)v.findViewById(R.id.icon);
            if( icon == null ) return;

            // Shows the pause icon only while actually playing; paused, preparing or stopped shows
            // play.
            icon.setImageDrawable(StatusIcons.getTintedIcon(player != null && player.isPlaying()? R.drawable.pause_circle : R.drawable.play_circle,
                    ThemeColors.getAccentColor()));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void updateProgress() {
        if (viewRef == null) return;
        View v = viewRef.get();
        if (v == null) return;

        try {
            WaveFormProgressView progress = v.findViewById(R.id.progress);
            if(progress == null) return;

            if(player != null && player.isPlaying()) {
                progress.setMax(player.getDuration());
                progress.setProgress(player.getCurrentPosition());
            }
            else {
                // While paused, the bar shows 0 on the next tick, not the paused position.
                progress.setProgress(0l);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop()
    {
        if(handler != null)
        {
            // Removed first, so no tick can touch the released player.
            handler.removeCallbacks(progressUpdater);
            handler = null;
        }
        if( player != null)
        {
            // A player in its error state throws here; it is released all the same.
            try
            {
                player.stop();
            }catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }

        // These run after player is null, so the old view shows the play icon, zero progress and a
        // hidden time label before it is let go.
        updateProgress();
        updateIcon();
        updateTimeLabel();
        viewRef = null;
        currentUrl = null;
    }
}
