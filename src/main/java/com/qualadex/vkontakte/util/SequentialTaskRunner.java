package com.qualadex.vkontakte.util;

import android.os.Handler;
import android.os.Looper;

import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;

import java.util.List;

/**
 * Runs ApiRequests one at a time, removing each from the given list, which must be mutable.
 */
public class SequentialTaskRunner implements Runnable {

	private List<ApiRequest> tasks;
	private Runnable onFinished;

	public SequentialTaskRunner(List<ApiRequest> tasks, Runnable onFinished) {
		this.tasks = tasks;
		this.onFinished = onFinished;
	}

	private void runNext(){
		if (tasks.isEmpty()){
			if (onFinished != null)
				onFinished.run();
			return;
		}

		// The list is consumed, so the runner cannot be reused with the same list.
		ApiRequest task = tasks.remove(0);
		task.execute(new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				// Posts the next step 500 ms later on the main thread. On error nothing is posted,
				// so the chain stops and onFinished is not called.
				new Handler(Looper.getMainLooper()).postDelayed(SequentialTaskRunner.this, 500);
			}

			@Override
			public void onError(ApiError error) {
				super.onError(error);
			}
		}, false);
	}

	@Override
	public void run() {
		runNext();
	}
}
