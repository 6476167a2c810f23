/*
 * Screen where users spend coins to order likes on one of their photos. The photo comes from the
 * fragment arguments or the saved state, or else from the first item of a photos page request.
 * Tapping the photo opens the liked albums picker, and onResume reads the choice back from
 * Program.cachedAttachment. The slider is capped at the balance divided by the "getLike" price.
 * Submitting checks a configured minimum, calls createLikePhoto with the photo's owner and id, and
 * subtracts the returned cost from the balance. The photo and the picking flag are kept across
 * recreation through onSaveInstanceState.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

public class GetLikesFragment extends BaseExchangeFragment implements View.OnClickListener {
    ImageView photoView;
    TextView likesCountView;
    SeekBar countSeekBar;
    TextView requiredView;
    TextView actionButton;

    Photo photo;
    /**
     * True from opening the picker until onResume takes its result; it is saved so that a pick
     * still applies after the fragment is recreated.
     */
    private boolean pickingAttachment;

    private void submitExchange() {
        // No order can be placed until a photo is known.
        if (photo == null)
            return;

        if (countSeekBar.getProgress() < ParseBackend.getConfigInt("minLikesCount")) {
            Program.showToast(getString(R.string.min_likes, ParseBackend.getConfigInt("minLikesCount")));
            return;
        }

        showProgress();

        // The photo is identified by owner and id, and the slider value is the number of likes.
        // The onSuccess step takes the returned cost off the balance, and continueWith always
        // hides the progress dialog and reports either the fault or success.
        ParseBackend.createLikePhoto(photo.ownerId, photo.id, countSeekBar.getProgress()).onSuccess(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) {
                updateBalance(getBalance() - task.getResult(), true);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                hideProgress();
                if (task.isFaulted())
                    Program.showToast(task.getError().getMessage());
                else
                    Program.toast(R.string.order_is_placed);
                return null;
            }
        });
    }

    private void openAttachmentPicker() {
        // The flag is set before navigating so that onResume, on return, knows to look for a
        // picked attachment.
        pickingAttachment = true;

        Navigator.openLikedAlbums();
    }

    private void loadPhoto() {
        // Only the first item of the returned page is used as the photo.
        sendRequest(Session.photos.getPhotosPage(Session.getUserId(), -6, 1), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    // getJSONObject and getJSONArray throw when a key is missing, as does
                    // getJSONObject(0) on an empty array; the catch below only logs, so the photo
                    // stays null.
                    JSONArray array = result.json.getJSONObject("response").getJSONArray("items");
                    if (array == null)
                        return;

                    photo = new Photo(array.getJSONObject(0));
                    updateViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {
                Program.toast(R.string.request_error);
                super.onError(error);
            }
        });
    }

    private void updateViews() {
        if (photo == null)
            return;

        // The image URL is chosen for the photo quality set in Settings2.
        Glide.with(getActivity()).load(photo.getUrlForSize(Settings2.getPhotoQuality())).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(photoView);

        int likes = photo.likesCount;
        likesCountView.setText(likes > 0 ? Integer.toString(likes) : "");
        // The icon shows whether the user has already liked this photo.
        likesCountView.setCompoundDrawablesWithIntrinsicBounds(StatusIcons.getTintedIcon(photo.liked ? R.drawable.liked : R.drawable.like, Color.WHITE), null, null, null);
        likesCountView.setTextColor(Color.WHITE);

        // The maximum is the number of likes the balance can pay for, e.g. a balance of 30 at
        // price 5 gives 6.
        countSeekBar.setMax(getBalance() / ParseBackend.getConfigInt("getLike"));
        requiredView.setText("+" + Integer.toString(countSeekBar.getProgress()));
        requiredView.setCompoundDrawablesWithIntrinsicBounds(null, null, StatusIcons.getTintedIcon(R.drawable.liked, Color.WHITE), null);
        requiredView.setTextColor(Color.WHITE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // take over the photo chosen in the picker, if any
        if (pickingAttachment && Program.cachedAttachment != null && Program.cachedAttachment instanceof Photo) {
            if (ParseBackend.hasAccess((Photo) Program.cachedAttachment, "all"))
                photo = (Photo) Program.cachedAttachment;
            pickingAttachment = false;
            Program.cachedAttachment = null;
            updateViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (photo != null)
            outState.putString("photo", BundleCache.putObject(photo.json));
        outState.putBoolean("attachmentSelecting", pickingAttachment);
    }

    @Override
    protected void refreshContent() {
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(actionButton)) {
            submitExchange();
        } else if (v.equals(photoView)) {
            openAttachmentPicker();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            // The arguments supply the initial photo, and saved state overrides it when the
            // fragment is recreated.
            JSONObject photoJson = BundleCache.getJsonObject(getArguments().getString("photo"));
            if (savedInstanceState != null) {
                pickingAttachment = savedInstanceState.getBoolean("attachmentSelecting");
                photoJson = BundleCache.getJsonObject(savedInstanceState.getString("photo"));
            }

            if (photoJson != null)
                photo = new Photo(photoJson);
        } catch (Exception e) {
            // Any failure only logs and leaves the photo null, which leads to loadPhoto below.
            e.printStackTrace();
        }

        // The photo is restored before the superclass starts the balance fetch, because its
        // updateBalance ends in updateViews.
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.get_likes_on_photo);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }

        // The request is made only when neither the arguments nor the saved state gave a photo.
        if (photo == null)
            loadPhoto();
        else
            updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);

        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_get_likes_on_photo, container, false);
        photoView = v.findViewById(R.id.photo);
        photoView.setOnClickListener(this);
        likesCountView = v.findViewById(R.id.likes);
        requiredView = v.findViewById(R.id.required);
        countSeekBar = v.findViewById(R.id.count);
        countSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label tracks the slider live; the minimum is enforced only when the order is
                // submitted.
                requiredView.setText("+" + Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        actionButton = v.findViewById(R.id.action);
        // The button background is the exchange drawable tinted with the accent colour, and its
        // text uses the theme bar colour.
        actionButton.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.getAccentColor()));
        actionButton.setTextColor(ThemeHelper.getThemeBarColor());
        actionButton.setOnClickListener(this);

        return v;
    }
}
