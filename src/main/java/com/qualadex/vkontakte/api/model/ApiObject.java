package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base model that keeps the raw json, which setters update, and reads id from it.
 */
public class ApiObject {
    public long id;
    public JSONObject json;
    /** the page view that a pager shows this object in (PhotoPagerAdapter) */
    public Object view;

    public ApiObject(JSONObject json) {
        this.json = json;
        parse(json);
    }

    /**
     * Returns null for a null or empty array, and on any failure the whole list is discarded. T
     * needs a public constructor taking a JSONObject.
     */
    public static <T extends ApiObject> List<T> parseList(JSONArray items, Class<T> type) {
        if (items == null || items.length() == 0) {
            return null;
        }
        try {
            List<T> list = new ArrayList<>(items.length());
            for (int i=0; i<items.length(); i++) {
                list.add(type.getConstructor(JSONObject.class).newInstance(items.optJSONObject(i)));
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Private, so the same-named parse methods in subclasses don't override it; every class's
     * parse runs in turn, and a null json leaves id at 0.
     */
    private void parse(JSONObject json) {
        if (json == null) {
            return;
        }

        this.id = json.optLong("id");
    }

    /**
     * json must be non-null. Returns null without an array, and skips non-object entries and
     * attachments parseAttachment rejects.
     */
    protected static ArrayList<Attachment> parseAttachments(JSONObject json) {
        JSONArray attachmetnsJson = json.optJSONArray("attachments");
        if (attachmetnsJson == null) {
            return null;
        }
        ArrayList<Attachment> attachments = new ArrayList<>(attachmetnsJson.length());
        for (int i=0; i<attachmetnsJson.length(); i++)
        {
            JSONObject attachmentJson = attachmetnsJson.optJSONObject(i);
            if (attachmentJson != null)
            {
                Attachment attachment = Attachment.parseAttachment(attachmentJson);
                if (attachment != null)
                {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    /**
     * True only for the integer 1; a null object or missing key gives false.
     */
    protected final boolean getFlag(JSONObject json, String name) {
        return json != null && json.optInt(name) == 1;
    }

    protected final int getInt(JSONObject json, String name) {
        return json == null ? 0 : json.optInt(name);
    }

    protected final long getLong(JSONObject json, String name) {
        return json == null ? 0 : json.optLong(name);
    }
}
