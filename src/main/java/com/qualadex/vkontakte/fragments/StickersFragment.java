/*
 * Presents sticker packs in a swipeable pager with tabs. Page 0 holds recent stickers and each
 * later page holds one pack from StickerStore. Every page is a StickerPackFragment whose sticker
 * pick is forwarded to the selection listener, after which dismiss() is called. The last page the user
 * was on is saved in default shared preferences under "current_stickers" and restored when the
 * view is set up.
 */
package com.qualadex.vkontakte.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.attachment.StickerStore;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

public class StickersFragment extends DialogFragment {
    private StickersPagerAdapter pagerAdapter;
    private StickerStore.ProgressCallback selectionListener;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    class StickersPagerAdapter extends FragmentPagerAdapter {
        private final List<StickerStore.StickerPack> categories;
        /**
         * Weak references to the page fragments, one slot per pack plus one for the recent page,
         * so the adapter can reuse live pages without holding them in memory.
         */
        private final WeakReference<Fragment>[] fragments;

        private final StickerStore.ProgressCallback pickListener = new StickerStore.ProgressCallback() {
            @Override
            public void onProgress(long productId, long stickerId, String url) {
                if (selectionListener != null) {
                    selectionListener.onProgress(productId, stickerId, url);
                }
                dismiss();
            }
        };

        public StickersPagerAdapter(FragmentManager fm, List<StickerStore.StickerPack> categories) {
            super(fm);
            this.categories = categories;
            fragments = new WeakReference[categories.size() + 1];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shifted by one because page 0 is the recent page rather than a pack.
            if (position != 0)
                return categories.get(position - 1).title;
            else
                return getString(R.string.stickers_recent);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            if (f instanceof StickerPackFragment) {
                ((StickerPackFragment) f).setListener(pickListener);
            }
            // Records whichever fragment the superclass returns, which may be one that already
            // existed, so the array stays in step with what is shown.
            fragments[position] = new WeakReference<Fragment>(f);
            return f;
        }

        @Override
        public Fragment getItem(int position) {
            // A new page is built only when no live fragment is recorded for this position.
            Fragment f = getExistingFragment(position);
            if (f == null) {
                StickerPackFragment fragment = new StickerPackFragment();
                f = fragment;

                // Product id 0 tells StickerPackFragment to show recent stickers.
                if (position != 0) {
                    fragment.setProductId(categories.get(position - 1).packId);
                } else {
                    fragment.setProductId(0);
                }

                fragments[position] = new WeakReference<Fragment>(f);
            }
            return f;
        }

        public Fragment getExistingFragment(int position) {
            if (fragments[position] == null)
                return null;

            return fragments[position].get();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagerAdapter = new StickersPagerAdapter(getChildFragmentManager(), StickerStore.getPacks());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // Falls back to page 1, the first pack, when no page has been saved.
        viewPager
                .setCurrentItem(PreferenceManager.getDefaultSharedPreferences(Program.getAppContext())
                        .getInt("current_stickers", 1));
    }

    public void setSelectionListener(StickerStore.ProgressCallback listener) {
        selectionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android accepts requestFeature only before the window's content is set, which is why it
        // is called while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.fragment_stickers, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saves the given position at once with commit, so the page can be reopened next
                // time.
                PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putInt("current_stickers", position).commit();
            }
        });
        tabLayout = (SlidingTabLayout) root.findViewById(R.id.tabs);

        return root;
    }
}
