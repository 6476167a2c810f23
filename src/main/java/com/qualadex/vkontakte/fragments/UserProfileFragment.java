/*
 * Shows one user's profile as a header above the wall list that BaseWallFragment provides, and
 * handles the actions on that profile. The full profile is loaded into `user` from the cache in
 * onCreate and then from the network in loadUser. updateViews redraws the header from it and ends
 * with updateMenu and updateActionButtons, so the menu and the header buttons read the same flags.
 * Each action handler sends a request and, on success, changes `user`, usually writes it back to
 * the user full cache, and refreshes the menu or buttons. On the owner's own profile, a new avatar
 * goes through picker or camera, then a square crop, then a background upload whose progress
 * arrives as broadcasts. ownerId and isOwnProfile must be set in onCreate before anything else
 * runs, and the header views exist only after onCreateView.
 */
package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.CityItem;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.model.UserProfile;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.ui.UploadProgressView;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.OrderHistory;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ImageTransforms.BlurTransform;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileFragment extends BaseWallFragment
{
	/**
	 * Null until it is found in the cache in onCreate or loaded by loadUser. Public handlers
	 * return early on null; addFriend and removeFriend are reached only through
	 * friendshipClickListener, which has already checked it.
	 */
	private UserProfile user;
	/**
	 * Camera output file returned by AttachmentPicker.openCamera; kept so onActivityResult can
	 * pass it to getPickedUris when the camera returns.
	 */
	private File photoFile;
	/**
	 * Set once in onCreate by comparing ownerId with the session user id; most menu and button
	 * visibility depends on it.
	 */
	private boolean isOwnProfile;
	/**
	 * Guards openProfilePhotos against starting a second request while one is pending; cleared in
	 * both the response's finally block and onError.
	 */
	private boolean isLoadingHistory;

	/**
	 * Menu item references are null until onCreateOptionsMenu runs; updateMenu null-checks each
	 * one except goUpItem, which goes straight to scrollController.
	 */
	private MenuItem clearItem;
	private MenuItem goUpItem;
	private MenuItem notifyItem;
	private MenuItem faveItem;
	private MenuItem messageItem;
	private MenuItem friendshipItem;
	private MenuItem postItem;
	private MenuItem sketchItem;
	private MenuItem statusItem;
    private MenuItem lockItem;
	private MenuItem showNewsItem;

	/**
	 * All header views are looked up in onCreateView; updateViews uses most of them without null
	 * checks, so it must not run before that.
	 */
	private ImageView photoView;
	private ImageView blurredPhotoView;
	private UploadProgressView uploadProgress;
	private TextView statusView;
	private ImageView lockIcon;
	private AppCompatTextView postponedView;
	private AppCompatTextView postButton;
	private AppCompatTextView sketchButton;
	private View serviceButtons;
	private LinearLayout publishButtons;

	private ImageView messageButton;
	private ImageView likeButton;
	private ImageView friendshipButton;

	/**
	 * Each counter is a group that holds a R.id.title and a R.id.value TextView, filled and given
	 * click handlers in updateViews.
	 */
	private ViewGroup photosCounter;
	private ViewGroup friendsCounter;
	private ViewGroup groupsCounter;
	private ViewGroup followersCounter;
	private ViewGroup interestingCounter;
	private ViewGroup commonFriendsCounter;

	/**
	 * Toggles favorite status: the current isFavorite flag picks between removeUser and addUser.
	 * The new state is then taken from the method name of the request that actually succeeded, so
	 * a successful fave.addUser gives true and a removeUser gives false.
	 */
	private OnClickListener faveClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (user == null) return;

			ApiRequest request = user.isFavorite
					? Session.faveMethods.removeUser(user.id)
					: Session.faveMethods.addUser(user.id);

			sendRequest(request, new ApiRequest.ApiCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					user.setFavorite(response.request.method.equalsIgnoreCase("fave.addUser"));
					CacheManager.getUserFullCache().saveUserFull(user);
					// The cache is already updated at this point, so returning before the header
					// views exist still keeps the new state for the next draw.
					if (likeButton == null) return;

					updateMenu();
					updateActionButtons();

					// Both messages are chosen by sex, and the toast uses the flag as just
					// updated: after an add, isFavorite is true, so fId with the first name is
					// shown.
					final int fId = user.sex == User.Sex.Female
							? R.string.user_added_to_favorites_female
							: R.string.user_added_to_favorites_male;

                    final int muId = user.sex == User.Sex.Female
                            ? R.string.user_deleted_from_favorites_female
                            : R.string.user_deleted_from_favorites_male;

                    Program.showToast(getString(user.isFavorite ? fId : muId, user.firstName));
				}
			});
		}
	};

	/**
	 * Also called from onOptionsItemSelected with a null view, so it must not touch v. On the own
	 * profile it opens the dialog list; otherwise it opens the conversation with ownerId.
	 */
	private OnClickListener messageClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (isOwnProfile)
				Navigator.openDialogs(false);
			else
				Navigator.openMessages(ownerId, false);
		}
	};

	/**
	 * A non-friend is added at once. Removing an existing friend first asks for confirmation, and
	 * only the positive button calls removeFriend. The menu calls this with a null view.
	 */
	private OnClickListener friendshipClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (user == null) return;

			if (!user.isFriend)
				addFriend();
			else
			{
				FragmentActivity activity = getActivity();
				// getActivity is null once the fragment is detached; no dialog is shown then.
				if (activity == null) return;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.question_title_delete_from_friends);
				builder.setMessage(getString(R.string.question_delete_from_friends, user.firstName));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						removeFriend();
					}
				});
				builder.setNegativeButton(R.string.action_cancel, null);
				builder.show();
			}
		}
	};

	/**
	 * Another user's avatar opens their profile photos directly. The own avatar opens a three-item
	 * chooser: gallery upload, camera, or open photos.
	 */
	private OnClickListener avatarClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (!isOwnProfile)
				openProfilePhotos();
			else
			{
				// The dialog is built on the session's current activity rather than getActivity(),
				// and nothing happens when there is none.
				Activity activity = Session.getCurrentActivity();
				if (activity == null) return;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.title_profile_photo);
				final ArrayAdapter adapter = new ArrayAdapter<String>(activity, R.layout.item_dialog_select);
				adapter.add(activity.getString(R.string.upload_from_gallery));
				adapter.add(activity.getString(R.string.photo_from_camera));
				adapter.add(activity.getString(R.string.open));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// These indices must match the order of the adapter.add calls above;
						// reordering either side sends taps to the wrong action.
						final int WHICH_UPLOAD = 0;
						final int WHICH_CAMERA = 1;
						final int WHICH_OPEN_PHOTO = 2;

						switch (which)
						{
							case WHICH_UPLOAD:
								AttachmentPicker.openImagePicker(UserProfileFragment.this);
								break;
							case WHICH_CAMERA:
								// The returned file must be kept, because onActivityResult needs
								// it to find the camera image.
								photoFile = AttachmentPicker.openCamera(UserProfileFragment.this);
								break;
							case WHICH_OPEN_PHOTO:
								openProfilePhotos();
								break;
						}
					}
				});
				builder.show();
			}

		}
	};

	/**
	 * Requests the full profile. The response object may hold cities, users and profile: cities
	 * and users are stored in their caches first, then the profile replaces `user` and is cached.
	 * A JSON error is printed and swallowed, which leaves the earlier `user` and views as they
	 * were.
	 */
	private void loadUser()
	{
		sendRequest(Session.users.getFullProfile(ownerId), new ApiRequest.ApiCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				try
				{
					JSONObject obj = response.json.optJSONObject("response");
					// A response without a "response" object changes nothing and does not redraw.
					if (obj == null) return;

					JSONArray jsonArray = obj.optJSONArray("cities");
					if (jsonArray != null)
						for (int i = 0; i < jsonArray.length(); i++)
							CacheManager.getCityCache().saveCity(new CityItem(jsonArray.getJSONObject(i)));

					jsonArray = obj.optJSONArray("users");
					if (jsonArray != null)
						for (int i = 0; i < jsonArray.length(); i++)
							CacheManager.getUserCache().saveUser(new User(jsonArray.getJSONObject(i)));

					obj = obj.optJSONObject("profile");
					if (obj != null)
					{
						user = new UserProfile(obj);
						CacheManager.getUserFullCache().saveUserFull(user);
					}

					// Runs even when "profile" was absent; a user taken earlier from the cache is
					// then redrawn unchanged, and a null user makes updateViews return.
					updateViews();

					// если это наш профиль, обновить черновики
					if (ownerId == Session.getUserId())
						DraftStore.refreshDrafts();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the status of the session user, never of ownerId, so it is only offered on the own
	 * profile. The local copy and cache change only after the server accepts it, and then the
	 * header is redrawn.
	 */
	private void updateStatus(final String status)
	{
		sendRequest(Session.status.setStatus(Session.getUserId(), status), new ApiRequest.ApiCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				if (user == null) return;
				user.status = status;
				CacheManager.getUserFullCache().saveUserFull(user);
				updateViews();
			}
		});
	}

	/**
	 * Sole place where menu visibility and titles are set; it is called after every change to the
	 * user's flags and on menu creation. It works with a null user. For example, on another user's
	 * profile before loading, friendship, message and post are hidden, while fave, lock and notify
	 * stay visible with their "add", "lock" and "notify" titles.
	 */
	private void updateMenu()
	{
		// Visibility of the go-up item follows the scroll position tracked by scrollController;
		// onScrollOffset refreshes it the same way.
		scrollController.setVisibleIfScrolledPast(goUpItem, 1);
		if (friendshipItem != null)
		{
			// Example: for a friend who has not blacklisted us, the item is visible and titled
			// "delete from friends"; once blacklisted, it is hidden whatever isFriend says.
			friendshipItem.setVisible(!isOwnProfile && user != null && !user.isBlacklisted);
			friendshipItem.setTitle(user != null && user.isFriend
					? R.string.action_delete_from_friends
					: R.string.action_add_to_friends);
		}

		if (faveItem != null)
		{
			faveItem.setVisible(!isOwnProfile);
			faveItem.setTitle(user != null && user.isFavorite
					? R.string.action_delete_from_favorites
					: R.string.action_add_to_favorites);
		}

		if (messageItem != null)
			messageItem.setVisible(!isOwnProfile && user != null &&
					!user.isBlacklisted && user.canWritePrivateMessage && !user.isBlacklistedByMe);

		// Posting and sketching are always offered on the own profile, even before the user loads;
		// for others, canPost is needed and the owner must not have blacklisted us.
		if (postItem != null)
			postItem.setVisible(isOwnProfile || (user != null && user.canPost && !user.isBlacklisted));

		if (sketchItem != null)
			sketchItem.setVisible(isOwnProfile || (user != null && user.canPost && !user.isBlacklisted));

		if (statusItem != null)
			statusItem.setVisible(isOwnProfile);

		if (lockItem != null)
		{
			lockItem.setVisible(!isOwnProfile);
			lockItem.setTitle(user != null && user.isBlacklistedByMe
					? R.string.action_unlock
					: R.string.action_lock);
		}

		if (notifyItem != null)
		{
			notifyItem.setVisible(!isOwnProfile);
			notifyItem.setTitle(user != null && user.isSubscribed
					? R.string.action_dont_notify_new_posts
					: R.string.action_notify_new_posts);

		}

		if (showNewsItem != null)
			showNewsItem.setVisible(!isOwnProfile);

		if (clearItem != null)
			clearItem.setVisible(isOwnProfile);
	}

	/**
	 * Header buttons offer only actions not yet done. Friendship shows only for a non-friend, so
	 * removal goes through the menu, and like shows only while the user is not a favorite.
	 * Listeners are reattached on every call.
	 */
	private void updateActionButtons()
	{
		if (user == null) return;

		if (friendshipButton != null)
		{
			friendshipButton.setVisibility(!isOwnProfile && !user.isFriend && !user.isBlacklisted ? View.VISIBLE : View.GONE);
			friendshipButton.setOnClickListener(friendshipClickListener);
		}

		if (likeButton != null)
		{
			likeButton.setVisibility(!isOwnProfile && !user.isFavorite ? View.VISIBLE : View.GONE);
			likeButton.setOnClickListener(faveClickListener);
		}

		if (messageButton != null)
		{
			// Unlike the menu item, this button ignores isOwnProfile; on the own profile it leads
			// to the dialog list through messageClickListener.
			messageButton.setVisibility(!user.isBlacklisted && user.canWritePrivateMessage && !user.isBlacklistedByMe ? View.VISIBLE : View.GONE);
			messageButton.setOnClickListener(messageClickListener);
		}
	}

    /**
     * The title is a fixed string on the own profile and the full name otherwise. The subtitle is
     * the online-status text, preceded by a status icon when StatusIcons returns one.
     */
    private void updateTitle()
    {
        if (user == null) return;

        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null)
        {
            if (isOwnProfile)
                activity.getSupportActionBar().setTitle(R.string.nav_menu_profile);
            else
                activity.getSupportActionBar().setTitle(user.getFullName());

            // The icon is drawn over a single space character: after the first append the span
            // covers index 0 to 1, and the second space separates it from the text. The result is
            // icon, space, then the text from getOnlineStatus.
            final SpannableStringBuilder status = new SpannableStringBuilder();
            Drawable icon = StatusIcons.getUserStatusIcon(user, Color.WHITE);
            if (icon != null)
            {
                status.append(' ');
                // ImageSpan draws a drawable at its bounds, so without a 14dp by 14dp box the icon
                // would not show.
                icon.setBounds(0, 0, Program.dpToPx(14f), Program.dpToPx(14f));
                status.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                status.append(' ');
            }
            status.append(user.getOnlineStatus());

            activity.getSupportActionBar().setSubtitle(status);
        }
    }

	/**
	 * Redraws the whole header from `user`, or does nothing when it is null. It is called from
	 * onActivityCreated, after loadUser and after a status change, and it dereferences header
	 * views directly, so it is valid only after onCreateView.
	 */
	private void updateViews()
	{
		if (user == null) return;

        updateTitle();

		// A closed profile without access shows the private-profile toast, and an open profile
		// that has blacklisted us shows the blacklisted toast. A closed profile that can be
		// accessed shows neither. These toasts repeat on every redraw.
		if (user.isClosed)
		{
			if (!user.canAccessClosed)
				Program.toast(R.string.title_private_profile);
		}
		else if (user.isBlacklisted)
			Program.toast(R.string.blacklisted_by_user);

		if (lockIcon != null)
			lockIcon.setVisibility(user.isClosed ? View.VISIBLE : View.GONE);

		// фото
		Configuration configuration = Program.getAppContext().getResources().getConfiguration();
		// Portrait shows the plain photo. Landscape rounds its corners with a 1-pixel border and
		// also fills blurredPhotoView, if the layout has one, with a blurred copy of the same
		// image.
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
			Glide.with(getActivity()).load(user.getPhoto())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(photoView);
		else
		{
			RoundedCornersTransform cornersTransform =
					new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.profile_image_corner_radius));
			cornersTransform.setBorderWidth(1f);
			Glide.with(getActivity()).load(user.getPhoto())
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.bitmapTransform(cornersTransform)
					.into(photoView);

			if (blurredPhotoView != null)
				Glide.with(getActivity()).load(user.getPhoto())
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.bitmapTransform(new BlurTransform())
						.into(blurredPhotoView);
		}

		// Hides the upload indicator on each redraw. After a completed upload, the broadcast
		// handler shows it first, and the loadUser it started hides it again when the new profile
		// arrives.
		uploadProgress.setVisibility(View.INVISIBLE);
		photoView.setOnClickListener(avatarClickListener);

		// статус
		if (!TextUtils.isEmpty(user.status))
		{
			statusView.setText(TextFormatter.format(user.status, Program.getDimensionPixelSize(R.dimen.m_text_size_12)));
			statusView.setVisibility(View.VISIBLE);
		}
		else
			statusView.setVisibility(View.GONE);

		// счетчики
		((TextView)friendsCounter.findViewById(R.id.title)).setText(R.string.counter_title_friends);
		((TextView)friendsCounter.findViewById(R.id.value))
				.setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.friends));
		// Every counter shows 0 when user.counters is null. Its click navigates only after a 200
		// ms delay posted on the tapped view.
		friendsCounter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Navigator.openFriendsTab(ownerId, null, false);
					}
				}, 200L);
			}
		});

		// The second friends counter depends on whose profile this is: on the own profile it
		// counts online friends and opens the "online" tab; on another profile it counts mutual
		// friends and opens the "mutual" tab.
		if (isOwnProfile)
		{
			((TextView)commonFriendsCounter.findViewById(R.id.title)).setText(R.string.counter_title_online_friends);
			((TextView)commonFriendsCounter.findViewById(R.id.value))
					.setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.onlineFriends));
			commonFriendsCounter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					v.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Navigator.openFriendsTab(ownerId, "online", false);
						}
					}, 200L);
				}
			});
		}
		else
		{
			((TextView)commonFriendsCounter.findViewById(R.id.title)).setText(R.string.counter_title_common_friends);
			((TextView)commonFriendsCounter.findViewById(R.id.value))
					.setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.mutualFriends));
			commonFriendsCounter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					v.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Navigator.openFriendsTab(ownerId, "mutual", false);
						}
					}, 200L);
				}
			});
		}

		((TextView)groupsCounter.findViewById(R.id.title)).setText(R.string.counter_title_groups);
		((TextView)groupsCounter.findViewById(R.id.value))
				.setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.groups));
		groupsCounter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Navigator.openUserGroups(ownerId, false);
					}
				}, 200L);
			}
		});

		((TextView)photosCounter.findViewById(R.id.title)).setText(R.string.counter_title_photos);
		((TextView)photosCounter.findViewById(R.id.value))
				.setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.photos));
		photosCounter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Navigator.openAlbums(ownerId, false, false);
					}
				}, 200L);
			}
		});

		((TextView)followersCounter.findViewById(R.id.title)).setText(R.string.counter_title_followers);
		((TextView)followersCounter.findViewById(R.id.value))
				.setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.followers));
		followersCounter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Navigator.openFriendsTab(ownerId, "followers", false);
					}
				}, 200L);
			}
		});

		((TextView)interestingCounter.findViewById(R.id.title)).setText(R.string.counter_title_interesting);
		((TextView)interestingCounter.findViewById(R.id.value)).setText(Utils.formatWithSpaces(user.counters == null ? 0 : user.counters.subscriptions + user.counters.pages));
		// The value set just above is the sum of subscriptions and pages, so 3 subscriptions and 5
		// pages show as 8; a tap opens the interesting list after the same delay.
		interestingCounter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Navigator.openInteresting(ownerId);
					}
				}, 200L);
			}
		});

		// The postponed entry and its container appear only for a positive count. The text is the
		// postponed string, a space and the count, such as the string followed by " 3".
		if (user.postponedCount > 0)
		{
			serviceButtons.setVisibility(View.VISIBLE);
			postponedView.setVisibility(View.VISIBLE);
			postponedView.setText(getString(R.string.postponed) + " " + user.postponedCount);
			postponedView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Navigator.openPostponedPosts(ownerId);
				}
			});
		}
		else
		{
			serviceButtons.setVisibility(View.GONE);
			postponedView.setVisibility(View.GONE);
		}

		// The header publish row depends only on canPost, while the menu's post and sketch items
		// also allow the own profile and require that the owner has not blacklisted us.
		if (user.canPost)
		{
			publishButtons.setVisibility(View.VISIBLE);
			postButton.setVisibility(View.VISIBLE);
			sketchButton.setVisibility(View.VISIBLE);
			postButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Navigator.openEditPost(ownerId, (Post) null);
				}
			});
			sketchButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Navigator.openSketch(ownerId);
				}
			});
		}
		else
		{
			publishButtons.setVisibility(View.GONE);
			postButton.setVisibility(View.GONE);
			sketchButton.setVisibility(View.GONE);
		}

		// Menu and buttons are refreshed last, so they reflect the same `user` just drawn.
		updateMenu();
		updateActionButtons();
	}

	/**
	 * Needs a non-null user. The response code decides the outcome: 2 marks the user as a friend
	 * and caches it, 1 and 4 only show a toast, and any other value changes nothing and shows no
	 * toast, though menu and buttons are still refreshed.
	 */
	private void addFriend()
	{
		sendRequest(Session.friends.addFriend(user.id, null), new ApiRequest.ApiCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				int result = response.json.optInt("response");

				// Если 2 - это взаимное добавление
				if (result == 2)
				{
					user.setFriend(true);
					CacheManager.getUserFullCache().saveUserFull(user);
				}

				updateMenu();
				updateActionButtons();

				if (result == 1)
					Program.toast(R.string.friend_request_sent);
				else if (result == 2)
					Program.showToast(getString(R.string.user_added_to_friends, user.firstName));
				else if (result == 4)
					Program.toast(R.string.friend_request_sent_repeatedly);
			}
		});
	}

	/**
	 * Refused with a toast when OrderHistory holds an entry under "friends" for this user id, such
	 * as the id 42 stored as "42". Otherwise the delete request is sent.
	 */
	private void removeFriend()
	{
		if (OrderHistory.containsOrder("friends", Long.toString(user.id)))
		{
			Program.toast(R.string.blocked_by_likes_exchange);
			return;
		}

		sendRequest(Session.friends.deleteFriend(user.id), new ApiRequest.ApiCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				JSONObject obj = response.json.optJSONObject("response");
				if (obj == null) return;

				// Without success equal to 1, neither the local flag nor the cache changes.
				if (obj.optInt("success") != 1) return;

				user.setFriend(false);
				CacheManager.getUserFullCache().saveUserFull(user);

				updateMenu();
				updateActionButtons();

				// friend_deleted — если статус был Друг
				if (obj.optInt("friend_deleted") == 1)
				{
					final int rid = user.sex == User.Sex.Female
							? R.string.user_deleted_from_friends_female
							: R.string.user_deleted_from_friends_male;
					Program.showToast(getString(rid, user.getFullName()));
				}
				// out_request_deleted — если статус был Исходящая заявка
				else if (obj.optInt("out_request_deleted") == 1)
					Program.toast(R.string.friend_out_request_deleted);
				// in_request_deleted — если статус был Входящая заявка
				else if (obj.optInt("in_request_deleted") == 1)
					Program.toast(R.string.friend_in_request_deleted);
				// suggestion_deleted — если статус был Рекомендация
				else if (obj.optInt("suggestion_deleted") == 1)
					Program.toast(R.string.friend_suggestion_deleted);
			}
		});
	}

	/**
	 * The current isBlacklistedByMe flag picks unban or ban for ownerId. The response flips the
	 * flag and refreshes the menu, which changes the lock item's title and the message item's
	 * visibility; header buttons are not refreshed here.
	 */
	private void toggleBlock()
	{
		if (user == null) return;

		if (user.isBlacklistedByMe)
		{
			sendRequest(Session.accountMethods.unbanUser(ownerId), new ApiRequest.ApiCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					user.setBlacklistedByMe(false);
					updateMenu();
					Program.toastFormat(
							user.sex == User.Sex.Female ? R.string.user_unbanned_f : R.string.user_unbanned_m,
							user.firstName);
				}
			});
		}
		else
		{
			sendRequest(Session.accountMethods.banUser(ownerId), new ApiRequest.ApiCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					user.setBlacklistedByMe(true);
					updateMenu();
					Program.toastFormat(
							user.sex == User.Sex.Female ? R.string.user_banned_f : R.string.user_banned_m,
							user.firstName);
				}
			});
		}
	}

	/**
	 * The current isSubscribed flag picks unsubscribe or subscribe for the owner's wall. The
	 * response flips the flag, so the notify item's title swaps on the next updateMenu.
	 */
	private void toggleNotifications()
	{
		if (user == null) return;

		if (user.isSubscribed)
		{
			sendRequest(Session.wall.unsubscribe(ownerId), new ApiRequest.ApiCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					user.setSubscribed(false);
					updateMenu();
					Program.toast(R.string.notifications_off);
				}
			});
		}
		else
		{
			sendRequest(Session.wall.subscribe(ownerId), new ApiRequest.ApiCallback()
			{
				@Override
				public void onResponse(ApiResponse response)
				{
					user.setSubscribed(true);
					updateMenu();
					Program.toast(R.string.notifications_on);
				}
			});
		}
	}

	/**
	 * Requests the owner's photos with the fixed album argument, builds a Photo list in server
	 * order and opens the photo feed at index 0. The isLoadingHistory flag drops repeated taps
	 * until the response or the error arrives.
	 */
	private void openProfilePhotos()
	{
		if (isLoadingHistory) return;
		isLoadingHistory = true;
		sendRequest(Session.photos.getPhotos(ownerId, -6L), new ApiRequest.ApiCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				try
				{
					// Parsing errors, including a missing "response" or "items", are caught below,
					// and no feed opens in that case.
					JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");

					if (jsonArray != null)
					{
						ArrayList<Photo> items = new ArrayList<>(jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++)
						{
							Photo photo = new Photo(jsonArray.getJSONObject(i));
							items.add(photo);
						}

						Navigator.openPhotoFeed(items, 0);
					}
				}
				catch (Exception e)
				{
                    e.printStackTrace();
				}
				finally
				{
					isLoadingHistory = false;
				}
			}

            @Override
            public void onError(ApiError error)
            {
                // The flag must be reset here too, or every later tap would be ignored after a
                // failed request.
                isLoadingHistory = false;
                Program.toast(R.string.request_error);
                super.onError(error);
            }
        });
	}

	/**
	 * The dialog is created before its view so that the dialog's own inflater inflates the custom
	 * layout. The input is prefilled with the current status, and Save sends only non-empty text,
	 * so clearing the field and saving sends nothing.
	 */
	private void showStatusDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_change_status);
		builder.setNegativeButton(R.string.action_cancel, null);
		final AlertDialog dialog = builder.create();
		View v = dialog.getLayoutInflater().inflate(R.layout.dialog_change_status, null);
		final TextView statusInput = (TextView)v.findViewById(R.id.status);
		if (user != null) statusInput.setText(user.status);
		dialog.setView(v);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_save), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String status = statusInput.getText().toString();
				if (!TextUtils.isEmpty(status))
					updateStatus(status);
			}
		});
		dialog.show();
	}

    /**
     * Applies a presence update only when it concerns the shown user and the profile is loaded;
     * the cache is updated too, and only the title and subtitle are redrawn.
     */
    protected void updateOnlineStatus(long userId, boolean online, int platform)
    {
        if (ownerId == userId && user != null)
        {
            user.setOnline(online, platform);
            CacheManager.getUserFullCache().saveUserFull(user);
            updateTitle();
        }
    }

	/**
	 * Menu actions either reuse the header listeners, called with a null view, or navigate
	 * directly. Ids not handled here go to the superclass, and handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.message:
				messageClickListener.onClick(null);
				break;
			case R.id.post:
				Navigator.openEditPost(ownerId, (Post) null);
				break;
			case R.id.sketch:
				Navigator.openSketch(ownerId);
				break;
			case R.id.friendship:
				friendshipClickListener.onClick(null);
				break;
			case R.id.fave:
				faveClickListener.onClick(null);
				break;
			case R.id.copyLink:
				// Copies a profile link built from ownerId with %d, then confirms with a toast.
				Program.copyToClipboard("user", String.format("http://vk.com/id%d", Long.valueOf(ownerId)));
				Program.toast(R.string.link_copied);
				break;
			case R.id.goUp:
				recyclerView.scrollToPosition(2);
				recyclerView.smoothScrollToPosition(0);
				break;
			case R.id.status:
				showStatusDialog();
				break;
			case R.id.clear:
				showCleanWallDialog();
				break;
			case R.id.info:
				Navigator.openUserDetails(ownerId);
				break;
            case R.id.lock:
                toggleBlock();
                break;
			case R.id.notify:
				toggleNotifications();
				break;
			case R.id.show_news:
				Navigator.openNewsFromFriend(ownerId);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Key for the wall cache, for example "user42" for ownerId 42.
	 */
	@Override
	protected String getCacheKey()
	{
		return "user" + ownerId;
	}

	@Override
    protected void onBroadcastReceived(Intent intent)
    {
		// The superclass handles the broadcast first. The upload cases below react only when the
		// task extra is "owner_photo" and owner_id equals this profile's owner, so uploads for
		// other owners are ignored.
		super.onBroadcastReceived(intent);
		switch (intent.getAction())
		{
			case "polyglot.vk.user.online":
				updateOnlineStatus(
						intent.getLongExtra("user_id", 0L),
						intent.getBooleanExtra("online", false),
						intent.getIntExtra("platform", 0));
				break;

			case "polyglot.vk.upload.complete":
				if ("owner_photo".equals(intent.getStringExtra("task")) && ownerId == intent.getLongExtra("owner_id", 0L))
				{
					// A finished avatar upload reloads both the profile, to get the new photo, and
					// the wall, then shows the complete state until the next updateViews hides it.
					loadUser();
					loadPosts(DataFreshness.NewData);
					uploadProgress.setVisibility(View.VISIBLE);
					uploadProgress.startUploading();
				}
				break;

			case "polyglot.vk.upload.error":
				if ("owner_photo".equals(intent.getStringExtra("task")) && ownerId == intent.getLongExtra("owner_id", 0L))
				{
					Program.toast(R.string.photo_upload_error);
					uploadProgress.setVisibility(View.VISIBLE);
					uploadProgress.showError();
				}
				break;

			case "polyglot.vk.upload.progress":
				if ("owner_photo".equals(intent.getStringExtra("task")) && ownerId == intent.getLongExtra("owner_id", 0L))
				{
					uploadProgress.setVisibility(View.VISIBLE);
					// The percent extra is read as a long with a default of 0.
					uploadProgress.setCurrentProgress(intent.getLongExtra("percent", 0L));
				}
				break;
		}
    }

	/**
	 * The status click handler is attached only on the own profile, matching the status menu item.
	 * updateViews runs after super, so a cached profile is shown at once and is redrawn again when
	 * loadUser responds.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (isOwnProfile)
		{
			statusView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showStatusDialog();
				}
			});
		}

		super.onActivityCreated(savedInstanceState);
		updateViews();
	}

	/**
	 * Handles both steps of the avatar change. A picked or camera image is first cropped square
	 * into avatar.jpg in the cache directory. The crop result then comes back with
	 * Crop.REQUEST_CROP, and that same file is uploaded as the "owner_photo" task with owner_id
	 * set to ownerId. Both branches must use the same path.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK)
		{
			Uri destination = Uri.fromFile(new File(Program.getAppContext().getCacheDir(), "avatar.jpg"));
			AttachmentPicker.startUploadWithNewId(
					"owner_photo",
					destination,
					"photo",
					"owner_id", ownerId);
		}
		else
		{
			// Only the first picked image is used. When nothing was picked for this request, the
			// result goes to the superclass instead.
			List<Uri> uris = AttachmentPicker.getPickedUris(requestCode, resultCode, data, photoFile);
			if (uris != null)
			{
				// выбираем регион
				Uri destination = Uri.fromFile(new File(Program.getAppContext().getCacheDir(), "avatar.jpg"));
				Crop crop = Crop.of(uris.get(0), destination);
				crop.asSquare();
				// what Crop.start does for a support-library fragment, for this androidx one
				startActivityForResult(crop.getIntent(getActivity()), Crop.REQUEST_CROP);
			}
			else
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onScrollOffset(int dx, int dy, boolean isAtTop)
	{
		super.onScrollOffset(dx, dy, isAtTop);
		// Keeps the go-up item in step with the scroll position after the superclass has handled
		// the offset.
		scrollController.setVisibleIfScrolledPast(goUpItem, 1);
	}

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // Pull-to-refresh reloads the profile as well as whatever the superclass refreshes.
        loadUser();
    }

    /**
     * ownerId comes from the "user_id" argument, so the fragment must be created with arguments.
     * ownerId, isOwnProfile and the cached profile are set before super.onCreate. The network load
     * runs only on a fresh start, so a restored fragment relies on the cached profile until a
     * refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ownerId = getArguments().getLong("user_id");
        isOwnProfile = ownerId == Session.getUserId();
        user = CacheManager.getUserFullCache().getUserFull(ownerId);

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState == null)
            loadUser();
    }

    /**
     * Keeps references to the items that updateMenu toggles, tints the go-up icon white, and
     * applies the current state at once, since the user may already be loaded.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.user, menu);
        goUpItem = menu.findItem(R.id.goUp);
        goUpItem.setIcon(StatusIcons.getTintedIcon(R.drawable.up, Color.WHITE));
        friendshipItem = menu.findItem(R.id.friendship);
        faveItem = menu.findItem(R.id.fave);
        messageItem = menu.findItem(R.id.message);
        postItem = menu.findItem(R.id.post);
        sketchItem = menu.findItem(R.id.sketch);
        menu.findItem(R.id.copyLink);
        statusItem = menu.findItem(R.id.status);
        lockItem = menu.findItem(R.id.lock);
        notifyItem = menu.findItem(R.id.notify);
        showNewsItem = menu.findItem(R.id.show_news);
        clearItem = menu.findItem(R.id.clear);
        updateMenu();
    }

	/**
	 * The layout is the refreshable list from fragment_list_refresh; the profile layout goes into
	 * headerContainer, which the superclass places above the wall. The container's padding is
	 * cleared, and all view references used by updateViews are captured here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container != null)
			container.setPadding(0, 0, 0, 0);

		View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);

		// headerContainer is built with the application context, not the activity context.
		headerContainer = new FrameLayout(Program.getAppContext());

		View profileView = inflater.inflate(R.layout.user_details, headerContainer, false);
		headerContainer.addView(profileView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		photoView = (ImageView)profileView.findViewById(R.id.photo);
		blurredPhotoView = (ImageView)profileView.findViewById(R.id.photoBlur);

		uploadProgress = (UploadProgressView)profileView.findViewById(R.id.upload_progress);
		statusView = (TextView)profileView.findViewById(R.id.status);
		lockIcon = (ImageView)profileView.findViewById(R.id.lock);
		postponedView = (AppCompatTextView)profileView.findViewById(R.id.postponed);
		serviceButtons = profileView.findViewById(R.id.serviceButtons);
		postButton = (AppCompatTextView)profileView.findViewById(R.id.post);
		postButton.setCompoundDrawables(StatusIcons.getTintedIcon(R.drawable.pen_24, ThemeColors.getAccentColor()), null, null, null);
		sketchButton = (AppCompatTextView)profileView.findViewById(R.id.sketch);
		sketchButton.setCompoundDrawables(StatusIcons.getTintedIcon(R.drawable.brush_24, ThemeColors.getAccentColor()), null, null, null);
		publishButtons = (LinearLayout)profileView.findViewById(R.id.publishButtons);
		publishButtons.setDividerDrawable(StatusIcons.getTintedIcon(R.drawable.divider_vertical_line, ThemeColors.resolveColor(R.attr.theme_color_100)));

		friendshipButton = (ImageView)profileView.findViewById(R.id.friendship);
		likeButton = (ImageView)profileView.findViewById(R.id.like);
		messageButton = (ImageView)profileView.findViewById(R.id.message);

		friendsCounter = (ViewGroup)profileView.findViewById(R.id.counter_friends);
		commonFriendsCounter = (ViewGroup)profileView.findViewById(R.id.counter_friends_common);
		groupsCounter = (ViewGroup)profileView.findViewById(R.id.counter_groups);
		photosCounter = (ViewGroup)profileView.findViewById(R.id.counter_photos);
		followersCounter = (ViewGroup)profileView.findViewById(R.id.counter_followers);
		interestingCounter = (ViewGroup)profileView.findViewById(R.id.counter_interesting);

		((LinearLayout)photosCounter).setGravity(Gravity.RIGHT);
		((LinearLayout)followersCounter).setGravity(Gravity.RIGHT);
		((LinearLayout)interestingCounter).setGravity(Gravity.RIGHT);

		// In landscape, the profile_menu footer is stacked vertically with 16dp padding on three
		// sides and the landscape bottom margin below.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			LinearLayout footer = (LinearLayout)profileView.findViewById(R.id.profile_menu);
			footer.setOrientation(LinearLayout.VERTICAL);
			footer.setPadding(
					Program.getDimensionPixelSize(R.dimen.m_size_16),
					Program.getDimensionPixelSize(R.dimen.m_size_16),
					Program.getDimensionPixelSize(R.dimen.m_size_16),
					Program.getDimensionPixelSize(R.dimen.profile_image_margin_land_bottom));
		}

		return v;
	}
}
