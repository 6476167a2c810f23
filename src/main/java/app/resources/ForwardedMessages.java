/*
 * An attachment holding a comma-separated list of message ids, built either from those ids, which
 * are then written into its JSON, or read back from existing JSON.
 */
package app.resources;

import app.vk.model.Attachment;

import org.json.JSONObject;

/**
 * "type": "forwarded_message",
 "msgIds": "2,3,4",
 */

public class ForwardedMessages extends Attachment {

	public String messageIds;

	public ForwardedMessages(String messageIds) {
		super(new JSONObject());
		try {
			this.messageIds = messageIds;
			type = "forwarded_message";
			json.put("msgIds", messageIds);
			json.put("type", type);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ForwardedMessages(JSONObject json) {
		super(json);
		messageIds = json.optString("msgIds");
		type = json.optString("type");
	}

	@Override
	public String toAttachmentString() {
		return null;
	}

	public String getMessageCount() {
		// Counts the comma-separated pieces, so "2,3,4" gives "3"; an empty string still splits
		// into one piece and gives "1".
		return Integer.toString(messageIds.split(",").length);
	}
}
