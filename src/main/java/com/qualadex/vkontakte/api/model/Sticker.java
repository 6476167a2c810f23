/*
 * Sticker attachment read from JSON: image variants sorted by size, plus the "photo_512" URL used
 * when there are no variants. getLargestUrl and getAspectRatio take the last entry as the largest,
 * and getSizeUrl steps upward from the first, so all three rely on that ascending order.
 */
package com.qualadex.vkontakte.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sticker extends Attachment {

    /**
     * Sorted ascending by width, then by height, once in load; the size lookups depend on that
     * order.
     */
    private List<StickerImage> images;
    public long stickerId;
    public String photo;

    public Sticker(JSONObject jsonObject){
        super(jsonObject);
        images = new ArrayList<>();
        type = "sticker";
        load(jsonObject);
    }

    private void load(JSONObject jsonObject){
        long stickerProductId = jsonObject.optLong("product_id");
        stickerId = jsonObject.optLong("sticker_id");
        JSONArray jsonImages = jsonObject.optJSONArray("images");
        if(jsonImages != null){
            for(int i=0;i<jsonImages.length();i++){
                JSONObject jo = jsonImages.optJSONObject(i);
                // Entries that are not objects are skipped.
                if(jo != null){
                    StickerImage si = new StickerImage();
                    si.url = jo.optString("url");
                    si.width = jo.optInt("width");
                    si.height = jo.optInt("height");
                    images.add(si);
                }
            }
            Collections.sort(images, new Comparator<StickerImage>() {
                @Override
                public int compare(StickerImage a, StickerImage b) {
                    if(a.width<b.width) return -1;
                    if(a.width>b.width) return 1;
                    if(a.height<b.height) return -1;
                    if(a.height>b.height) return 1;
                    return 0;
                }
            });
        }
        photo = jsonObject.optString("photo_512");
    }


    public String getLargestUrl(){
        // Falls back to photo_512, which is "" when that key is absent.
        if(images == null || images.isEmpty()) return photo;
        return images.get(images.size()-1).url;
    }

    public String getSizeUrl(int size){
        if(images == null || images.isEmpty()) return photo;
        // Starts at the smallest image and steps up while both sides stay within size, so it
        // returns the largest image that fits, or the smallest when none fit. Example: widths 64,
        // 128 and 256 give the 128 URL for size 200 and the 64 URL for size 32.
        StickerImage best = images.get(0);
        for(int i=1;i<images.size();i++){
            StickerImage var = images.get(i);
            if(var.width>size || var.height>size) break;
            best = var;
        }
        return best.url;
    }

    public float getAspectRatio(){
        // With no images the ratio is 1; otherwise it is width over height of the largest image,
        // so 512x256 gives 2.0.
        if(images.isEmpty()) return 1;
        StickerImage im = images.get(images.size()-1);
        return (float)im.width/im.height;
    }


    private static class StickerImage{
        String url;
        int width;
        int height;
    }
}
