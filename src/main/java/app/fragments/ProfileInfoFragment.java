/*
 * Shows a read-only list of profile details for the user whose id arrives in the fragment
 * arguments. H0 reads that id and looks the full profile up in the CacheManager full-user cache.
 * B0 then creates the ProfileInfoAdapter, fills it through buildSections and attaches it to the
 * RecyclerView found in onCreateView, so the view must exist and H0 must have run before B0.
 * buildSections turns each non-empty profile field into a row, grouped under headed sections, and
 * attaches dial or view intents to contact rows. Clicks are handed back to the adapter, and
 * scrolling slides the activity toolbar.
 */
package app.fragments;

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
import com.qualadex.vkontakte.api.Session;
import app.adapter.ProfileInfoAdapter;
import app.adapter.ProfileInfoAdapter.ProfileInfoItem;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import app.ui.ThemeUtils;
import app.vk.model.Relative;
import app.vk.model.School;
import app.vk.model.University;
import app.vk.model.User;
import app.vk.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoFragment extends BaseListFragment
        implements RecyclerScrollHelper.OnItemClickListener,
        RecyclerScrollHelper.OnScrollPositionListener {

    /**
     * Full profile taken from the cache in H0. It is null when the profile is not cached, and then
     * buildSections leaves the list empty.
     */
    UserProfile user;
    private long userId;
    /**
     * True when the viewed id equals the session's own user id. B0 uses it to suppress the
     * full-name subtitle on the user's own profile.
     */
    private boolean isOwnProfile;
    /**
     * List found in the inflated fragment_list layout. It gets its layout manager and adapter only
     * in B0.
     */
    private RecyclerView recyclerView2;
    private ProfileInfoAdapter adapter;
    private View toolbar;
    /**
     * Created in B0 with this fragment as its listener, which routes item clicks and scroll
     * offsets back to onItemClick and onScrolled.
     */
    private RecyclerScrollHelper pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Padding on the host container is cleared before inflating. The view is inflated
        // unattached because a fragment's host attaches the returned view itself.
        if (container != null) container.setPadding(0, 0, 0, 0);
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        this.recyclerView2 = (RecyclerView) view.findViewById(R.id.dataList);
        return view;
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        Bundle arguments = G();
        // An absent user_id key reads as 0.
        userId = arguments.getLong("user_id");
        isOwnProfile = userId == Session.getUserId();
        // Only the cache is consulted here and nothing loads the profile, so an uncached id leaves
        // user null.
        user = CacheManager.getUserFullCache().get(userId);
    }

    private void buildSections() {
        // Clearing first makes repeated calls rebuild the list instead of appending to it. When
        // user is null the list stays empty.
        adapter.clearSections();

        if (user == null) return;

        // Основное
        int sectionId = adapter.addSection(null, null);
        List<ProfileInfoItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(user.maidenName))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_maiden_name), user.maidenName, null));
        if (!TextUtils.isEmpty(user.bdate2))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_bdate), user.bdate2, null));
        if (!TextUtils.isEmpty(user.homeTown))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_home_town), user.homeTown, null));
        if (!TextUtils.isEmpty(user.getRelationText()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_relation), user.getRelationText(), null));
        if (!TextUtils.isEmpty(user.joinLanguages()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_langs), user.joinLanguages(), null));
        if (!items.isEmpty()) adapter.setSectionItems(sectionId, items);

        // Родственники
        sectionId = adapter.addSection(i0(R.string.profile_section_relatives), null);
        items = new ArrayList<>();
        if (user.relatives != null)
            for (Relative relative : user.relatives) {
                // Relatives are resolved by id through the separate user cache. A relative missing
                // from that cache is skipped rather than shown with partial data.
                User relativeUser = CacheManager.getUserCache2().get(relative.id);
                if (relativeUser == null) continue;

                ProfileInfoItem item = new ProfileInfoItem(
                        2,
                        relativeUser.getFullName(),
                        relative.getRelationLabel(relativeUser.sex == User.Sex.Female),
                        relativeUser.photo100,
                        relativeUser.id);
                items.add(item);
            }

        if (!items.isEmpty()) adapter.setSectionItems(sectionId, items);

        // Контакты
        sectionId = adapter.addSection(i0(R.string.profile_section_contacts), null);
        items = new ArrayList<>();
        if (user.city != null)
            items.add(new ProfileInfoItem(i0(R.string.profile_title_city), user.city.title, null));
        if (user.country != null)
            items.add(new ProfileInfoItem(i0(R.string.profile_title_country), user.country.title, null));
        if (!TextUtils.isEmpty(user.mobilePhone)) {
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does not
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.mobilePhone));
            items.add(new ProfileInfoItem(i0(R.string.profile_title_mobile_phone), user.mobilePhone, null, intent));
        }
        if (!TextUtils.isEmpty(user.homePhone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.homePhone));
            items.add(new ProfileInfoItem(i0(R.string.profile_title_home_phone), user.homePhone, null, intent));
        }
        if (!TextUtils.isEmpty(user.site)) {
            String url = user.site;
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            items.add(new ProfileInfoItem(i0(R.string.profile_title_site), user.site, null, intent));
        }
        if (!TextUtils.isEmpty(user.facebookName)) {
            Uri uri = Uri.parse("https://facebook.com/profile.php?id=" + user.facebook);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            items.add(new ProfileInfoItem("Facebook", user.facebookName, null, intent));
        }
        if (!TextUtils.isEmpty(user.livejournal)) {
            Uri uri = Uri.parse("https://" + user.livejournal + ".livejournal.com/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            items.add(new ProfileInfoItem("LiveJournal", user.livejournal, null, intent));
        }
        if (!TextUtils.isEmpty(user.skype)) {
            // The handle goes into a skype: URI with a ?call query and is sent as a plain
            // ACTION_VIEW intent.
            Uri uri = Uri.parse("skype:" + user.skype + "?call");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            items.add(new ProfileInfoItem("Skype", user.skype, null, intent));
        }
        if (!TextUtils.isEmpty(user.twitter)) {
            Uri uri = Uri.parse("https://twitter.com/" + user.twitter);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            items.add(new ProfileInfoItem("Twitter", user.twitter, null, intent));
        }
        if (!TextUtils.isEmpty(user.instagram)) {
            Uri uri = Uri.parse("https://instagram.com/" + user.instagram);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            items.add(new ProfileInfoItem("Instagram", user.instagram, null, intent));
        }
        if (!items.isEmpty()) adapter.setSectionItems(sectionId, items);

        // Образование
        sectionId = adapter.addSection(i0(R.string.profile_section_education), null);
        items = new ArrayList<>();
        if (user.schools != null)
            for (School school : user.schools) {
                // The school title appends the graduation year modulo 100 with no zero padding.
                // Name Lyceum with year 2012 gives Lyceum' 12, and year 2005 gives Lyceum' 5.
                StringBuilder title = new StringBuilder(school.name.trim());
                if (school.yearGraduated > 0) {
                    title.append("' ");
                    title.append(school.yearGraduated % 100);
                }

                // Label pieces are optional and joined in a fixed order: city, year range, class
                // in parentheses, then speciality on a new line. City Kazan, years 1995 and 2005
                // and class b give Kazan, 1995 - 2005 (b).
                StringBuilder label = new StringBuilder();
                if (school.city > 0)
                    label.append(CacheManager.getCityCache().getCity(school.city).title);
                // The label is still empty at this point unless the city was added, so the comma
                // only ever follows a city.
                if (label.length() > 0)
                    label.append(", ");
                if (school.yearFrom > 0)
                    label.append(school.yearFrom);
                // The dash is written only when both ends of the range are known; a single known
                // year stands alone.
                if (school.yearFrom > 0 && school.yearTo > 0)
                    label.append(" - ");
                if (school.yearTo > 0)
                    label.append(school.yearTo);
                if (!TextUtils.isEmpty(school.className))
                    label.append(" (").append(school.className.trim()).append(")");
                if (!TextUtils.isEmpty(school.speciality))
                    label.append("\n").append(school.speciality.trim());

                items.add(new ProfileInfoItem(i0(R.string.profile_title_school),
                        title.toString(), label.toString()));
            }
        if (user.universities != null)
            for (University university : user.universities) {
                // University years are zero-padded to two digits after a space and an apostrophe,
                // so graduation 2005 gives MSU '05.
                StringBuilder title = new StringBuilder(university.name.trim());
                if (university.graduation > 0) {
                    title.append(" '");
                    title.append(String.format("%02d", university.graduation % 100));
                }

                StringBuilder label = new StringBuilder();
                if (!TextUtils.isEmpty(university.facultyName.trim()))
                    label.append(university.facultyName);
                // The chair name is trimmed and placed on its own line after the faculty.
                if (!TextUtils.isEmpty(university.chairName))
                    label.append("\n").append(university.chairName.trim());

                items.add(new ProfileInfoItem(i0(R.string.profile_title_university),
                        title.toString(), label.toString()));
            }
        if (!items.isEmpty()) adapter.setSectionItems(sectionId, items);

        // Жизненная позиция
        sectionId = adapter.addSection(i0(R.string.profile_section_life_position), null);
        items = new ArrayList<>();
        if (!TextUtils.isEmpty(user.getPoliticalText()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_political), user.getPoliticalText(), null));
        if (!TextUtils.isEmpty(user.religion))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_religion), user.religion, null));
        if (!TextUtils.isEmpty(user.getPeopleMainText()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_people_main), user.getPeopleMainText(), null));
        if (!TextUtils.isEmpty(user.getLifeMainText()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_life_main), user.getLifeMainText(), null));
        if (!TextUtils.isEmpty(user.inspiredBy))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_inspired_by), user.inspiredBy, null));
        if (!TextUtils.isEmpty(user.getSmokingText()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_smoking), user.getSmokingText(), null));
        if (!TextUtils.isEmpty(user.getAlcoholText()))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_alcohol), user.getAlcoholText(), null));
        if (!items.isEmpty()) adapter.setSectionItems(sectionId, items);

        // Интересы и увлечения
        sectionId = adapter.addSection(i0(R.string.profile_section_personal), null);
        items = new ArrayList<>();
        if (!TextUtils.isEmpty(user.activities))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_activities), user.activities, null));
        if (!TextUtils.isEmpty(user.interests))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_interests), user.interests, null));
        if (!TextUtils.isEmpty(user.music))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_music), user.music, null));
        if (!TextUtils.isEmpty(user.movies))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_movies), user.movies, null));
        if (!TextUtils.isEmpty(user.tv))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_tv), user.tv, null));
        if (!TextUtils.isEmpty(user.books))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_books), user.books, null));
        if (!TextUtils.isEmpty(user.games))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_games), user.games, null));
        if (!TextUtils.isEmpty(user.quotes))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_quotes), user.quotes, null));
        if (!TextUtils.isEmpty(user.about))
            items.add(new ProfileInfoItem(i0(R.string.profile_title_about), user.about, null));
        if (!items.isEmpty()) adapter.setSectionItems(sectionId, items);
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        // The adapter is created before super.B0 and before buildSections, which clears and fills
        // it.
        adapter = new ProfileInfoAdapter();
        super.B0(savedInstanceState);

        // Sections are built from user as set in H0.
        buildSections();

        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null) {
            ActionBar actionBar = activity.I();
            actionBar.A(R.string.title_profile_info);
            // The full name is passed to z only for another user's cached profile. For the user's
            // own profile, or when no profile is cached, null is passed.
            actionBar.z(!isOwnProfile && user != null ? user.getFullName() : null);

            ThemeUtils.getActionBarDrawable(activity);
            // The toolbar view is kept for onScrolled and is also passed to the adapter's list
            // padding adjustment.
            toolbar = activity.findViewById(R.id.toolbar);
            adapter.adjustListPadding(toolbar, null, null);
        }

        // The layout manager is given the application context from Program, not the activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext());
        recyclerView2.setLayoutManager(layoutManager);
        recyclerView2.setAdapter(adapter);
        // The helper is created last, once the list already has its layout manager and adapter.
        pager = new RecyclerScrollHelper(recyclerView2, this);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // The adapter maps the position back to its row and opens it. Rows built without an intent
        // carry null for it.
        final ProfileInfoItem item = adapter.getItem(position);
        adapter.openItem(item);
    }

    @Override
    public void onScrolled(int dx, int dy, boolean manualScroll) {
        // Only the toolbar moves with the scroll delta; the second target is null.
        RecyclerScrollHelper.translateHeader(toolbar, null, dy, manualScroll);
    }

    @Override
    public boolean isFabShown() {
        // Always reports that this list shows no floating action button.
        return false;
    }
}
