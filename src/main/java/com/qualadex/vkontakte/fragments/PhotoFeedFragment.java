/*
 * Full-screen swipeable viewer for a list of photos read from the "photo_feed" file cache, opening
 * at the position given in its arguments. A ViewPager with PhotoPagerAdapter shows the photos.
 * Each page change records the page in the static startPosition, refreshes that page and updates
 * which menu actions are visible for the current photo. Menu actions download, copy to the user's
 * album, send to dialogs, delete after confirmation, copy the link or description, open likes, or
 * start a likes-exchange flow that first ensures a backend user exists and the backend config can
 * be fetched. A tap toggles the overlay panel and toolbar, and a fast vertical fling leaves the
 * screen.
 */
package com.qualadex.vkontakte.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.parse.ParseConfig;
import com.parse.ParseUser;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.PhotoPagerAdapter;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.DocActions;
import com.qualadex.vkontakte.ui.ParallaxPageTransformer;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.util.List;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import bolts.Task;
import bolts.Continuation;

public class PhotoFeedFragment extends BaseRequestFragment implements OnPhotoTapListener,
        OnSingleFlingListener {

    /**
     * Static, so it is shared by every instance. It holds the last selected page and is reset from
     * the arguments on each creation.
     */
    public static int startPosition;
    /**
     * Package-private so DeleteCallback can remove the deleted photo, along with the pager and
     * adapter fields below.
     */
    List<Photo> photos;
    PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter();
    ViewPager photoPager;
    private MenuItem saveToAlbumItem;
    private MenuItem deleteItem;
    private MenuItem copyDescriptionItem;
    private MenuItem getLikesItem;
    /**
     * Read from the arguments and passed to ParseBackend.hasAccess to decide whether the get-likes
     * item is shown.
     */
    private String privacy;

    /**
     * Fetching the backend config serves as the online check. The continuation runs on the UI
     * thread, so dismissing the dialog and showing the toast happen there, and the dialog is
     * dismissed on both outcomes.
     */
    private void exchangeWithServer(final Photo photo, final ProgressDialog dialog) {

        // Check whether exchange service is online
        ParseBackend.getConfig().continueWith(new Continuation<ParseConfig, Void>() {
            @Override
            public Void then(Task<ParseConfig> task) {
                dialog.dismiss();
                if (!task.isFaulted())
                    Navigator.openExchangeLikesPhoto(photo);
                else
                    Program.toast(R.string.exchange_server_unavailable);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Shows a non-cancelable progress dialog for the photo on the current page. A user already
     * logged in goes straight to the config check. Otherwise the user is ensured first, and on
     * failure the dialog is dismissed and the unavailable toast shown.
     */
    private void requestLikes() {
        final Photo photo = photos.get(photoPager.getCurrentItem());
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.wait);
        dialog.setMessage(getString(R.string.operation_in_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        if (ParseBackend.isLoggedInVkUser()) {
            exchangeWithServer(photo, dialog);
            return;
        }

        // Make sure we have our user created
        ParseBackend.ensureVkUser().continueWith(new Continuation<ParseUser, Task<ParseConfig>>() {
            @Override
            public Task<ParseConfig> then(Task<ParseUser> task) {
                if (task.isFaulted()) {
                    dialog.dismiss();
                    Program.toast(R.string.exchange_server_unavailable);
                } else
                    exchangeWithServer(photo, dialog);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Copies the photo with its access key. Only success is handled here, and failures use
     * ApiCallback's default handling.
     */
    private static void saveToAlbum(Photo photo) {
        Session.photos.copyPhoto(photo.ownerId, photo.id, photo.accessKey)
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        Program.toast(R.string.photo_saved_to_album);
                    }
                });
    }

    /**
     * If the fragment is detached there is no dialog and nothing happens. The position passed to
     * the listener is the one at the moment the dialog opens.
     */
    private void confirmDelete(Photo photo, int position) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.photo_deletion);
        dialog.setMessage(R.string.photo_deletion_question);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setPositiveButton(R.string.yes, new DeleteClickListener(this, photo, position));
        dialog.setNegativeButton(R.string.no, null);
        dialog.show();
    }

    /* Change menu visibility depending on the photo at the given position */
    private void updateMenuItems(int position) {
        // This guard covers a list that has not been read yet and an out-of-range page, such as
        // position 0 of an empty list.
        if (photos == null || position >= photos.size())
            return;
        Photo photo = photos.get(position);
        long userId = Session.getUserId();

        if (saveToAlbumItem != null)
            saveToAlbumItem.setVisible(photo.ownerId != userId);

        if (copyDescriptionItem != null)
            copyDescriptionItem.setVisible(!TextUtils.isEmpty(photo.text));

        // We can delete photo only if it's in our own album or our community's album
        boolean canDelete = ((photo.ownerId == userId || (photo.ownerId < 0 && photo.userId == userId)) &&
                (photo.albumId > 0 || photo.albumId == -7L || photo.albumId == -15L));

        // Menu items stay null until onCreateOptionsMenu runs, so each one is checked before use.
        if (deleteItem != null)
            deleteItem.setVisible(canDelete);

        if (getLikesItem != null)
            getLikesItem.setVisible(ParseBackend.hasAccess(photo, privacy));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no valid current photo the selection is reported as unhandled.
        if (photos == null || photos.isEmpty() || photoPager.getCurrentItem() >= photos.size())
            return false;

        Photo photo = photos.get(photoPager.getCurrentItem());
        if (photo == null)
            return false;

        switch (item.getItemId()) {
            case R.id.save:
                DocActions.downloadPhoto(getActivity(), photo);
                break;
            case R.id.saveToAlbum:
                saveToAlbum(photo);
                break;
            case R.id.send:
                // The photo travels as its JSON, which the chat parses back into a Photo.
                Navigator.sendTextToDialogs("photo", photo.json.toString());
                break;
            case R.id.delete:
                confirmDelete(photo, photoPager.getCurrentItem());
                break;
            case R.id.copyLink:
                Program.copyToClipboard("photo", photo.getPhotoUrl());
                break;
            case R.id.copyToClipboard:
                Program.copyToClipboard("photo_description", photo.text);
                Program.toast(R.string.text_copied);
                break;
            case R.id.getLikes:
                requestLikes();
                break;
            case R.id.liked:
                Navigator.openLikes("photo", photo.ownerId, photo.id);
                break;
            default:
                break;
        }
        // Any item, including ids not listed above, is reported as handled once a current photo
        // exists.
        return true;
    }

    @Override
    public void onStop() {
        // onPhotoTap may leave the toolbar hidden, so it is shown again when the screen stops.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null)
            ViewAnimator2.show(activity.findViewById(R.id.toolbar), false);
        super.onStop();
    }

    @Override
    public void onPhotoTap(ImageView view, float x, float y) {
        // togglePanel returns the panel's new visibility, and the toolbar is shown or hidden to
        // match it.
        boolean nowVisible = pagerAdapter.togglePanel();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            View header = activity.findViewById(R.id.toolbar);
            if (nowVisible)
                ViewAnimator2.show(header);
            else
                ViewAnimator2.hide(header);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Swipe gestures
        if (Math.abs(velocityY) < 800)
            return false;
        goBack();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Arguments must be present, since they are read without a null check.
        Bundle bundle = getArguments();
        startPosition = bundle.getInt("position", 0);
        privacy = bundle.getString("privacy");

        // The photos come from the "photo_feed" cache key, not from the arguments, so
        // DeleteCallback's removals change only this in-memory list.
        photos = CacheManager.getFileStorage().readList("photo_feed", Photo.class);
        pagerAdapter.setPhotoListeners(this, this);
        pagerAdapter.setPhotos(photos);

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.title_photo_feed);
            activity.getSupportActionBar().setSubtitle(null);
            activity.getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.black_gradient_background_top));
        }

        photoPager.setPageTransformer(false, new ParallaxPageTransformer(R.id.photo));
        photoPager.setAdapter(pagerAdapter);
        // The adapter is set first, so the start page can be selected.
        photoPager.setCurrentItem(startPosition);
        // setOnPageChangeListener replaces only the single legacy listener. The listener added in
        // onCreateView through addOnPageChangeListener still fires on every selection as well.
        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                startPosition = position;
                updateMenuItems(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.photo_feed, menu);

        saveToAlbumItem = menu.findItem(R.id.saveToAlbum);
        deleteItem = menu.findItem(R.id.delete);
        copyDescriptionItem = menu.findItem(R.id.copyToClipboard);
        getLikesItem = menu.findItem(R.id.getLikes);

        // Applies visibility for whatever page is current when the menu is built, because the page
        // listener only reacts to later selections.
        updateMenuItems(photoPager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The container's padding is cleared so the photos fill the screen.
        if (viewGroup != null)
            viewGroup.setPadding(0, 0, 0, 0);
        View root = layoutInflater.inflate(R.layout.fragment_photo_feed, viewGroup, false);
        photoPager = root.findViewById(R.id.photos);
        photoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Each newly selected page is refreshed through the adapter.
                pagerAdapter.refreshPage(position);
            }
        });
        return root;
    }
}
