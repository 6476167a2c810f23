/*
 * Hands out tinted drawables from an LruCache of up to 256 entries keyed by drawable id and
 * colour. getStatusIcon maps an online-status type to a drawable id, and getUserStatusIcon passes
 * it a user's status.
 */
package com.qualadex.vkontakte.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import com.qualadex.vkontakte.api.model.User;

public class StatusIcons {

    private static LruCache<Long, Drawable> drawableCache = new LruCache<>(256);


    /**
     * get the tinted drawable with specified color
     */
    public static Drawable getTintedIcon(int drawableId, int color) {
        long key = cacheKey(drawableId, color);
        Drawable dr = drawableCache.get(key);
        if (dr != null) {
            return dr;
        }
        dr = ContextCompat.getDrawable(Program.getAppContext(), drawableId);
        // mutate() gives this drawable its own state, so the colour filter does not reach other
        // drawables loaded from the same resource. The tinted object is then shared by every
        // caller asking with the same key.
        dr = dr.mutate();
        dr.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        drawableCache.put(key, dr);
        // Bounds are set on the object just cached, so later cache hits return it with bounds
        // already set.
        dr.setBounds(0,0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        return dr;
    }


    /**
     * get the tinted drawable for an online type, null for type 0
     */
    public static Drawable getStatusIcon(int type, int color)
    {
        Drawable dr;
        switch (type) {
            case 0:
                return null;
            case 1:
                dr = getTintedIcon(R.drawable.online_android, color);
                break;
            case 2:
                dr = getTintedIcon(R.drawable.online_apple, color);
                break;
            case 3:
                dr = getTintedIcon(R.drawable.online_mobile, color);
                break;
            case 5:
                dr = getTintedIcon(R.drawable.online_app, color);
                break;
            default:
                // Type 4 and any other unlisted value end up here.
                dr = getTintedIcon(R.drawable.circle_green, color);
        }
        return dr;
    }


    public static Drawable getUserStatusIcon(User user, int color) {
        return getStatusIcon(user.getOnlinePlatform(), color);
    }

    public static void clearCache() {
        drawableCache.evictAll();
    }


    private static long cacheKey(int id, int color) {
        // The id in the high half and the colour in the low half, so no two pairs share a key.
        return ((long) id << 32) | (color & 0xffffffffL);
    }

}
