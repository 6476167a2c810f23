/*
 * Base type for items attached to posts and messages, plus two helpers that convert between typed
 * API JSON and Attachment objects. parseAttachment reads the "type" field and builds the matching
 * subclass from the nested object under that key. joinAttachments goes the other way, turning a
 * list into one comma-separated string built from each item's getAttachmentString.
 */
package com.qualadex.vkontakte.api.model;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends ApiObject {
    public String type;

    public Attachment(JSONObject jsonObject) {
        super(jsonObject);
        load(jsonObject);
    }

    private void load(JSONObject jsonObject){

    }

    public String getAttachmentString(){
        // Subclasses that can be sent back override this; on the base class it always throws,
        // naming the type in the message.
        throw  new UnsupportedOperationException("getAttachmentString not supported in "+type);
    }

    /**
     * json must not be null. Unknown types give null, and so does a known type whose nested object
     * is missing or not an object, because that JSONException is caught and printed.
     */
    public static Attachment parseAttachment(JSONObject json){
        String type = json.optString("type");
        try {
            // "posted_photo" entries are read from their own key, or from the "photo" key when that is absent.
            if ("photo".equals(type) || "posted_photo".equals(type)) {
                return new Photo(json.has(type) ? json.getJSONObject(type) : json.getJSONObject("photo"));
            } else if ("video".equals(type)) {
                return new Video(json.getJSONObject("video"));
            } else if ("album".equals(type)) {
                return new Album(json.getJSONObject("album"));
            } else if ("link".equals(type)) {
                return new LinkAttachment(json.getJSONObject("link"));
            } else if("wall".equals(type)){
                return new Post(json.getJSONObject("wall"));
            } else if("wall_ads".equals(type)){
                // Parsed as the same Post class as "wall", with the "wall_ads" string passed as
                // the extra constructor argument.
                return new Post(json.getJSONObject("wall_ads"), "wall_ads");
            } else if("gift".equals(type)){
                return new Gift(json.getJSONObject("gift"));
            } else if("doc".equals(type)){
                return new DocItem(json.getJSONObject("doc"));
            } else if("sticker".equals(type)){
                return new Sticker(json.getJSONObject("sticker"));
            } else if("audio".equals(type)){
                return new Audio(json.getJSONObject("audio"));
            } else if("audio_message".equals(type)){
                return new AudioMessage(json.getJSONObject("audio_message"));
            } else if("page".equals(type)){
                return new Page(json.getJSONObject("page"));
            } else if("poll".equals(type)){
                return new Poll(json.getJSONObject("poll"));
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public static String joinAttachments(List<Attachment> attachments){
        if(attachments == null || attachments.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for(Attachment a : attachments){
            // An element whose class does not override getAttachmentString throws
            // UnsupportedOperationException out of this loop, and a null element throws
            // NullPointerException.
            String b = a.getAttachmentString();
            // Empty strings are skipped without adding a comma, so a, empty, b joins to "a,b"; a
            // non-empty list in which every string is empty returns "" rather than null.
            if(TextUtils.isEmpty(b)) continue;
            if(sb.length() > 0)
                sb.append(',');
            sb.append(b);
        }
        return sb.toString();
    }
}
