/*
 * Dialog that lists sticker packs as ViewPager pages under a tab strip. Page 0 holds recent
 * stickers and page i holds pack i-1 from StickerStore.getPacks. Each page is a StickersFragment2
 * whose picked sticker is forwarded to stickerListener, after which the dialog dismisses itself.
 * The selected page index is stored in default shared preferences under "current_stickers" and
 * reopened on the next show.
 */
package app.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.SlidingTabLayout;

import app.attachments.StickerStore;

import java.lang.ref.WeakReference;
import java.util.List;

public class StickersFragment extends DialogFragment {
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private StickerPagerAdapter pagerAdapter;
    private StickerStore.ProgressCallback stickerListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title bar; window features have to be requested before the content
        // is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fragment_stickers, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // commit writes the selected page index synchronously each time the page changes.
                PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).edit().putInt("current_stickers", position).commit();
            }
        });
        tabLayout = (SlidingTabLayout) v.findViewById(R.id.tabs);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagerAdapter = new StickerPagerAdapter(getChildFragmentManager(), StickerStore.getPacks());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // With nothing stored, it opens at page 1, the first pack, rather than the recent page.
        int currentItem = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext()).getInt("current_stickers", 1);
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Receives the picked sticker. If it is null, a pick only dismisses the dialog.
     */
    public void setStickerListener(StickerStore.ProgressCallback stickerListener) {
        this.stickerListener = stickerListener;
    }

    class StickerPagerAdapter extends FragmentStatePagerAdapter {
        private final List<StickerStore.StickerPack> packs;
        /**
         * Weak references to each page's fragment, indexed by position, so getItem can reuse a
         * page that is still alive without keeping destroyed ones in memory.
         */
        private final WeakReference<Fragment>[] fragments;

        public StickerPagerAdapter(FragmentManager fm, List<StickerStore.StickerPack> packs) {
            super(fm);
            this.packs = packs;
            // One extra page in front for the recent stickers
            this.fragments = new WeakReference[packs.size() + 1];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position != 0) {
                StickerStore.StickerPack pack = packs.get(position - 1);
                return pack.title;
            }
            return getString(R.string.stickers_recent);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the fragment the base adapter returns, including one restored from saved
            // state rather than created by getItem. Each page forwards a pick to stickerListener
            // and then closes the whole dialog.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            ((StickersFragment2) fragment).setListener(new StickerStore.ProgressCallback() {
                @Override
                public void onProgress(long productId, long stickerId, String path) {
                    if (stickerListener != null) {
                        stickerListener.onProgress(productId, stickerId, path);
                    }
                    dismiss();
                }
            });
            fragments[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                fragment = new StickersFragment2();
                // The recent page uses product id 0; every other page uses its pack's id.
                if (position != 0) {
                    StickerStore.StickerPack pack = packs.get(position - 1);
                    ((StickersFragment2) fragment).setProductId(pack.id);
                } else {
                    ((StickersFragment2) fragment).setProductId(0);
                }
                fragments[position] = new WeakReference<Fragment>(fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Always the pack count plus one, for the recent page.
            return fragments.length;
        }

        public Fragment getCachedFragment(int position) {
            // Null if the page was never created or its fragment has been garbage-collected.
            return fragments[position] == null ? null : fragments[position].get();
        }
    }
}
