/*
 * Gives a framework PreferenceActivity the app-compat toolbar and action bar by routing content,
 * menu and lifecycle calls to an AppCompatDelegate created on first use. onCreate moves the list
 * built by the superclass under an inflated toolbar and makes that toolbar the action bar, whose
 * home button leads back. The header list and the set of allowed fragments both come from
 * pref_headers.
 */
package com.qualadex.vkontakte.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.StatusIcons;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    private Toolbar toolbar;
    private AppCompatDelegate delegate;

    /**
     * Created lazily, so whichever forwarded call comes first creates it; no callback is passed.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only fragment names listed in pref_headers are accepted; headers without a fragment
        // never match. The headers are reloaded on every call.
        List<Header> headers = new ArrayList<Header>();
        loadHeadersFromResource(R.xml.pref_headers, headers);

        for (Header header : headers) {
            if (header.fragment != null && header.fragment.equals(fragmentName))
                return true;
        }

        return false;
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Applies the style with force set to true, so it overrides attributes already set, and
        // skips the superclass handling.
        theme.applyStyle(resid, true);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyThemeToActivity(this);
        Program.applyLocale(this);

        // installViewFactory has to run before super.onCreate so the delegate can supply compat
        // views during inflation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // The first child of the content root is the list container the superclass built; it is
        // moved under the toolbar layout.
        View listContainer = contentView.getChildAt(0);

        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.settings_title, null);
        // The root is cleared before the list is re-added, because a view that still has a parent
        // cannot be added elsewhere.
        contentView.removeAllViews();

        toolbarContainer.addView(listContainer);
        contentView.addView(toolbarContainer);

        toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        // The back arrow and title are white regardless of the theme.
        toolbar.setNavigationIcon(StatusIcons.getTintedIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha, Color.WHITE));
        toolbar.setTitleTextColor(Color.WHITE);

        // With the toolbar as the action bar, tapping its home button arrives as android.R.id.home
        // in onOptionsItemSelected and goes back.
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These lifecycle overrides forward to the delegate after the superclass call, so the
        // delegate follows the activity's state.
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the toolbar title in step with later title changes.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
