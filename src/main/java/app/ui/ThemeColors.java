/*
 * Memoises theme colours by attribute id: resolveColor asks ThemeUtils only on a miss, and every
 * named accessor goes through it.
 */
package app.ui;

import com.qualadex.vkontakte.R;

import java.util.HashMap;

public class ThemeColors {
    private static HashMap<Integer, Integer> colorCache = new HashMap<>();

    public static int resolveColor(int key) {
        Integer color = colorCache.get(key);
        if (color != null) {
            return color;
        }
        color = ThemeUtils.getThemeColor(key);
        colorCache.put(key, color);
        return color;
    }


    public static int themeColor100() {
        return resolveColor(R.attr.theme_color_100);
    }

    public static int themeColor200() {
        return resolveColor(R.attr.theme_color_200);
    }

    public static int themeColor300() {
        return resolveColor(R.attr.theme_color_300);
    }

    public static int themeColor400() {
        return resolveColor(R.attr.theme_color_400);
    }

    public static int themeColor50() {
        return resolveColor(R.attr.theme_color_50);
    }

    /**
     * Drops every entry, so each later call queries ThemeUtils again.
     */
    public static void clearCache() {
        colorCache.clear();
    }



    public static int accentColor() {
        return resolveColor(R.attr.colorAccent);
    }

    public static int primaryColor() {
        return resolveColor(R.attr.colorPrimary);
    }
}
