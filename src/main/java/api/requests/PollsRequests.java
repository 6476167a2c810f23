package api.requests;

import api.client.ApiParams;
import api.client.ApiRequest;

public class PollsRequests {
    public static ApiRequest addPollVote(long owner_id, long poll_id, long answer_id, boolean is_board) {
        ApiParams params = new ApiParams();
        params.put("owner_id", owner_id);
        params.put("poll_id", poll_id);
        params.put("answer_id", answer_id);
        params.put("is_board", is_board ? 1 : 0);
        return new ApiRequest("execute.polls_addVote", params);
    }
}
