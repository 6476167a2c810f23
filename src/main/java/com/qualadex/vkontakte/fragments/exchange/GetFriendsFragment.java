/*
 * Screen where users spend coins to order new friends for their own page. It shows their photo and
 * friend count from a cached full profile, which an API request then refreshes. A slider is capped
 * at the number of friends the balance can pay for. The action button checks a configured minimum,
 * shows progress and calls ParseBackend.createFriend. It then subtracts the returned cost from the
 * balance and reports the outcome in a toast. Balance changes come back through refreshContent,
 * which reruns updateViews.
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
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.UserProfile;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

public class GetFriendsFragment extends BaseExchangeFragment implements View.OnClickListener {
    /**
     * View fields are bound in onCreateView and are only valid while the view exists.
     */
    ImageView photoView;
    TextView friendsCountView;
    SeekBar countSeekBar;
    TextView requiredView;
    TextView actionButton;

    /**
     * Full profile of the current user; taken from the cache first and replaced when the profile
     * request returns.
     */
    UserProfile profile;

    private void submitExchange() {
        // The slider value is the number of friends to order; below the configured minimum the
        // user only gets a toast showing that minimum.
        if (countSeekBar.getProgress() < ParseBackend.getConfigInt("minFriendsCount")) {
            Program.showToast(getString(R.string.min_friends, ParseBackend.getConfigInt("minFriendsCount")));
            return;
        }

        showProgress();

        // The onSuccess step runs only when createFriend succeeds, and its result is treated as
        // the number of coins spent. continueWith runs in every case and receives a fault from
        // either step, so the progress dialog is always hidden.
        ParseBackend.createFriend(Session.getUserId(), countSeekBar.getProgress()).onSuccess(new Continuation<Integer, Void>() {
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

    private void loadProfile() {
        sendRequest(Session.users.getFullProfile(Session.getUserId()), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    // optJSONObject returns null for a missing key, so a reply without "response"
                    // leaves the views unchanged.
                    JSONObject response = result.json.optJSONObject("response");
                    if (response == null)
                        return;

                    JSONObject profileArray = response.optJSONObject("profile");
                    // Without a "profile" object the previous profile is kept, but the views are
                    // still refreshed.
                    if (profileArray != null) {
                        profile = new UserProfile(profileArray);
                        // Caching lets the next opening of this screen show the profile before any
                        // request returns.
                        CacheManager.getUserFullCache().saveUserFull(profile);
                    }
                    updateViews();
                } catch (Exception e) {
                    e.printStackTrace();
                    Program.toast(R.string.request_error);
                }
            }

            @Override
            public void onError(ApiError error) {
                Program.toast(R.string.request_error);
                // After the toast the error is passed on to the callback's default handling.
                super.onError(error);
            }
        });
    }

    private void updateViews() {
        // Nothing is drawn until a profile is known, whether from the cache or from the request.
        if (profile == null)
            return;

        Glide.with(getActivity()).load(profile.photo100).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(photoView);

        int friends = profile.counters.friends;
        // Zero friends shows an empty label rather than "0".
        friendsCountView.setText(friends > 0 ? Integer.toString(friends) : "");
        friendsCountView.setCompoundDrawablesWithIntrinsicBounds(StatusIcons.getTintedIcon(R.drawable.friend_24, Color.WHITE), null, null, null);
        friendsCountView.setTextColor(Color.WHITE);

        // The slider maximum is the most friends the balance can pay for at the "getFriend" price,
        // e.g. balance 50 at price 4 gives 12.
        countSeekBar.setMax(getBalance() / ParseBackend.getConfigInt("getFriend"));
        // setMax clamps the slider progress to the new maximum first, so the label shows the
        // clamped value, e.g. "+7".
        requiredView.setText("+" + Integer.toString(countSeekBar.getProgress()));
        requiredView.setCompoundDrawablesWithIntrinsicBounds(null, null, StatusIcons.getTintedIcon(R.drawable.subscriber_24, Color.WHITE), null);
        requiredView.setTextColor(Color.WHITE);
    }

    @Override
    protected void refreshContent() {
        updateViews();
    }

    @Override
    public void onClick(View v) {
        // Only the action button starts an order.
        if (v.equals(actionButton)) {
            submitExchange();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cached profile is read before super.onActivityCreated starts the balance fetch, so a
        // balance update can already draw it.
        profile = CacheManager.getUserFullCache().getUserFull(Session.getUserId());

        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The action bar is assumed to exist in the host activity.
            activity.getSupportActionBar().setTitle(R.string.get_friends_on_page);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }

        loadProfile();

        if (profile == null)
            loadProfile();
        else
            updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Top padding equal to the action bar height keeps the content below the bar.
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);

        // The superclass call creates the balance counter used by the options menu; its null
        // return is ignored.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_get_friends, container, false);
        photoView = v.findViewById(R.id.photo);
        photoView.setOnClickListener(this);
        friendsCountView = v.findViewById(R.id.friends);
        requiredView = v.findViewById(R.id.required);
        countSeekBar = v.findViewById(R.id.count);
        countSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the slider live; the minimum is checked only on submit.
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
        // The button background is the exchange drawable tinted with the theme accent colour.
        actionButton.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.getAccentColor()));
        actionButton.setTextColor(ThemeHelper.getThemeBarColor());
        actionButton.setOnClickListener(this);

        return v;
    }
}
