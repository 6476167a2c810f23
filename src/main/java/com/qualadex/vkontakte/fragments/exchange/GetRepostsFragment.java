/*
 * Lets the user order reposts of one post, paid in coins. onActivityCreated rebuilds the Post from
 * the "post" argument through BundleCache. updateViews then shows one of two things: the post with
 * a count slider, a "+N" label and an order button, or, when no post was given, only a description
 * text. Moving the slider updates the label, and the button calls placeOrder. placeOrder checks
 * the configured minimum, asks ParseBackend to create the order, and subtracts the returned amount
 * from the balance on the UI thread.
 */
package com.qualadex.vkontakte.fragments.exchange;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.ParseBackend;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

public class GetRepostsFragment extends BaseExchangeFragment implements View.OnClickListener {

    /**
     * Post being promoted. It stays null when the argument string is missing or empty or
     * BundleCache returns no object, and then every order control stays hidden.
     */
    Post post;

    TextView descriptionView;
    ViewGroup postContainer;
    TextView requiredView;
    SeekBar countSeekBar;
    TextView actionButton;


    /**
     * Without a post nothing happens. The slider progress is the requested count and must reach
     * the remote "minRepostsCount" setting: with a minimum of 10 and progress 7, only a toast is
     * shown. The integer returned by createRepost is subtracted from the balance, so it is the
     * amount charged, not the count.
     */
    private void placeOrder() {
        if (post == null)
            return;

        if (countSeekBar.getProgress() < ParseBackend.getConfigInt("minRepostsCount")) {
            Program.showToast(getString(R.string.min_reposts, ParseBackend.getConfigInt("minRepostsCount")));
            return;
        }

        // The progress indicator stays up until the continueWith step below, which runs on every
        // outcome.
        showProgress();

        ParseBackend.createRepost(post.ownerId, post.id, countSeekBar.getProgress())
                .onSuccess(new Continuation<Integer, Void>() {
            @Override
            public Void then(Task<Integer> task) {
                // Runs only when createRepost succeeded, and on the UI thread because
                // updateBalance touches the UI.
                updateBalance(getBalance() - task.getResult(), true);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR)
                .continueWith(new Continuation<Void, Void>() {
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

    /**
     * The post, slider, label and button share one visibility. INVISIBLE keeps their layout space,
     * so the description text can show in their place.
     */
    private void updateViews() {
        int post_visibility = View.INVISIBLE;
        if (post != null)
            post_visibility = View.VISIBLE;


        postContainer.setVisibility(post_visibility);
        countSeekBar.setVisibility(post_visibility);
        requiredView.setVisibility(post_visibility);
        actionButton.setVisibility(post_visibility);

        if (post != null) {
            // The post is bound at the smaller screen dimension, so its size is the same in either
            // orientation.
            PostBinder.bindPost(postContainer, post, Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels));
            // The slider's maximum is how many units the balance can pay for at the "getRepost"
            // rate. With a balance of 100 and a rate of 5 the maximum is 20. Integer division
            // rounds down, and the rate must not be zero.
            countSeekBar.setMax(getBalance() / ParseBackend.getConfigInt("getRepost"));
            // The label is refreshed here because the slider listener only fires on changes, not
            // for the current value.
            requiredView.setText("+" + Integer.toString(countSeekBar.getProgress()));
            descriptionView.setVisibility(View.INVISIBLE);
        } else {
            descriptionView.setText(getString(R.string.get_reposts_description) +
                    getString(R.string.get_reposts));
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void refreshContent() {
        // Re-running updateViews recomputes the slider maximum from whatever the balance is now.
        updateViews();
    }


    @Override
    public void onClick(View v) {
        if (v.equals(actionButton))
            placeOrder();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The argument string is handed to BundleCache.getJsonObject. A missing or empty string,
        // or a null result, leaves post null.
        String json = getArguments().getString("post");
        if (!TextUtils.isEmpty(json)) {
            JSONObject j = BundleCache.getJsonObject(json);
            if (j != null)
                post = new Post(j);
        }

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // getActivity can be null when the fragment is detached, so the action bar is only set up
        // when an activity exists.
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.get_reposts);
            activity.getSupportActionBar().setSubtitle(R.string.nav_menu_like_exchange);
            ThemeHelper.applyActionBarBackground(activity);
        }

        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pads the container by the action bar height so the content starts below the bar.
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_get_reposts, container, false);
        descriptionView = (TextView) view.findViewById(R.id.desc);
        postContainer = (ViewGroup) view.findViewById(R.id.postView);
        requiredView = (TextView) view.findViewById(R.id.required);
        // The tinted share icon is drawn at the end of the count label, in the accent color like
        // the text.
        requiredView.setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                StatusIcons.getTintedIcon(R.drawable.share, ThemeColors.getAccentColor()),
                null);
        requiredView.setTextColor(ThemeColors.getAccentColor());

        countSeekBar = (SeekBar) view.findViewById(R.id.count);
        // Keeps the "+N" label in step with the slider, both for user drags and for programmatic
        // changes.
        countSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                requiredView.setText("+" + Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        actionButton = (TextView) view.findViewById(R.id.action);

        // The button background is the exchange drawable tinted with the accent color, with
        // bar-colored text on top.
        actionButton.setBackgroundDrawable(StatusIcons.getTintedIcon(R.drawable.exchange_button, ThemeColors.getAccentColor()));
        actionButton.setTextColor(ThemeHelper.getThemeBarColor());
        actionButton.setOnClickListener(this);

        return view;
    }
}
