/*
 * Callback for the step that obtains an upload address. On success it copies upload_url into the
 * original intent, sets phase to "upload" and starts the service again with that intent, so one
 * intent carries the task into its next phase. On failure it broadcasts "polyglot.vk.upload.error"
 * with the id and task taken from that intent.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.qualadex.vkontakte.BroadcastSender;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

class UploadErrorHandler extends ApiCallback {
	
	final UploadService uploadService;
	final Intent intent;
	
	UploadErrorHandler(UploadService uploadService, Intent intent) {
		this.uploadService = uploadService;
		this.intent = intent;
	}
	
	@Override
	public void onError(ApiError error) {
		super.onError(error);
		Intent broadcast = new Intent("polyglot.vk.upload.error");
		broadcast.putExtra("id", intent.getLongExtra("id", 0));
		broadcast.putExtra("task", intent.getStringExtra("task"));
		BroadcastSender.sendLocalBroadcast(broadcast);
	}
	
	@Override
	public void onResponse(ApiResponse resp)  throws JSONException {
	
		// A missing "response" throws a JSONException, which onResponse declares and leaves to the
		// caller.
		JSONObject response = resp.json.getJSONObject("response");
		
		intent.putExtra("upload_url", response.optString("upload_url"));
		intent.putExtra("phase", "upload");
		Program.getAppContext().startService(intent);
	}
	
}
