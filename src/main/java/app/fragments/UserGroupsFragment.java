/*
 * Hosts tabs of a user's group lists in a ViewPager with a sliding tab strip. The pager adapter
 * shows three pages on the user's own page (groups, events and suggested groups) and two
 * otherwise, so the suggestion tab exists only for the signed-in user. Page fragments get a copy
 * of this fragment's arguments plus a type. Weak references to them let isFabShown query the first
 * page without keeping it alive.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.u_2;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import app.cache.CacheManager;
import app.ui.ThemeUtils;
import app.vk.model.User;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

public class UserGroupsFragment extends BaseListFragment {
    private ViewPager pager;
    private SlidingTabLayout tabLayout;

    private long userId;
    private boolean ownPage;
    private GroupsPagerAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        userId = getArguments().getLong("user_id");
        // Comparing the argument id with the session user id decides both the tab count and the
        // action bar title.
        ownPage = userId == Session.getUserId();
        pagerAdapter = new GroupsPagerAdapter(getChildFragmentManager(), ownPage);
        pager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(pager);
        super.onActivityCreated(savedInstanceState);
        // The user is read from the cache only; with no cached entry the subtitle is left empty.
        User user = CacheManager.getUserCache2().get(userId);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if(activity != null){
            activity.getSupportActionBar().setTitle(ownPage ? R.string.nav_menu_groups : R.string.title_groups);
            // A subtitle with the user's name is shown only when viewing someone else's groups.
            activity.getSupportActionBar().setSubtitle(!ownPage && user != null ? user.getFullName() : null);
            ThemeUtils.getActionBarDrawable(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container != null)
            container.setPadding(0,0,0,0);
        View v = inflater.inflate(R.layout.fragment_view_pager, container, false);
        pager = (ViewPager) v.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) v.findViewById(R.id.tabs);
        return v;
    }

    @Override
    public boolean isFabShown() {
        // Delegates to the first page when it is still reachable and is a BaseListFragment;
        // otherwise no button is reported.
        Fragment fragment = pagerAdapter.getCachedFragment(0);
        if(fragment!=null && fragment instanceof BaseListFragment)
            return ((BaseListFragment) fragment).isFabShown();
        return false;
    }

    class GroupsPagerAdapter extends u_2{
        /**
         * One weak slot per tab; the array length is also the page count.
         */
        WeakReference<Fragment>[] fragmentRefs;

        public GroupsPagerAdapter(FragmentManager fm, boolean ownPage) {
            super(fm);
            // The extra third page holds the suggested groups.
            int l = ownPage? 3 : 2;
            fragmentRefs = new WeakReference[l];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return getString(R.string.title_groups);
                case 1:
                    return getString(R.string.title_meetings);
                case 2:
                    return getString(R.string.title_suggested_groups);
                default:
                    return "ERROR";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment c = (Fragment) super.instantiateItem(container, position);
            // Records whichever fragment super.instantiateItem returns for this position, so the
            // weak slot follows the instance the pager uses.
            fragmentRefs[position] = new WeakReference<>(c);
            return c;
        }

        @Override
        public Fragment getItem(int position) {
            // A still-reachable fragment for the position is reused instead of building a new one.
            Fragment v = getCachedFragment(position);
            if(v==null){
                // Copies the host's arguments, including user_id, so each page loads the same
                // user's data; pages 0 and 1 differ only by type.
                Bundle args = new Bundle(getArguments());
                switch (position){
                    case 0:
                        v = new GroupListFragment();
                        args.putString("type", "all");
                        break;
                    case 1:
                        v = new GroupListFragment();
                        args.putString("type", "events");
                        break;
                    case 2:
                        v = new SuggestedGroupsFragment();
                        break;
                }
                v.setArguments(args);
                fragmentRefs[position] = new WeakReference<>(v);
            }
            return v;
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        public Fragment getCachedFragment(int position) {
            // Returns null when the slot was never filled or its fragment has been collected.
            return fragmentRefs[position] == null ? null : fragmentRefs[position].get();
        }
    }
}
