/*
 * Shows a user's cached full profile as a sectioned list: main facts, relatives, contacts,
 * education, life position and personal interests. onCreate reads the user id, notes whether it is
 * the session's own user, and loads the profile from the full-user cache. onActivityCreated then
 * fills a ProfileAdapter through addSections, sets the action bar title, and binds the adapter to
 * the list that onCreateView inflated into recyclerView2. Contact rows carry an Intent built here,
 * such as a dialer or browser link, and item clicks are handed back to the adapter's openItem. A
 * user absent from the cache gives an empty list.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.ProfileAdapter;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Education;
import com.qualadex.vkontakte.api.model.Relative;
import com.qualadex.vkontakte.api.model.University;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.model.UserProfile;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class UserInfoFragment extends BaseListFragment
        implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.ScrollOffsetListener {

    private long userId;
    UserProfile user;
    /**
     * True when the shown profile is the logged-in user's own; the action bar then gets no
     * subtitle.
     */
    private boolean isSelf;

    private ProfileAdapter adapter;
    private View toolbar;
    /**
     * This class's own list reference, set in onCreateView. onActivityCreated configures this one,
     * not the inherited recyclerView.
     */
    private RecyclerView recyclerView2;

    /**
     * Rebuilds the whole list from user in six sections in a fixed order, clearing first so
     * repeated calls do not stack sections. Each section is registered even when empty, and
     * setSectionItems is called only when rows were collected. Optional text fields are added only
     * when non-empty, so no row shows a blank value.
     */
    private void addSections() {
        adapter.clearSections();
        if (user == null)
            return;

        // main profile info
        int sectionId = adapter.addSection(null, null);
        List<ProfileAdapter.ProfileInfo> items = new ArrayList<>();

        // In the main block each fact appears only when its text is non-empty, so a user with none
        // of them gets an empty first section.
        if (!TextUtils.isEmpty(user.maidenName)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_maiden_name),
                    user.maidenName, null);
            items.add(item);
        }

        if (!TextUtils.isEmpty(user.birthDateText)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_bdate),
                    user.birthDateText, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.homeTown)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_home_town),
                    user.homeTown, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.getRelationText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_relation),
                    user.getRelationText(), null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.getLanguagesText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_langs),
                    user.getLanguagesText(), null);
            items.add(item);
        }
        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // relatives
        sectionId = adapter.addSection(getString(R.string.profile_section_relatives), null);
        items = new ArrayList<>();
        List<Relative> relatives = user.relatives;
        if (relatives != null)
            for (Relative relative : relatives) {
                // Relatives come only from the user cache, and one whose user is not cached is
                // skipped. The relation label uses the cached user's sex to pick its female form.
                // The row carries the relative's status and the id boxed as a Long.
                User profile = CacheManager.getUserCache().getUser(relative.id);
                if (profile == null)
                    continue;

                ProfileAdapter.ProfileInfo item;
                String name = relative.getRelationLabel(profile.sex == User.Sex.Female);
                item = new ProfileAdapter.ProfileInfo(2,
                        profile.getFullName(), name, profile.status, Long.valueOf(profile.id));
                items.add(item);
            }
        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // contacts
        sectionId = adapter.addSection(getString(R.string.profile_section_contacts), null);
        items = new ArrayList<>();
        // City and country are shown by title whenever the object is present, with no check on the
        // title itself.
        if (user.city != null) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_city),
                    user.city.title, null);
            items.add(item);
        }
        if (user.country != null) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_country),
                    user.country.title, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.mobilePhone)) {
            // ACTION_DIAL opens the dialer with the number filled in. Nothing is called until the
            // user confirms. The tel: URI is built from the stored number as is.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+user.mobilePhone));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_mobile_phone),
                    user.mobilePhone, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.homePhone)) {
            // The home phone gets the same dialer link as the mobile number.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+user.homePhone));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_home_phone),
                    user.homePhone, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.site)) {
            String site = user.site;
            if ((!site.startsWith("http://")) && (!site.startsWith("https://")))
                site = "http://" + site;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_site),
                    user.site, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.facebookName)) {
            // The link is built from the facebook id, while the row shows the facebook name. An
            // entry with a name but no id therefore gets a link ending in the id's default text.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://facebook.com/profile.php?id="+user.facebook));
            // Facebook and the other networks below use fixed labels instead of string resources.
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo("Facebook",
                    user.facebookName, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.livejournal)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+user.livejournal+".livejournal.com/"));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo("LiveJournal",
                    user.livejournal, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.skype)) {
            // Builds a skype: URI with a ?call query. It is handled by whichever app registers the
            // skype scheme.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + user.skype + "?call"));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo("Skype",
                    user.skype, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.twitter)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + user.twitter));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo("Twitter",
                    user.twitter, null, intent);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.instagram)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + user.instagram));
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo("Instagram",
                    user.instagram, null, intent);
            items.add(item);
        }

        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // education
        sectionId = adapter.addSection(getString(R.string.profile_section_education), null);
        // Schools and universities share this one section, with every school row listed before any
        // university row.
        items = new ArrayList<>();
        List<Education> educationList = user.schools;
        if (educationList != null)
            for (Education education: educationList) {
                StringBuilder name = new StringBuilder(education.name.trim());
                // The graduation year is cut to its last two digits without padding: 1998 gives
                // "Name' 98" and 2005 gives "Name' 5".
                if (education.yearGraduated > 0) {
                    name.append("' ");
                    name.append(education.yearGraduated % 100);
                }
                StringBuilder info = new StringBuilder();
                // City is an id resolved through the city cache. A value of 0 or less means no
                // city.
                if (education.city > 0)
                    info.append(CacheManager.getCityCache().getCity(education.city).title);
                // The comma follows the city only when years or a class come next on the same line.
                if ((info.length() > 0) && ((education.yearFrom > 0) || (education.yearTo > 0)
                        || !TextUtils.isEmpty(education.className)))
                    info.append(", ");
                // Years join as "from - to" only when both are set; otherwise whichever exists
                // stands alone. For example, city Moscow, 1995, 2005 and class "b" give "Moscow,
                // 1995 - 2005 (b)".
                if (education.yearFrom > 0)
                    info.append(education.yearFrom);
                if ((education.yearFrom > 0) && (education.yearTo > 0))
                    info.append(" - ");
                if (education.yearTo > 0)
                    info.append(education.yearTo);
                if (!TextUtils.isEmpty(education.className)) {
                    info.append(" (").append(education.className.trim()).append(")");
                }
                // The speciality goes on its own line below the city and years.
                if (!TextUtils.isEmpty(education.speciality))
                    info.append("\n").append(education.speciality.trim());

                ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_school),
                        name.toString(), info.toString());
                items.add(item);
            }
        List<University> universities = user.universities;
        if (universities != null)
            for (University university: universities) {
                StringBuilder name = new StringBuilder(university.name.trim());
                // Here the two-digit year is zero-padded and the space comes before the
                // apostrophe: 2005 gives "Name '05".
                if (university.graduationYear > 0) {
                    name.append(" '");
                    name.append(String.format("%02d", university.graduationYear % 100));
                }
                StringBuilder info = new StringBuilder();
                // A faculty made only of spaces counts as empty. The trimmed chair name goes on
                // the next line.
                if (!TextUtils.isEmpty(university.facultyName.trim()))
                    info.append(university.facultyName);
                if (!TextUtils.isEmpty(university.chairName))
                    info.append("\n").append(university.chairName.trim());

                ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_university),
                        name.toString(), info.toString());
                items.add(item);
            }

        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // life position
        sectionId = adapter.addSection(getString(R.string.profile_section_life_position), null);
        // Political, people-main, life-main, smoking and alcohol values come from UserProfile text
        // getters. Religion and inspiredBy are used as raw strings.
        items = new ArrayList<>();

        if (!TextUtils.isEmpty(user.getPoliticalText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_political),
                    user.getPoliticalText(), null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.religion)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_religion),
                    user.religion, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.getPeopleMainText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_people_main),
                    user.getPeopleMainText(), null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.getLifeMainText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_life_main),
                    user.getLifeMainText(), null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.inspiredBy)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_inspired_by),
                    user.inspiredBy, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.getSmokingText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_smoking),
                    user.getSmokingText(), null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.getAlcoholText())) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_alcohol),
                    user.getAlcoholText(), null);
            items.add(item);
        }

        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);

        // personal
        sectionId = adapter.addSection(getString(R.string.profile_section_personal), null);
        // Free-text interest fields, each shown only when non-empty, in a fixed order ending with
        // about.
        items = new ArrayList<>();

        if (!TextUtils.isEmpty(user.activities)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_activities),
                    user.activities, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.interests)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_interests),
                    user.interests, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.music)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_music),
                    user.music, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.movies)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_movies),
                    user.movies, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.tv)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_tv),
                    user.tv, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.books)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_books),
                    user.books, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.games)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_games),
                    user.games, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.quotes)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_quotes),
                    user.quotes, null);
            items.add(item);
        }
        if (!TextUtils.isEmpty(user.about)) {
            ProfileAdapter.ProfileInfo item = new ProfileAdapter.ProfileInfo(getString(R.string.profile_title_about),
                    user.about, null);
            items.add(item);
        }

        if (!items.isEmpty())
            adapter.setSectionItems(sectionId, items);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter must exist before addSections fills it; user was already loaded in onCreate.
        adapter = new ProfileAdapter();
        super.onActivityCreated(savedInstanceState);

        addSections();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle(R.string.title_profile_info);
            // There is no subtitle for one's own profile or when the profile was not in the cache.
            actionBar.setSubtitle((isSelf || (user == null)) ? null : user.getFullName());
            ThemeHelper.applyActionBarBackground(activity);

            toolbar = activity.findViewById(R.id.toolbar);

            adapter.bindHeightToViews(toolbar, null, null);
        }

        // recyclerView2 comes from onCreateView, which runs before this callback.
        recyclerView2.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView2.setAdapter(adapter);
        new RecyclerScrollController(recyclerView2, this);
    }

    @Override
    public void onItemClick(RecyclerView l, View v, int position) {
        // getItem maps the list position back to the adapter's row, and openItem acts on that row.
        adapter.openItem(adapter.getItem(position));
    }

    @Override
    public void onScrollOffset(int y, int oldY, boolean animate) {
        // Only the toolbar is moved; the second view argument is null.
        RecyclerScrollController.slideHeader(toolbar, null, oldY, animate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must be non-null here. A missing user_id reads as 0.
        userId = args.getLong("user_id");

        isSelf = userId == Session.getUserId();
        // The profile is loaded here rather than in onActivityCreated, so user is in place before
        // addSections and the subtitle read it.
        user = CacheManager.getUserFullCache().getUserFull(userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any padding on the hosting container so the list can reach its edges.
        if (container != null)
            container.setPadding(0, 0, 0, 0);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView2 = view.findViewById(R.id.dataList);
        return view;
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

}
