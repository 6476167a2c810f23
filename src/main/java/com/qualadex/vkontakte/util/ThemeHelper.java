/*
 * Resolves the current theme from default shared preferences and applies it. The name stored under
 * pref_key_theme (default "Indigo") is turned into a style id, which the other methods use to set
 * the theme on the application context or an activity, color the system bars and choose plain
 * colors. A resolved id of 0 means there is no matching style, and callers handle it differently:
 * activities and the app keep their current theme, while getThemeAttrColor falls back to the
 * manifest theme.
 */
package com.qualadex.vkontakte.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;

import java.lang.reflect.Field;
import androidx.appcompat.app.AppCompatActivity;

public class ThemeHelper {

    /**
     * Both this and getThemeBarColor return black only for AppTheme_Black, and white for every
     * other theme, including an unresolved id of 0.
     */
    public static int getThemeBackgroundColor() {
        if (getCurrentThemeId() == R.style.AppTheme_Black) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    public static int getThemeBarColor() {
        if (getCurrentThemeId() == R.style.AppTheme_Black) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    public static int getActionBarHeight() {
        return Program.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
    }

    /**
     * Reads one color attribute from the current style. Any exception, such as the package lookup
     * failing, is printed and 0 is returned; an attribute missing from the style also yields 0
     * through getColor's default.
     */
    public static int getThemeAttrColor(int attr) {
        Context c = Program.getAppContext();
        try {
            int theme = getCurrentThemeId();
            if (theme == 0) {
                // используем манифест
                PackageManager pm = c.getPackageManager();
                ApplicationInfo ap = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
                theme = ap.theme;
            }
            // With an explicit style id, obtainStyledAttributes reads that style rather than the
            // context's applied theme; the array is recycled once the color has been read.
            TypedArray arr = c.getTheme().obtainStyledAttributes(theme, new int[]{attr});
            int color = arr.getColor(0, 0);
            arr.recycle();
            return color;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Example: a stored "Indigo" looks up a style named AppTheme.Indigo in this package, and
     * getIdentifier returns 0 when no such style exists.
     */
    public static int getCurrentThemeId() {
        String themeName = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getString("pref_key_theme", "Indigo");
        return Program.getAppContext().getResources().getIdentifier("AppTheme." + themeName, "style", Program.getAppContext().getPackageName());
    }

    public static Drawable applyActionBarBackground(AppCompatActivity activity) {
        Drawable drawable = StatusIcons.getTintedIcon(R.drawable.actionbar_background, ThemeColors.getPrimaryColor());
        drawable.setAlpha(255);
        activity.getSupportActionBar().setBackgroundDrawable(drawable);
        return drawable;
    }

    public static void applyThemeToActivity(Activity activity) {
        if (activity == null)
            return;
        int theme = getCurrentThemeId();
        // An id of 0 leaves the activity's existing theme in place; setTheme affects views
        // inflated after this call.
        if (theme != 0)
            activity.setTheme(theme);
        // setStatusBarColor and setNavigationBarColor exist only from Lollipop on, so older
        // devices get the theme but keep their default bar colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int barColor;
            if (theme == R.style.AppTheme_Black)
                barColor = Color.BLACK;
            else
                barColor = ThemeColors.resolveColor(R.attr.theme_color_900);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(barColor);
            // The navigation bar takes the status bar color only when this setting is on;
            // otherwise it is set to black.
            if (Settings2.isChangeNavBarColor()) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setNavigationBarColor(barColor);
            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setNavigationBarColor(Color.BLACK);
            }
        }
    }

    public static void applyThemeToApp() {
        // Both caches are cleared before the id check, so they are reset even when the theme name
        // does not resolve.
        ThemeColors.clearCache();
        StatusIcons.clearCache();
        int theme = getCurrentThemeId();
        if (theme == 0)
            return;
        Program.getAppContext().setTheme(theme);
    }

    /**
     * Hides the search field's text cursor by setting TextView's private mCursorDrawableRes to 0
     * through reflection. If the field cannot be found or set, the exception is printed and the
     * cursor stays as it was.
     */
    public static void removeSearchCursor(SearchView searchView) {
        // SearchView.SearchAutoComplete - hidden class
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); // cursor resource id 0 means @null
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
