/*
 * Sends a list of API requests one at a time. run() takes the first request off the list and sends
 * it, and on success posts itself to the main thread 500 ms later to send the next one. onFinished
 * runs once the list is empty.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import app.api.ApiError;
import app.api.ApiRequest;
import app.api.ApiResponse;

public class SequentialLoader implements Runnable {

    private List<ApiRequest> pending;
    private Runnable onFinished;

    public SequentialLoader(List<ApiRequest> pending, Runnable onFinished) {
        this.pending = pending;
        this.onFinished = onFinished;
    }

    private void loadNext() {
        if (pending.isEmpty()) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        // Removes the request from the caller's own list, so that list shrinks as requests are
        // sent.
        ApiRequest request = pending.remove(0);
        request.send(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                new Handler(Looper.getMainLooper()).postDelayed(SequentialLoader.this, 500);
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
            }
        }, false);
    }

    @Override
    public void run() {
        loadNext();
    }
}
