package com.qualadex.vkontakte.api.request;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs image loads on a background thread.
 */
public class ImageExecutor {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public static void execute(final ImageLoader loader) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loader.run();
            }
        });
    }
}
