/*
 * Callback for the last upload step. It copies every extra of the original intent into a local
 * broadcast, "polyglot.vk.upload.complete" on success or "polyglot.vk.upload.error" on failure, so
 * receivers can match the result to their task.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.qualadex.vkontakte.BroadcastSender;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;

import org.json.JSONException;

class UploadCompleteHandler extends ApiCallback {
	
	final UploadService uploadService;
	final Intent intent;
	
	UploadCompleteHandler(UploadService uploadService, Intent intent) {
		this.uploadService = uploadService;
		this.intent = intent;
	}
	
	@Override
	public void onError(ApiError error) {
		super.onError(error);
		Intent broadcast = new Intent("polyglot.vk.upload.error");
		broadcast.putExtras(intent.getExtras());
		BroadcastSender.sendLocalBroadcast(broadcast);
	}
	
	@Override
	public void onResponse(ApiResponse resp) throws JSONException { 
	
		Intent broadcast = new Intent("polyglot.vk.upload.complete");
		broadcast.putExtras(intent.getExtras());
		
		// owner_photo and chat_photo tasks get no json extra. Every other task gets the first
		// object of the response array as a string, and this line fails if that array is absent.
		if (!"owner_photo".equals(intent.getStringExtra("task")) && !"chat_photo".equals(intent.getStringExtra("task")))
			broadcast.putExtra("json", resp.json.optJSONArray("response").getJSONObject(0).toString());
		
		BroadcastSender.sendLocalBroadcast(broadcast);
	}
	
}
