/*
 * Parses a poll attachment from JSON: its question, total votes, the answer_ids list, and each
 * answer's id, text, votes and rate.
 */
package app.vk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Poll extends Attachment {
    public long ownerId;
    public long created;
    public String question;
    public int votes;
    public List<Integer> answerIds;
    public List<Answer> answers;

    public Poll(JSONObject json) {
        super(json);
        type = "poll";
        readId(json);
    }

    private void readId(JSONObject json) {
        ownerId = json.optLong("owner_id");
        created = json.optLong("created");
        question = json.optString("question");
        votes = json.optInt("votes");
        JSONArray answerIds = json.optJSONArray("answer_ids");
        if (answerIds != null) {
            // answerIds stays null when the key is absent; optInt stores 0 for any entry that is
            // not a number.
            this.answerIds = new ArrayList<Integer>();
            for (int i = 0; i < answerIds.length(); i++) {
                this.answerIds.add(answerIds.optInt(i));
            }
        }
        JSONArray answers = json.optJSONArray("answers");
        if (answers != null) {
            // Non-object entries are skipped, and a missing rate becomes NaN through optDouble.
            this.answers = new ArrayList<Answer>(answers.length());
            for (int i = 0; i < answers.length(); i++) {
                JSONObject json1 = answers.optJSONObject(i);
                if (json1 != null) {
                    Answer answer = new Answer();
                    answer.id = json1.optLong("id");
                    answer.text = json1.optString("text");
                    answer.votes = json1.optInt("votes");
                    answer.rate = json1.optDouble("rate");
                    this.answers.add(answer);
                }
            }
        }
    }

    @Override
    public String toAttachmentString() {
        // Uses the same type-owner-id shape as a photo reference but never adds an access key;
        // owner 10 and id 3 give "poll10_3".
        return type + ownerId + "_" + id;
    }

    public static class Answer {
        public long id;
        public String text;
        public int votes;
        public double rate;
    }
}
