package com.qualadex.vkontakte.api.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.qualadex.vkontakte.api.ApiError;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one image by URL and scales it by scale. load sets the callback, ImageExecutor runs the
 * fetch, and the callback hears of the result on the main thread.
 */
public class ImageLoader {
    public final String url;
    public float scale = 1;
    private Callback callback;

    public interface Callback {
        void onLoaded(ImageLoader request, Bitmap bitmap);

        void onError(ImageLoader request, ApiError error);
    }

    public ImageLoader(String url) {
        this.url = url;
    }

    public void load(Callback callback) {
        this.callback = callback;
    }

    void run() {
        Bitmap bitmap = null;
        String message = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } finally {
                connection.disconnect();
            }
            if (bitmap != null && scale != 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
        } catch (Exception e) {
            message = e.toString();
        }
        final Bitmap result = bitmap;
        final ApiError error = bitmap == null ? new ApiError(ApiError.REQUEST_FAILED, message != null ? message : "not an image") : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (result != null) callback.onLoaded(ImageLoader.this, result);
                else callback.onError(ImageLoader.this, error);
            }
        });
    }
}
