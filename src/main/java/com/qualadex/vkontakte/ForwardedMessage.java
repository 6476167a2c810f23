/*
 * Represents a set of forwarded messages as an attachment. Their ids are kept as one
 * comma-separated string, both in the field and in the JSON under msgIds, so the JSON constructor
 * can rebuild the object from the same data.
 */
package com.qualadex.vkontakte;

import org.json.JSONObject;

import com.qualadex.vkontakte.api.model.Attachment;

public class ForwardedMessage extends Attachment {

    public ForwardedMessage(String ids){
        super(new JSONObject());
        try {
            messageIds = ids;
            type = "forwarded_message";
            json.put("msgIds", ids);
            json.put("type", type);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public String getMessageCount() {
        // Counts the comma-separated ids, so "5,8,13" gives "3".
        return Integer.toString(messageIds.split(",").length);
    }

    public String messageIds;

    @Override
    public String getAttachmentString() {
        return null;
    }

    public ForwardedMessage(JSONObject data) {
        super(data);
        messageIds = data.optString("msgIds");
        type = data.optString("type");
    }
}
