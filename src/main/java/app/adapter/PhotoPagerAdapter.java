/*
 * Feeds a ViewPager with full-screen photo pages built from a shared list of Photo objects, and
 * stores each page's root View in its photo's tag so the page can be found again by position.
 * instantiateItem inflates and binds a page, then requests the full photo record; when the answer
 * arrives, replacePhoto swaps the list entry and rebinds the same view. Like, comment and tap
 * actions all end in a rebind through refreshPhoto, which does something only while the page is
 * attached. The overlay flag is shared by every page and applied on each bind, and the tap and
 * fling listeners are held weakly and read at bind time.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import app.resources.Settings2;
import app.ui.ClickableSpanTouchListener;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.ui.ViewVisibility;
import app.vk.model.ApiObject;
import app.vk.model.Photo;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoPagerAdapter extends PagerAdapter {

    /**
     * Held by reference, not copied: replacePhoto writes into this list, so the caller's list sees
     * the replaced entries too.
     */
    private List<Photo> photos;
    /**
     * Starts as an empty reference, so get() returns null until setListeners; PhotoTapListener
     * accepts a null delegate.
     */
    private WeakReference<OnPhotoTapListener> tapListener = new WeakReference<OnPhotoTapListener>(null);
    private WeakReference<OnSingleFlingListener> flingListener = new WeakReference<OnSingleFlingListener>(null);

    /**
     * Shared by all pages and read only inside bindPhotoView, so a page shows the current state
     * after its next rebind.
     */
    private boolean overlayVisible = true;

    private final View.OnClickListener likeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the page position written by bindPhotoView; a view without an Integer tag
            // is ignored.
            if (!(v.getTag() instanceof Integer)) return;
            int position = (Integer) v.getTag();

            // Guards against a position left over after setPhotos shrank the list.
            if (getCount() <= position) return;
            Photo photo = photos.get(position);

            // Once the like state changes, the callback rebinds this page from the photo object so
            // the count, icon and colour are redrawn; refreshPhoto repeats the bounds check in
            // case the list changed meanwhile.
            Session.likes.togglePhotoLike(photo, new Runnable() {
                @Override
                public void run() {
                    refreshPhoto(position);
                }
            });
        }
    };

    private final View.OnClickListener commentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Integer)) return;
            int position = (Integer) v.getTag();

            if (getCount() <= position) return;
            Photo photo = photos.get(position);

            // Passes the photo's owner, id, comment permission and access key so the comments
            // screen can load and post for this exact photo.
            Navigator.openComments("photo", photo.ownerId, photo.id, photo, photo.canComment, photo.accessKey);
        }
    };

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager is empty until setPhotos is called.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object for a page is the Photo returned by instantiateItem; the page matches
        // only while that photo's tag still points at the view.
        return view.equals(((ApiObject)object).tag);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Not attached on inflate because the view is added explicitly at index 0 below.
        View view = inflater.inflate(R.layout.item_photo, container, false);

        Photo photo = photos.get(position);
        // Linked before binding so that refreshPhoto and replacePhoto, which find the page through
        // this tag, can reach it.
        photo.tag = view;

        bindPhotoView(view, position, photo);
        container.addView(view, 0);

        // Запрашиваем полные данные фото, после ответа вызовется replacePhoto
        loadPhotoDetails(position, photo);

        // The photo itself is the page key that isViewFromObject and destroyItem receive back.
        return photo;
    }

    /**
     * Safe to call repeatedly on the same view: every widget is set in both branches, so a rebind
     * after a like, a tap or a detail load leaves no stale state.
     */
    private void bindPhotoView(View view, int position, Photo photo) {
        PhotoView photoView = view.findViewById(R.id.photo);
        TextView textView = view.findViewById(R.id.text);
        TextView counterView = view.findViewById(R.id.counter);
        TextView commentsButton = view.findViewById(R.id.commentsButton);
        TextView likeButton = view.findViewById(R.id.likeButton);
        View panel = view.findViewById(R.id.panel);

        if(overlayVisible){
            ViewVisibility.setVisibleWithAnimation(panel, false);
        } else {
            ViewVisibility.setInvisibleWithAnimation(panel, false);
        }

        final int accentColor = ThemeColors.accentColor();

        // Empty or null text hides the caption; otherwise it becomes scrollable and its formatted
        // links respond to touch.
        if (TextUtils.isEmpty(photo.text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Program.formatText(photo.text, R.dimen.m_size_18, null));
            textView.setOnTouchListener(new ClickableSpanTouchListener());
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        // A new wrapper is made on every bind, capturing whatever tap delegate is current at that
        // moment together with this page's position.
        photoView.setOnPhotoTapListener(new PhotoTapListener(tapListener.get(), position));
        photoView.setOnSingleFlingListener(flingListener.get());

        ProgressBar progressBar = view.findViewById(R.id.progress);
        // Uses the best-quality size setting; the progress bar is handed to the loader.
        String url = photo.getUrlForSizeType(Settings2.getBestPhotoQuality());
        ImageHelper.loadImageInto(photoView, url, progressBar);

        // Пишем некоторые поля
        counterView.setText(view.getContext().getString(R.string.of_the, position + 1, photos.size()));
        counterView.setTextColor(Color.WHITE);

        // Кнопка комментариев
        int commentsCount = photo.commentsCount;
        // A zero count shows only the icon, with empty text.
        commentsButton.setText(commentsCount > 0? Integer.toString(commentsCount) : "");
        // The position in the tag is what the shared click listeners read to find the photo.
        commentsButton.setTag(position);
        commentsButton.setOnClickListener(commentClickListener);
        Drawable d = DrawableCache.getTintedDrawable(R.drawable.ic_comment_24dp, Color.WHITE);
        commentsButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        commentsButton.setTextColor(Color.WHITE);

        // Кнопка лайка
        int likesCount = photo.likesCount;
        likeButton.setText(likesCount > 0? Integer.toString(likesCount) : "");
        likeButton.setTag(position);
        likeButton.setOnClickListener(likeClickListener);
        // A photo the user likes gets the filled heart in the accent colour; otherwise the outline
        // heart in white.
        int likeColor = photo.userLikes? accentColor : Color.WHITE;
        int drawableResourceId = photo.userLikes? R.drawable.ic_favorite_fill_24dp : R.drawable.ic_favorite_24dp;
        d = DrawableCache.getTintedDrawable(drawableResourceId, likeColor);
        likeButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        likeButton.setTextColor(likeColor);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ApiObject photo = (ApiObject)object;
        container.removeView((View)photo.tag);
        if (position < getCount() && photos.get(position).tag == photo.tag) photos.get(position).tag = null;
        // Clearing the tag makes refreshPhoto and replacePhoto skip this photo once its page is
        // gone.
        photo.tag = null;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        // Positions held by click listeners and pending detail loads now index into the new list.
        notifyDataSetChanged();
    }

    /**
     * Only pages bound after this call pick up the new listeners; pages already built keep the old
     * ones until they are rebound.
     */
    public void setListeners(OnPhotoTapListener tapListener, OnSingleFlingListener flingListener){
        this.tapListener = new WeakReference<>(tapListener);
        this.flingListener = new WeakReference<>(flingListener);
    }

    /**
     * Меняет видимость панели
     * @return true если видима
     */
    public boolean toggleOverlay(){
        overlayVisible = !overlayVisible;
        // Every page that is currently built is rebound here so it takes the new state at once.
        notifyDataSetChanged();
        for (int i = 0; i < getCount(); i++) refreshPhoto(i);
        return overlayVisible;
    }

    /**
     * Does nothing when the position is out of range or the page for that photo is not currently
     * built.
     */
    public void refreshPhoto(final int position){
        if (getCount() <= position) return;

        Photo photo = photos.get(position);
        Object tag = photo.tag;
        if (!(tag instanceof View)) return;

        bindPhotoView((View) tag, position, photo);
    }

    /**
     * Запрашивает полные данные фото и заменяет ими элемент списка
     */
    private void loadPhotoDetails(final int position, Photo photo){

        Session.photos.getPhotoById(photo).enqueue(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                try {
                    // A missing response array ends the callback silently; an empty array makes
                    // getJSONObject(0) throw, and that is only printed.
                    JSONArray items = (JSONArray)apiResponse.json.optJSONArray("response");
                    if (items == null) return;
                    if (getCount() <= position || photos.get(position) != photo) return;
                    replacePhoto(position, new Photo(items.getJSONObject(0)));

                } catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    private void replacePhoto(int position, Photo photo){
        if(getCount() <= position) return;

        // The new object inherits the view link before entering the list, so the rebind below
        // updates the visible page and later refreshes still find it.
        photo.tag = photos.get(position).tag;
        photos.set(position, photo);

        Object tag = photo.tag;
        if (!(tag instanceof View)) return;

        bindPhotoView((View)tag, position, photo);
    }

    /**
     * Forwards the tap to the outer delegate, then rebinds its own page, so any change the
     * delegate made to adapter state, such as the overlay flag, shows on the tapped page at once.
     */
    private class PhotoTapListener implements OnPhotoTapListener {

        private final OnPhotoTapListener delegate;
        private final int position;

        PhotoTapListener(OnPhotoTapListener delegate, int position){
            this.delegate = delegate;
            this.position = position;
        }

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
            if(delegate != null) delegate.onPhotoTap(view, x, y);
            refreshPhoto(position);
        }
    }
}
