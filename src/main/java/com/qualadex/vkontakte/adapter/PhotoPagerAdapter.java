/*
 * Pages through a list of photos in a full-screen viewer. Each Photo object is the pager's key for
 * its page, and it keeps the page's view in its view field. instantiateItem inflates and binds a
 * page, then requests full details, which replacePhoto swaps in while moving the view to the new
 * model. getItemPosition matches pages by view and rebinds them, so the notifyDataSetChanged calls
 * in setPhotos and togglePanel refresh every built page. Tap and fling listeners are held weakly
 * and read afresh on each bind.
 */
package com.qualadex.vkontakte.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.LinkTouchListener;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoPagerAdapter extends PagerAdapter {
    /**
     * May be null before setPhotos is called; getCount then reports 0.
     */
    private List<Photo> photos;
    /**
     * Weak references mean the adapter does not keep these listeners alive; bindPage gets null
     * once they are collected.
     */
    private WeakReference<OnPhotoTapListener> tapListener = new WeakReference<OnPhotoTapListener>(null);
    private WeakReference<OnSingleFlingListener> flingListener = new WeakReference<OnSingleFlingListener>(null);
    /**
     * Applied to every page on each bind, so toggling changes all of them together.
     */
    private boolean panelVisible = true;

    /**
     * Fetches full details for one photo and swaps them in by index. The index and the photo there
     * are checked again on arrival because the list may have shrunk or been replaced meanwhile.
     */
    private void loadPhotoDetails(final int index, final Photo photo) {
        Session.photos.getPhoto(photo).execute(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    // Only the first element of the "response" array is used.
                    JSONArray jarr = response.json.getJSONArray("response");
                    if(jarr == null)
                        return;
                    Photo newPhoto = new Photo(jarr.getJSONObject(0));
                    // The check compares identity, not equality, so a page still showing the same
                    // object is the only one updated.
                    if(getCount() <= index || photos.get(index) != photo)
                        return;
                    replacePhoto(index, newPhoto);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void replacePhoto(int index, Photo newPhoto) {
        if(getCount() <= index)
            return;
        // The new model takes over the old model's page view, so lookups by view in
        // getItemPosition and destroyItem keep working.
        newPhoto.view = photos.get(index).view;
        photos.set(index, newPhoto);
        // The instanceof test is false for null, so pages that are not built are skipped.
        if(newPhoto.view != null && newPhoto.view instanceof View) {
            View v = (View)newPhoto.view;
            bindPage(v, index, newPhoto);
        }
    }

    private void bindPage(View v, int position, Photo item) {
        PhotoView pv = (PhotoView) v.findViewById(R.id.photo);
        TextView text = (TextView) v.findViewById(R.id.text);
        TextView counter = (TextView) v.findViewById(R.id.counter);
        TextView comments = (TextView)v.findViewById(R.id.commentsButton);
        TextView like = (TextView)v.findViewById(R.id.likeButton);

        View any = v.findViewById(R.id.panel);
        if(panelVisible)
            ViewAnimator2.show(any,false);
        else
            ViewAnimator2.hide(any,false);

        int buttonColor = Color.WHITE;
        int likeColor = ThemeColors.getAccentColor();
        if (TextUtils.isEmpty(item.text)) {
            text.setVisibility(View.GONE);
        } else{
            text.setVisibility(View.VISIBLE);
            text.setText(Program.getFormattedTextWithStyle(item.text, R.dimen.m_size_18, null));
            text.setOnTouchListener(new LinkTouchListener());
            text.setMovementMethod(new ScrollingMovementMethod());
        }

        // Each page gets its own wrapper that remembers its position and refreshes that page after
        // a tap.
        pv.setOnPhotoTapListener(new TapListener(tapListener.get(), position));
        // May pass null if the fling listener has been collected.
        pv.setOnSingleFlingListener(flingListener.get());

        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        Photo.PhotoQuality photoSize = Settings2.getPhotoQualityBest();
        ImageTransforms.loadImage(pv, item.getUrlForSize(photoSize), progress);

        // For position 0 of 12 photos, the "of_the" string is given 1 and 12.
        counter.setText(v.getContext().getString(R.string.of_the, position+1, photos.size()));
        counter.setTextColor(Color.WHITE);

        int cc = item.commentsCount;
        // A zero count shows an empty label rather than "0"; the same rule applies to likes below.
        comments.setText(cc > 0 ? Integer.toString(cc) : "");
        // The tag stores the position so that one shared click listener can find the photo.
        comments.setTag(position);
        comments.setOnClickListener(commentClickListener);
        comments.setCompoundDrawablesWithIntrinsicBounds(
                StatusIcons.getTintedIcon(R.drawable.comments, buttonColor), null, null, null);
        comments.setTextColor(buttonColor);

        int lc = item.likesCount;
        like.setText(lc > 0 ? Integer.toString(lc) : "");
        like.setTag(position);
        like.setOnClickListener(likeClickListener);
        // A liked photo uses the filled icon and the accent color for both icon and text;
        // otherwise both are white.
        like.setCompoundDrawablesWithIntrinsicBounds(
                StatusIcons.getTintedIcon(item.liked ? R.drawable.liked : R.drawable.like,
                        (item.liked ? likeColor : buttonColor)), null, null, null);
        like.setTextColor(item.liked ? likeColor : buttonColor);
    }

    @Override
    public void destroyItem(ViewGroup parent, int index, Object object) {
        // The object is the Photo that instantiateItem returned as the key.
        ApiObject pi = (ApiObject)object;
        parent.removeView((View)pi.view);
        // The list entry's view is cleared only when it still points at this page, since a
        // replaced model at that index may now hold another view.
        if(index < getCount() && photos.get(index).view == pi.view)
            photos.get(index).view = null;
        pi.view = null;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo, container, false);

        final Photo item = photos.get(position);
        item.view = v;
        bindPage(v, position, item);

        // Added at index 0; the pager places pages by key, not by child order.
        container.addView(v, 0);

        // Details are requested every time a page is built, including when it is rebuilt after
        // scrolling back.
        loadPhotoDetails(position, item);

        // The model itself is the key that the pager passes to isViewFromObject, getItemPosition
        // and destroyItem.
        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches when the model's view equals the page view; a model whose view was cleared
        // matches nothing.
        return view.equals(((ApiObject) object).view);
    }

    /**
     * A page is found by its view, because replacePhoto puts a new model in the list while the
     * pager keeps the old one as the key; found pages are rebound, and pages of a replaced list
     * are rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        Object view = ((ApiObject) object).view;
        for(int i = 0; i < getCount(); i++) {
            // A key whose view is null never matches, so such a page falls through to
            // POSITION_NONE.
            if(view != null && photos.get(i).view == view) {
                refreshPage(i);
                return i;
            }
        }
        // POSITION_NONE makes the pager destroy this page and instantiate it again, as happens to
        // every page after setPhotos puts in a different list.
        return POSITION_NONE;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    /**
     * Wraps each listener in a new weak reference; pages that are already built pick them up only
     * on their next bind.
     */
    public void setPhotoListeners(OnPhotoTapListener pListener, OnSingleFlingListener fListener) {
        tapListener = new WeakReference<OnPhotoTapListener>(pListener);
        flingListener = new WeakReference<OnSingleFlingListener>(fListener);
    }

    /**
     * Calls notifyDataSetChanged, which rebinds every built page with the new panel state through
     * getItemPosition.
     */
    public boolean togglePanel() {
        panelVisible = !panelVisible;
        notifyDataSetChanged();
        return panelVisible;
    }

    /**
     * Out-of-range positions and pages that have no built view are ignored.
     */
    public void refreshPage(int position) {
        if(getCount() <= position)
            return;
        Photo item = photos.get(position);
        Object v = item.view;
        if(v != null && v instanceof View) {
            bindPage((View)v, position, item);
        }
    }

    private class TapListener implements OnPhotoTapListener {
        private OnPhotoTapListener delegate;
        private int position;

        TapListener(OnPhotoTapListener delegate, int position) {
            this.delegate = delegate;
            this.position = position;
        }

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            if(delegate != null)
                delegate.onPhotoTap(view, x, y);
            // Rebinds this page after the tap, so any change the delegate made is shown.
            refreshPage(position);
        }
    }

    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!(v.getTag() instanceof Integer)) return;
            // The position read here is the one stored when the page was last bound.
            final int index = (Integer)v.getTag();
            if(getCount() <= index)
                return;
            final Photo item = photos.get(index);
            // The page is refreshed through the callback once the like toggle reports back, which
            // redraws the count and icon.
            Session.likes.togglePhotoLike(item, new Runnable() {
                @Override
                public void run() {
                    refreshPage(index);
                }
            });
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!(v.getTag() instanceof Integer)) return;
            final int index = (Integer)v.getTag();
            if(getCount() <= index)
                return;
            final Photo item = photos.get(index);
            // Opens the comment screen for this photo, passing its owner, id, comment permission
            // and access key.
            Navigator.openComments("photo", item.ownerId, item.id, item, item.canComment, item.accessKey);
        }
    };
}
