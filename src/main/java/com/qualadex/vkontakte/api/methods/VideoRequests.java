/*
 * Builds the video.get request for one video, identified by owner and id plus its access key when
 * it has one, asking for width 320.
 */
package com.qualadex.vkontakte.api.methods;

import android.text.TextUtils;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.model.Video;

public class VideoRequests {

    public static ApiRequest getVideo(Video video) {
        ApiParams params = new ApiParams();
        // Example: ownerId 7, id 42 and access key "k" give "7_42_k"; with a null or empty key the
        // value is "7_42".
        String videos = video.ownerId + "_" + video.id;
        if (!TextUtils.isEmpty(video.accessKey)) {
            videos += "_" + video.accessKey;
        }
        params.put("videos", videos);
        params.put("width", 320);
        return new ApiRequest("video.get", params);
    }
}
