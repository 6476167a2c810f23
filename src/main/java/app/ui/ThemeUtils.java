/*
 * Resolves and applies the theme chosen in shared preferences. getThemeResId maps the
 * "pref_key_theme" value to a style resource. The other methods use that id to read theme colors,
 * to set an activity's theme and system bar colors, or to clear cached colors and drawables after
 * a change. An id of 0 means no matching style, and callers then fall back or skip.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.resources.Settings2;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.lang.reflect.Field;

public class ThemeUtils {

    /**
     * If the preference names no existing style, the application theme from the manifest is used.
     * Any failure is printed and returns 0, which is also what getColor returns when the attribute
     * holds no color.
     */
    public static int getThemeColor(int attrRes) {
        Context context = Program.getAppContext();
        try {
            int themeResId = getThemeResId();
            if (themeResId == 0) {
                themeResId = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .applicationInfo.theme;
            }

            TypedArray ta = context.getTheme().obtainStyledAttributes(themeResId, new int[]{attrRes});
            int color = ta.getColor(0, 0);
            ta.recycle();
            return color;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The default "Indigo" gives the style name "AppTheme.Indigo". getIdentifier returns 0 when no
     * such style exists.
     */
    public static int getThemeResId() {
        String name = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
                .getString("pref_key_theme", "Indigo");
        return Program.getAppContext().getResources()
                .getIdentifier("AppTheme." + name, "style", Program.getAppContext().getPackageName());
    }

    public static Drawable getActionBarDrawable(androidx.appcompat.app.d_2 activity) {
        if (activity == null) {
            return null;
        }

        Drawable drawable = DrawableCache.getTintedDrawable(R.drawable.actionbar_background,
                ThemeColors.primaryColor());
        drawable.setAlpha(255);
        activity.I().r(drawable);
        return drawable;
    }

    public static void applyTheme(Activity activity) {
        if (activity == null) {
            return;
        }

        int themeResId = getThemeResId();
        if (themeResId != 0) {
            activity.setTheme(themeResId);
        }

        // Only the Black theme forces an opaque black status bar; every other theme uses its
        // theme_color_900 attribute.
        int color = themeResId == R.style.AppTheme_Black
                ? 0xFF000000
                : ThemeColors.resolveColor(R.attr.theme_color_900);

        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);

        // The navigation bar either matches the status bar color or stays opaque black, depending
        // on this setting.
        if (Settings2.isNavBarColorChangeEnabled()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(color);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(0xFF000000);
        }
    }

    /**
     * The caches are cleared first so that colors and drawables are computed again for the new
     * theme. With no matching style, the app context keeps its current theme.
     */
    public static void refreshTheme() {
        ThemeColors.clearCache();
        DrawableCache.clearCache();

        int themeResId = getThemeResId();
        if (themeResId == 0) {
            return;
        }
        Program.getAppContext().setTheme(themeResId);
    }

    public static void hideSearchCursor(SearchView searchView) {
        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(
                R.id.search_src_text);
        try {
            // Sets TextView's private cursor drawable field to 0 by reflection. If that fails, the
            // exception is only printed and the cursor stays as it was.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchText, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both text color getters return black for the Black theme and white for every other theme.
     */
    public static int getPrimaryTextColor() {
        return getThemeResId() == R.style.AppTheme_Black ? 0xFF000000 : 0xFFFFFFFF;
    }

    public static int getAccentTextColor() {
        return getThemeResId() == R.style.AppTheme_Black ? 0xFF000000 : 0xFFFFFFFF;
    }

    public static int getActionBarHeight() {
        return Program.getPixelDimen(R.dimen.abc_action_bar_default_height_material);
    }
}
