/*
 * Builds a poll attachment from an API JSON object by reading owner, question, vote total and
 * anonymity, then copying the optional answer_ids and answers arrays into lists;
 * getAttachmentString joins type, owner and id.
 */
package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Poll extends Attachment {
    public long ownerId;
    public int votes;
    public List<PollAnswer> answers;
    public List<Integer> answerIds;
    public String question;
    public boolean anonymous;

    public Poll(JSONObject o) {
        super(o);
        this.type = "poll";
        load(o);
    }


    private void load(JSONObject o) {
        this.ownerId = o.optLong("owner_id");
        long created = o.optLong("created");
        this.question = o.optString("question");
        this.votes = o.optInt("votes");
        this.anonymous = o.optBoolean("anonymous");

        JSONArray statAnswerIds = o.optJSONArray("answer_ids");
        // answerIds stays null unless the object has an answer_ids array; an empty array gives an
        // empty list.
        if (statAnswerIds != null) {
            this.answerIds = new ArrayList<>();
            for (int i = 0; i < statAnswerIds.length(); i++) {
                this.answerIds.add(statAnswerIds.optInt(i));
            }
        }

        JSONArray stAnswers = o.optJSONArray("answers");
        // answers also stays null when the key is missing, and entries that are not objects are
        // skipped, so the list can be shorter than the JSON array.
        if (stAnswers != null) {
            this.answers = new ArrayList<>(stAnswers.length());
            for (int i = 0; i < stAnswers.length(); i++) {
                JSONObject jsAnswer = stAnswers.optJSONObject(i);
                if (jsAnswer == null) {
                    continue;
                }
                PollAnswer answer = new PollAnswer();
                answer.id = jsAnswer.optLong("id");
                answer.text = jsAnswer.optString("text");
                int aVotes = jsAnswer.optInt("votes");
                answer.rate = jsAnswer.optDouble("rate");
                this.answers.add(answer);
            }
        }

    }


    @Override
    public String getAttachmentString() {
        // For example, owner -10 and id 3 give poll-10_3.
        return type + ownerId + "_" + id;
    }


    //region Hlpers
    public static class PollAnswer {
        public long id;
        public String text;
        public double rate;
    }
    //endregion
}
