/*
 * Builds a request for one video, taking its ids and access key from an attachment.
 */
package api.requests;

import android.text.TextUtils;

import app.vk.model.VideoAttachment;
import api.ApiParams;
import api.ApiRequest;

public class VideoRequests {

	public static ApiRequest getVideos(VideoAttachment attach){
		ApiParams params = new ApiParams();
		StringBuilder sb = new StringBuilder();
		// Builds "owner_id" or "owner_id_key", so owner 5, id 7 and key "k" give "5_7_k".
		sb.append(attach.ownerId).append('_').append(attach.id);
		if(!TextUtils.isEmpty(attach.accessKey)){
			sb.append('_').append(attach.accessKey);
		}
		params.put("videos", sb.toString());
		// Always asks for the 320-wide rendering.
		params.put("width", 320);
		return new ApiRequest("video.get", params);
	}

}
