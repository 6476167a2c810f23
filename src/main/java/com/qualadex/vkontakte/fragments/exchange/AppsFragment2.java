package com.qualadex.vkontakte.fragments.exchange;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.ExchangeAdapter;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Community;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.PackageUtils;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.HashSet;
import java.util.Set;

import bolts.Task;
import bolts.Continuation;

/**
 * Lists partner apps; installing one can credit the balance, tracked through a per-user waiting
 * set polled while resumed.
 */
public class AppsFragment2 extends BaseExchangeFragment implements RecyclerScrollController.ItemClickListener {

    private ExchangeAdapter adapter;

    private final Set<String> pendingClaims = new HashSet<String>();

    private Handler handler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Every 5 s it checks whether an app the user went to install is now present, and
            // claims the reward once it is.
            for (String platformId : getWaitingApps()) {
                if (PackageUtils.isInstalled(getActivity(), platformId)) {
                    installApp(platformId);
                }
            }
            // Reschedules itself; onPause removes the callback, so polling runs only while
            // visible.
            handler.postDelayed(this, 5000);
        }
    };

    private void addWaitingApp(String platformId) {
        Set<String> apps = getWaitingApps();
        apps.add(platformId);
        saveWaitingApps(apps);
    }

    private void buildAppList() {
        adapter.clearSections();
        Community community;
        int section;

        // apps for schoolars
        section = adapter.addSection(getString(R.string.section_school), null);
        community = new Community();
        community.title = getString(R.string.app_name_mult_table);
        // The description is loaded but not stored on the item.
        getString(R.string.app_desc_mult_table);
        community.icon = getString(R.string.app_img_mult_table);
        community.platformId = "com.axiommobile.multtable";
        adapter.addItem(section, community);

        // apps for sport
        section = adapter.addSection(getString(R.string.section_sports), null);

        community = new Community();
        community.title = getString(R.string.app_name_sportsman_pro);
        getString(R.string.app_desc_sportsman_pro);
        community.icon = getString(R.string.app_img_sportsman_pro);
        community.platformId = "com.axiommobile.sportsman";
        adapter.addItem(section, community);

        community = new Community();
        community.title = getString(R.string.app_name_running);
        getString(R.string.app_desc_running);
        community.icon = getString(R.string.app_img_running);
        community.platformId = "com.axiommobile.running";
        adapter.addItem(section, community);

        community = new Community();
        community.title = getString(R.string.app_name_tabata);
        getString(R.string.app_desc_tabata);
        community.icon = getString(R.string.app_img_tabata);
        community.platformId = "com.axiommobile.tabatatraining";
        adapter.addItem(section, community);

        // apps for english
        section = adapter.addSection(getString(R.string.section_english), null);

        community = new Community();
        community.title = getString(R.string.app_name_english_grammar);
        getString(R.string.app_desc_english_grammar);
        community.icon = getString(R.string.app_img_english_grammar);
        community.platformId = "com.axidep.poliglot";
        adapter.addItem(section, community);

        community = new Community();
        community.title = getString(R.string.app_name_english_words);
        getString(R.string.app_desc_english_words);
        community.icon = getString(R.string.app_img_english_words);
        community.platformId = "com.axidep.wordbook";
        adapter.addItem(section, community);

        // apps for spanish
        section = adapter.addSection(getString(R.string.section_spanish), null);

        community = new Community();
        community.title = getString(R.string.app_name_spanish_grammar);
        getString(R.string.app_desc_spanish_grammar);
        community.icon = getString(R.string.app_img_spanish_grammar);
        community.platformId = "com.axidep.polyglot1rusp";
        adapter.addItem(section, community);

        // apps for german
        section = adapter.addSection(getString(R.string.section_german), null);

        community = new Community();
        community.title = getString(R.string.app_name_german_grammar);
        getString(R.string.app_desc_german_grammar);
        community.icon = getString(R.string.app_img_german_grammar);
        community.platformId = "com.axidep.polyglotgerman.lite";
        adapter.addItem(section, community);
    }

    private Set<String> getWaitingApps() {
        // The waiting set is stored per account, so a pending install isn't credited to another
        // user.
        SharedPreferences preferences = Program.getAppContext().getSharedPreferences("WAITING_" + Session.getUserId(), 0);
        // copy, the set returned by the preferences must not be modified
        return new HashSet<String>(preferences.getStringSet("apps", new HashSet<String>()));
    }

    private void installApp(final String platformId) {
        // An app already credited is never claimed again.
        if (OrderHistory.containsOrder("apps", platformId)) return;
        if (!pendingClaims.add(platformId)) return;
        showProgress();
        ParseBackend.completeApp(platformId).onSuccess(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) {
                int amount = task.getResult();
                // The first continuation runs on Task.UI_THREAD_EXECUTOR and only on success; the second always runs
                // and handles errors.
                updateBalance(getBalance() + amount, true);
                Program.showToast(buildAmountText(amount));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                hideProgress();

                if (task.isFaulted()) {
                    String message = task.getError().getMessage();
                    // A server error saying the app is already installed is still recorded as
                    // done, so it isn't retried.
                    if (message.contains("installed the app")) {
                        OrderHistory.addOrder("apps", platformId);
                        adapter.notifyDataSetChanged();
                    }
                    Program.showToast(message);
                } else {
                    OrderHistory.addOrder("apps", platformId);
                    adapter.notifyDataSetChanged();
                }

                // Removed whether the claim succeeded or failed, so a failed claim is not
                // re-polled.
                removeWaitingApp(platformId);
                pendingClaims.remove(platformId);

                return null;
            }
        });
    }

    private void removeWaitingApp(String platformId) {
        Set<String> apps = getWaitingApps();
        apps.remove(platformId);
        saveWaitingApps(apps);
    }

    private void saveWaitingApps(Set<String> apps) {
        SharedPreferences preferences = Program.getAppContext().getSharedPreferences("WAITING_" + Session.getUserId(), 0);
        SharedPreferences.Editor editor = preferences.edit();
        // An empty set removes the key instead of storing an empty set.
        if (apps == null || apps.isEmpty())
            editor.remove("apps");
        else
            editor.putStringSet("apps", apps);
        editor.apply();
    }

    // Main Content

    @Override
    protected void refreshContent() {
    }

    // Lifecycle

    @Override
    public void onPause() {
        handler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the first check at once on resume, which also starts the 5 s loop.
        pollRunnable.run();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        adapter = new ExchangeAdapter();
        buildAppList();

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_apps);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }

        DividerItemDecoration decor = new DividerItemDecoration(getActivity(), 1);
        decor.setContentLeftMargin(R.dimen.m_size_96);
        recyclerView.addItemDecoration(decor);
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);

        new RecyclerScrollController(recyclerView, this);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        Community app = (Community) adapter.getItem(position);
        String platformId = app.platformId;
        if (!PackageUtils.isInstalled(getActivity(), platformId)) {
            // The app is remembered before leaving for the store so polling can credit it on
            // return.
            addWaitingApp(platformId);
            PackageUtils.openInstallPage(getActivity(), platformId);
        } else {
            installApp(platformId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
        return v;
    }
}
