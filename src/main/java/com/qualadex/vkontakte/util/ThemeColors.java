/*
 * Memoises theme colours by attribute id: resolveColor asks ThemeHelper only on a miss, and every
 * named accessor goes through it.
 */
package com.qualadex.vkontakte.util;

import com.qualadex.vkontakte.R;

import java.util.HashMap;

public class ThemeColors {
    private static HashMap<Integer, Integer> colorCache = new HashMap<>();

    public static int resolveColor(int key) {
        Integer color = colorCache.get(key);
        if (color != null) {
            return color;
        }
        color = ThemeHelper.getThemeAttrColor(key);
        colorCache.put(key, color);
        return color;
    }


    public static int getThemeColor100() {
        return resolveColor(R.attr.theme_color_100);
    }

    public static int getThemeColor200() {
        return resolveColor(R.attr.theme_color_200);
    }

    public static int getThemeColor300() {
        return resolveColor(R.attr.theme_color_300);
    }

    public static int getThemeColor400() {
        return resolveColor(R.attr.theme_color_400);
    }

    public static int getThemeColor50() {
        return resolveColor(R.attr.theme_color_50);
    }

    /**
     * Drops every entry, so each later call queries ThemeHelper again.
     */
    public static void clearCache() {
        colorCache.clear();
    }



    public static int getAccentColor() {
        return resolveColor(R.attr.colorAccent);
    }

    public static int getPrimaryColor() {
        return resolveColor(R.attr.colorPrimary);
    }
}
