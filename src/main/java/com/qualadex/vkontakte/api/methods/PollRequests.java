/*
 * Builds one request that records a vote for a poll answer through the execute.polls_addVote
 * script, sending isBoard as the integer 1 or 0.
 */
package com.qualadex.vkontakte.api.methods;

import com.qualadex.vkontakte.api.ApiParams;
import com.qualadex.vkontakte.api.ApiRequest;

public class PollRequests {
	
	public static ApiRequest addPollVote(long ownerId, long pollId, long answerId, boolean isBoard) {
		ApiParams params = new ApiParams();
		params.put("owner_id", ownerId);
		params.put("poll_id", pollId);
		params.put("answer_id", answerId);
		params.put("is_board", isBoard ? 1 : 0);
		return new ApiRequest("execute.polls_addVote", params);
	}
	
}
