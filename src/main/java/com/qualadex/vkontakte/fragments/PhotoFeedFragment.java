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

/**
 * Full-screen pager over the photo list cached under "photo_feed". Tapping a photo toggles the
 * toolbar and panel, a fast vertical fling closes the screen, and the menu adapts to the photo on
 * screen.
 */
public class PhotoFeedFragment extends BaseRequestFragment implements OnPhotoTapListener,
        OnSingleFlingListener {

    /**
     * Static, so the last viewed position is shared by every instance of this fragment and
     * outlives it. The page listener keeps it current.
     */
    public static int startPosition;
    List<Photo> photos;
    PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter();
    ViewPager photoPager;
    private MenuItem saveToAlbumItem;
    private MenuItem deleteItem;
    private MenuItem copyDescriptionItem;
    private MenuItem getLikesItem;
    private String privacy;

    /**
     * The progress dialog is dismissed only after the config task finishes. If that task faulted,
     * the exchange screen stays closed and the user sees an "unavailable" toast instead.
     */
    private void exchangeWithServer(final Photo photo, final ProgressDialog dialog) {

        // Check whether exchange service is online
        ParseBackend.getConfig().m(new Continuation<ParseConfig, Void>() {
            @Override
            public Void then(Task<ParseConfig> task) {
                dialog.dismiss();
                if (!task.z())
                    Navigator.openExchangeLikesPhoto(photo);
                else
                    Program.toast(R.string.exchange_server_unavailable);
                return null;
            }
        }, Task.k);

    }

    /**
     * Shows a non-cancelable progress dialog first. Every path below must dismiss it, either
     * directly or through exchangeWithServer.
     */
    private void requestLikes() {
        final Photo photo = photos.get(photoPager.getCurrentItem());
        final ProgressDialog dialog = new ProgressDialog(A());
        dialog.setTitle(R.string.wait);
        dialog.setMessage(a0(R.string.operation_in_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        if (ParseBackend.isLoggedIn()) {
            exchangeWithServer(photo, dialog);
            return;
        }

        // Make sure we have our user created
        ParseBackend.ensureVkUser().l(new Continuation<ParseUser, Task<ParseConfig>>() {
            @Override
            public Task<ParseConfig> then(Task<ParseUser> task) {
                if (task.z())
                    dialog.dismiss();
                else
                    exchangeWithServer(photo, dialog);
                return null;
            }
        });
    }

    private static void saveToAlbum(Photo photo) {
        Session.photos.copyPhoto(photo.ownerId, photo.photoId, photo.accessKey)
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        Program.toast(R.string.photo_saved_to_album);
                    }
                });
    }

    private void confirmDelete(Photo photo, int position) {
        FragmentActivity activity = A();
        if (activity == null)
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.q(R.string.photo_deletion);
        dialog.i(R.string.photo_deletion_question);
        dialog.f(android.R.drawable.ic_dialog_alert);
        dialog.o(R.string.yes, new DeleteClickListener(this, photo, position));
        dialog.k(R.string.no, null);
        dialog.t();
    }

    /* Change menu visibility depending on the photo at the given position */
    private void updateMenuItems(int position) {
        // Menu callbacks can arrive before the photos are read or after a delete has shrunk the
        // list, so an out-of-range position is ignored.
        if (photos == null || position >= photos.size())
            return;
        Photo photo = photos.get(position);
        long userId = Session.getUserId();

        if (saveToAlbumItem != null)
            saveToAlbumItem.setVisible(photo.ownerId != userId);

        if (copyDescriptionItem != null)
            copyDescriptionItem.setVisible(!TextUtils.isEmpty(photo.description));

        // We can delete photo only if it's in our own album or our community's album
        boolean canDelete = ((photo.ownerId == userId || (photo.ownerId < 0 && photo.fromId == userId)) &&
                (photo.albumId > 0 || photo.albumId == -7L || photo.albumId == -15L));

        if (deleteItem != null)
            deleteItem.setVisible(canDelete);

        if (getLikesItem != null)
            getLikesItem.setVisible(ParseBackend.hasAccess(photo, privacy));
    }

    @Override
    public boolean J0(MenuItem item) {
        // Guards against an empty list or a pager index left stale after a deletion.
        if (photos == null || photos.isEmpty() || photoPager.getCurrentItem() >= photos.size())
            return false;

        Photo photo = photos.get(photoPager.getCurrentItem());
        if (photo == null)
            return false;

        switch (item.getItemId()) {
            case R.id.save:
                DocActions.savePhoto(A(), photo);
                break;
            case R.id.saveToAlbum:
                saveToAlbum(photo);
                break;
            case R.id.send:
                // photo.url is dereferenced without a check, so sharing needs a photo with a URL.
                Navigator.shareToDialogs("photo", photo.url.toString());
                break;
            case R.id.delete:
                // The position is captured now, because the delete callback removes that exact
                // index later.
                confirmDelete(photo, photoPager.getCurrentItem());
                break;
            case R.id.copyLink:
                Program.copyToClipboard("photo", photo.getLink());
                break;
            case R.id.copyToClipboard:
                Program.copyToClipboard("photo_description", photo.description);
                Program.toast(R.string.text_copied);
                break;
            case R.id.getLikes:
                requestLikes();
                break;
            case R.id.liked:
                Navigator.openLikes("photo", photo.ownerId, photo.photoId);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void T0() {
        // Resets the toolbar animation state so other screens never inherit a toolbar hidden by
        // this screen's tap toggle.
        AppCompatActivity activity = (AppCompatActivity) A();
        if (activity != null)
            ViewAnimator2.reset(activity.findViewById(R.id.toolbar), false);
        super.T0();
    }

    @Override
    public void n(ImageView view, float x, float y) {
        // The toolbar follows the adapter's panel state, so the two stay in step.
        boolean nowVisible = pagerAdapter.togglePanel();
        AppCompatActivity activity = (AppCompatActivity) A();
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
    public void p0(Bundle savedInstanceState) {
        Bundle bundle = F();
        startPosition = bundle.getInt("position", 0);
        privacy = bundle.getString("privacy");

        // The list comes from file storage rather than the arguments. The screen that opens this
        // fragment must write "photo_feed" beforehand.
        photos = CacheManager.getFileStorage().readList("photo_feed", Photo.class);
        pagerAdapter.setPhotoListeners(this, this);
        pagerAdapter.setPhotos(photos);

        super.p0(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) A();
        if (activity != null) {
            activity.z().A(R.string.title_photo_feed);
            activity.z().z(null);
            activity.z().r(activity.getResources().getDrawable(R.drawable.black_gradient_background_top));
        }

        photoPager.N(false, new ParallaxPageTransformer(R.id.photo));
        photoPager.setAdapter(pagerAdapter);
        // Set after the adapter is attached, because the pager can only move to pages its adapter
        // knows about.
        photoPager.setCurrentItem(startPosition);
        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void d(int position) {
                startPosition = position;
                updateMenuItems(position);
            }

            @Override
            public void a(int i, float v, int i2) {
            }

            @Override
            public void c(int i) {
            }
        });
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        C1(true);
    }

    @Override
    public void y0(Menu menu, MenuInflater inflater) {
        super.y0(menu, inflater);
        inflater.inflate(R.menu.photo_feed, menu);

        saveToAlbumItem = menu.findItem(R.id.saveToAlbum);
        deleteItem = menu.findItem(R.id.delete);
        copyDescriptionItem = menu.findItem(R.id.copyToClipboard);
        getLikesItem = menu.findItem(R.id.getLikes);

        // Menu items only exist once the menu is inflated, so visibility is applied here as well
        // as on page changes.
        updateMenuItems(photoPager.getCurrentItem());
    }

    @Override
    public View z0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (viewGroup != null)
            viewGroup.setPadding(0, 0, 0, 0);
        View root = layoutInflater.inflate(R.layout.fragment_photo_feed, viewGroup, false);
        photoPager = root.findViewById(R.id.photos);
        photoPager.b(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void d(int position) {
                super.d(position);
                // Refreshes each page as it becomes selected.
                pagerAdapter.refreshPage(position);
            }
        });
        return root;
    }
}
