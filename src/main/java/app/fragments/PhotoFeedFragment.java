/*
 * Full-screen photo viewer that pages through the photo list cached under "photo_feed", starting
 * at the "position" argument. The pager, its adapter and the options menu all work from the photos
 * list. The static currentPosition follows every page change, so the menu state matches the photo
 * on screen. Taps toggle the overlay and toolbar, and strong vertical flings go back. Menu actions
 * copy, share, save, report or delete the current photo through Session.api. A deletion is
 * confirmed in a dialog and finished by DeleteClickListener and DeleteCallback, which edit photos
 * and the pager directly.
 */
package app.fragments;

import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import api.ApiRequest;
import api.ApiResponse;
import api.Session;

import app.adapter.PhotoPagerAdapter;
import app.attachments.DownloadHelper;
import app.cache.CacheManager;
import app.pager.PhotoPageTransformer;
import app.ui.Navigator;
import app.ui.ViewVisibility;
import app.vk.model.Photo;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import media.gesture.PhotoFlingListener;
import media.gesture.PhotoTapListener;

import java.util.List;

public class PhotoFeedFragment extends BaseFragment
        implements PhotoTapListener, PhotoFlingListener {

    /**
     * Package-visible and final so DeleteCallback can reattach this same adapter after removing a
     * photo.
     */
    final PhotoPagerAdapter photoAdapter = new PhotoPagerAdapter();
    /**
     * DeleteCallback removes entries from this list by index.
     */
    List<Photo>      photos;
    private int         startPosition;
    /**
     * Package-visible so DeleteCallback can detach, reattach and reposition it.
     */
    ViewPager        photoPager;
    private String      privacy;

    /**
     * Index of the chosen report reason; showReportDialog resets it to 0 so it matches the
     * preselected item.
     */
    private int reportChoice = 0;

    private MenuItem saveToAlbumItem;
    private MenuItem deleteItem;
    private MenuItem copyItem;
    private MenuItem reportItem;

    /**
     * Static, so it outlives this instance; it is set from the arguments and then on every
     * selected page.
     */
    public static int currentPosition;


    // OVERRIDES

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle args = G();
        // Both start at the same index; startPosition then stays fixed while currentPosition
        // follows paging.
        startPosition = currentPosition = args.getInt("position", 0);
        privacy = args.getString("privacy");

        // Reloaded from the file cache on every call; the menu code treats a null list as having
        // no photos.
        photos = CacheManager.getFileCache().load("photo_feed", Photo.class);
        photoAdapter.setListeners(this, this);
        photoAdapter.setPhotos(photos);

        // The adapter gets its data before super runs and before the pager receives the adapter.
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.title_photo_feed);
        setSubtitle(null);

        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null)
            activity.getSupportActionBar().r(activity.getResources().getDrawable(R.drawable.black_gradient_background_top));

        // The page transformer, keyed to R.id.photo, is installed before the adapter is attached.
        photoPager.N(false, new PhotoPageTransformer(R.id.photo));
        photoPager.setAdapter(photoAdapter);
        photoPager.setCurrentItem(currentPosition);

        photoPager.setOnPageChangeListener(new ViewPager.j_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {}

            @Override public void b(int position) {}

            // Keeps the static index and the menu items in step with the selected page.
            @Override
            public void c(int position) {
                PhotoFeedFragment.currentPosition = position;
                updateMenuItems(position);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        R1(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.photo_feed, menu);

        saveToAlbumItem = menu.findItem(R.id.saveToAlbum);
        deleteItem = menu.findItem(R.id.delete);
        copyItem = menu.findItem(R.id.copyToClipboard);
        reportItem = menu.findItem(R.id.report);
        // The items are looked up again whenever the menu is built, then sized to the current
        // page; updateMenuItems null-checks them for calls made before this runs.
        updateMenuItems(photoPager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container's padding so the photos fill it.
        if (container != null) container.setPadding(0, 0, 0, 0);
        View root = inflater.inflate(R.layout.fragment_photo_feed, container, false);

        photoPager = (ViewPager)root.findViewById(R.id.photos);
        // Refreshes each selected page by index; this is separate from the menu listener set in
        // onActivityCreated.
        photoPager.b(new ViewPager.n_2() {
            @Override
            public void c(int position) {
                super.c(position);
                photoAdapter.refreshPhoto(position);
            }
        });
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty list or an out-of-range current index stops any action, for example after a
        // deletion shrinks the list.
        if (photos == null || photos.isEmpty() || photoPager.getCurrentItem() >= photos.size())
            return false;

        final Photo photo = photos.get(photoPager.getCurrentItem());
        if (photo == null) return false;

        switch (item.getItemId()) {
            case R.id.copyLink:
                Program.copyToClipboard("photo", photo.getPageUrl());
                return true;

            case R.id.copyToClipboard:
                Program.copyToClipboard("photo_description", photo.text);
                Program.showToastResource(R.string.text_copied);
                return true;

            case R.id.delete:
                confirmDelete(photo, photoPager.getCurrentItem());
                return true;

            case R.id.liked:
                Navigator.openLikes("photo", photo.ownerId, photo.id);
                return true;

            case R.id.report:
                showReportDialog(photo);
                return true;

            case R.id.save:
                DownloadHelper.downloadPhoto(B(), photo);
                return true;

            case R.id.saveToAlbum:
                saveToAlbum(photo);
                return true;

            case R.id.send:
                // Shares the photo's JSON as a string, not just its id.
                Navigator.shareObjectsToDialogs("photo", photo.json.toString());
                return true;
        }
        // Unmatched ids also return true.
        return true;
    }

    @Override
    public void f1() {
        // Hides the toolbar with an animation before super.f1 runs.
        AppCompatActivity activity = (AppCompatActivity)B();
        if (activity != null)
            ViewVisibility.setVisibleWithAnimation(activity.findViewById(R.id.toolbar), false);
        super.f1();
    }

    @Override
    public void onPhotoTap(ImageView view, float x, float y) {
        // toggleOverlay's result sets the toolbar: true shows it, false hides it, in both cases
        // without animation.
        boolean toolbarVisible = photoAdapter.toggleOverlay();

        AppCompatActivity activity = (AppCompatActivity)B();
        if (activity != null) {
            View toolbar = activity.findViewById(R.id.toolbar);
            if (toolbarVisible)
                ViewVisibility.setVisible(toolbar);
            else
                ViewVisibility.setInvisible(toolbar);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flings with a vertical speed of at least 800, up or down, go back; slower ones
        // return false.
        if (Math.abs(velocityY) < 800) return false;
        goBack();
        return true;
    }


    // PRIVATE

    private void confirmDelete(Photo photo, int index) {
        // No dialog is shown when B() is null.
        FragmentActivity activity = B();

        if (activity == null)
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert
            .q(R.string.photo_deletion)
            .i(R.string.photo_deletion_question)
            .f(android.R.drawable.ic_dialog_alert);
        // The yes button passes the photo and its pager index to DeleteClickListener;
        // DeleteCallback later removes the photo at that index.
        alert.n(
                R.string.yes, new DeleteClickListener(this, photo, index));
        alert
            .k(R.string.no, null)
            .t();
    }

    private static void saveToAlbum(Photo photo) {
        // Static because it uses no fragment state. The request runs directly rather than through
        // addRequest, and the toast comes from onResponse.
        Session.api.copyPhoto(photo.ownerId, photo.id, photo.accessKey).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                Program.showToastResource(R.string.photo_saved_to_album);
            }
        });
    }

    private void showReportDialog(Photo photo) {
        AlertDialog.Builder alert = new AlertDialog.Builder(B());
        alert
            .q(R.string.action_report)
            .k(R.string.action_cancel, null);

        // The field outlives earlier dialogs, so it is reset to match preselected item 0.
        reportChoice = 0;
        alert.o(R.array.reportPhoto, 0,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reportChoice = which;
                }
            });

        // The report button reads reportChoice when pressed, so the last reason tapped is the one
        // sent.
        final AlertDialog reportDialog = alert.a();
        reportDialog.p(DialogInterface.BUTTON_POSITIVE, i0(R.string.action_report),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addRequest(Session.api.reportPhoto(photo.ownerId, photo.id, reportChoice),
                                new ApiRequest.ApiCallback() {
                                    @Override
                                    public void onResponse(ApiResponse response) {
                                        Program.showToastResource(R.string.reportSent);
                                    }
                                });
                    }
                });
        reportDialog.show();
    }

    private void updateMenuItems(int position) {
        // No change when the list is missing or the page index is past its end.
        if (photos == null || position >= photos.size())
            return;

        Photo photo = photos.get(position);

        long userId = Session.getUserId();
        // The photo counts as the user's when they own it, or when its owner id is negative and
        // its userId is theirs. For example, ownerId -5 with userId equal to the session id counts
        // as theirs.
        boolean mine = photo.ownerId == userId || (photo.ownerId < 0 && photo.userId == userId);

        if (saveToAlbumItem != null)
            saveToAlbumItem.setVisible(photo.ownerId != userId);

        if (copyItem != null)
            copyItem.setVisible(!TextUtils.isEmpty(photo.text));

        if (deleteItem != null)
            deleteItem.setVisible(mine && (photo.albumId > 0 || photo.albumId == -7L || photo.albumId == -15L));

        if (reportItem != null)
            reportItem.setVisible(photo.ownerId != Session.getUserId());
    }

}
