/*
 * Shows a community's profile header above its wall and handles the actions offered for it. The id
 * is read under the "group_id" key, any cached profile is bound at once, and loadGroup fetches a
 * fresh one, filling the city, user and group caches before bindGroup fills the header and
 * updateMenu syncs the options menu. Join, leave, favorite and notification actions send API
 * requests whose callbacks change the shared group object, store it back in the cache and refresh
 * the menu and header buttons. Views and menu items stay null until their creation callbacks run,
 * so the refresh methods check them before use.
 */
package com.qualadex.vkontakte.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.methods.FaveMethods;
import com.qualadex.vkontakte.api.methods.GroupsMethods;
import com.qualadex.vkontakte.api.methods.WallRequests;
import com.qualadex.vkontakte.api.model.CityItem;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.GroupFullProfile;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.ImageTransforms.RoundedCornersTransform;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class GroupProfileFragment extends BaseWallFragment {
  /**
   * Profile shared by every binder and callback; null until a cache hit in onCreate or a successful
   * loadGroup response, and replaced wholesale on each reload.
   */
  private GroupFullProfile group;
  private ImageView coverView;
  private ImageView photoView;
  private ImageView photoBlurView;
  private TextView nameView;
  private TextView statusView;
  private ImageView membershipButton;
  private ImageView likeButton;
  /**
   * Each counter layout holds a child with id title and one with id value, which bindGroup fills
   * with a label and a formatted count.
   */
  private ViewGroup membersCounter;
  private ViewGroup topicsCounter;
  private ViewGroup docsCounter;
  private ViewGroup photosCounter;
  private ViewGroup linksCounter;
  private ViewGroup contactsCounter;
  private TextView suggestView;
  private TextView postponedText;
  private View serviceButtons;
  private AppCompatTextView postButton;
  private AppCompatTextView sketchButton;
  private LinearLayout publishButtons;

  /**
   * All menu items are null until onCreateOptionsMenu runs, which is why updateMenu checks each
   * one before touching it.
   */
  private MenuItem goUpItem;
  private MenuItem membershipItem;
  private MenuItem faveItem;
  private MenuItem inviteItem;
  private MenuItem postItem;
  private MenuItem sketchItem;
  private MenuItem copyLinkItem;
  private MenuItem infoItem;
  private MenuItem notifyItem;
  private MenuItem clearItem;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Binds whatever profile is already held, usually the cached one, so the header shows data
    // before the network reply arrives; bindGroup returns at once if there is none.
    bindGroup();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // ownerId and the cached profile are set before the superclass call; the cache lookup may
    // yield null for a group never seen before.
    ownerId = getArguments().getLong("group_id");
    group = CacheManager.getGroupFullCache().getGroupFull(ownerId);
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A network load starts only on a fresh start; when saved state exists the cached profile is
    // reused and onRefresh is the way to reload.
    if (savedInstanceState == null) {
      loadGroup();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Container padding is cleared so the header can span the full width of its parent.
    if (container != null) container.setPadding(0, 0, 0, 0);
    View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
    headerContainer = new FrameLayout(Program.getAppContext());
    View header = inflater.inflate(R.layout.group_details, headerContainer, false);
    // The header is wrapped in headerContainer at full width (-1 is MATCH_PARENT) and content
    // height (-2 is WRAP_CONTENT); the returned list view does not contain it directly.
    headerContainer.addView(header, new ViewGroup.LayoutParams(-1, -2));
    coverView = (ImageView) header.findViewById(R.id.cover);
    photoView = (ImageView) header.findViewById(R.id.photo);
    photoBlurView = (ImageView) header.findViewById(R.id.photoBlur);
    nameView = (TextView) header.findViewById(R.id.name);
    statusView = (TextView) header.findViewById(R.id.status);
    membershipButton = (ImageView) header.findViewById(R.id.membership);
    likeButton = (ImageView) header.findViewById(R.id.like);
    membersCounter = (ViewGroup) header.findViewById(R.id.counter_members);
    topicsCounter = (ViewGroup) header.findViewById(R.id.counter_topics);
    docsCounter = (ViewGroup) header.findViewById(R.id.counter_docs);
    photosCounter = (ViewGroup) header.findViewById(R.id.counter_photos);
    linksCounter = (ViewGroup) header.findViewById(R.id.counter_links);
    contactsCounter = (ViewGroup) header.findViewById(R.id.counter_contacts);
    ((LinearLayout) photosCounter).setGravity(Gravity.RIGHT);
    ((LinearLayout) linksCounter).setGravity(Gravity.RIGHT);
    ((LinearLayout) contactsCounter).setGravity(Gravity.RIGHT);
    suggestView = (TextView) header.findViewById(R.id.suggest);
    postponedText = (TextView) header.findViewById(R.id.postponed);
    serviceButtons = header.findViewById(R.id.serviceButtons);
    postButton = (AppCompatTextView) header.findViewById(R.id.post);
    postButton.setCompoundDrawables(
        StatusIcons.getTintedIcon(R.drawable.pen_24, ThemeColors.getAccentColor()),
        null,
        null,
        null);
    sketchButton = (AppCompatTextView) header.findViewById(R.id.sketch);
    sketchButton.setCompoundDrawables(
        StatusIcons.getTintedIcon(R.drawable.brush_24, ThemeColors.getAccentColor()),
        null,
        null,
        null);
    publishButtons = (LinearLayout) header.findViewById(R.id.publishButtons);
    publishButtons.setDividerDrawable(
        StatusIcons.getTintedIcon(
            R.drawable.divider_vertical_line, ThemeColors.resolveColor(R.attr.theme_color_100)));

    // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; in that case the profile menu is
    // stacked vertically and given a bottom padding of its own.
    if (getResources().getConfiguration().orientation == 2) {
      LinearLayout profile_menu = (LinearLayout) header.findViewById(R.id.profile_menu);
      profile_menu.setOrientation(LinearLayout.VERTICAL);
      profile_menu.setPadding(
          Program.getDimensionPixelSize(R.dimen.m_size_16),
          Program.getDimensionPixelSize(R.dimen.m_size_16),
          Program.getDimensionPixelSize(R.dimen.m_size_16),
          Program.getDimensionPixelSize(R.dimen.profile_image_margin_land_bottom));
    }
    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.group, menu);
    goUpItem = menu.findItem(R.id.goUp);
    goUpItem.setIcon(StatusIcons.getTintedIcon(R.drawable.up, Color.WHITE));
    membershipItem = menu.findItem(R.id.membership);
    faveItem = menu.findItem(R.id.fave);
    inviteItem = menu.findItem(R.id.invite);
    postItem = menu.findItem(R.id.post);
    sketchItem = menu.findItem(R.id.sketch);
    copyLinkItem = menu.findItem(R.id.copyLink);
    infoItem = menu.findItem(R.id.info);
    notifyItem = menu.findItem(R.id.notify);
    clearItem = menu.findItem(R.id.clear);
    // Runs right away so titles and visibility match the profile already held, even if loadGroup
    // has not answered yet.
    updateMenu();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.post:
        com.qualadex.vkontakte.util.Navigator.openEditPost(ownerId, (com.qualadex.vkontakte.api.model.Post) null);
        return true;
      case R.id.sketch:
        com.qualadex.vkontakte.util.Navigator.openSketch(ownerId);
        return true;
      case R.id.copyLink:
        {
          if (group.type == Group.GroupType.event) {
            Program.copyToClipboard(
                "user", String.format("http://vk.com/event%d", -ownerId));
          } else if (group.type == Group.GroupType.page) {
            Program.copyToClipboard(
                "user", String.format("http://vk.com/public%d", -ownerId));
          } else {
            Program.copyToClipboard(
                "user", String.format("http://vk.com/club%d", -ownerId));
          }
          Program.toast(R.string.link_copied);
          return true;
        }
      case R.id.info:
        com.qualadex.vkontakte.util.Navigator.openGroupDetails(ownerId, null);
        return true;
      case R.id.membership:
        // Menu actions reuse the header button listeners, passing a null view since those
        // listeners never read it.
        membershipClickListener.onClick(null);
        return true;
      case R.id.fave:
        faveClickListener.onClick(null);
        return true;
      case R.id.invite:
        inviteClickListener.onClick(null);
        return true;
      case R.id.notify:
        toggleNotifications();
        return true;
      case R.id.clear:
        showCleanWallDialog();
        return true;
      case R.id.goUp:
        recyclerView.scrollToPosition(2);
        recyclerView.smoothScrollToPosition(0);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected String getCacheKey() {
    // The key is built from the owner id as-is, so ownerId -42 gives "group-42".
    return "group" + ownerId;
  }

  private void loadGroup() {
    sendRequest(
        GroupsMethods.getFullGroup(ownerId),
        new ApiRequest.ApiCallback() {
          @Override
          public void onResponse(ApiResponse response) {
            try {
              // With no "response" object the callback returns and leaves the current profile and
              // views as they are.
              JSONObject jresponse = response.json.optJSONObject("response");
              if (jresponse == null) return;
              // Cities and users are cached before the profile is parsed; a JSONException on any
              // entry skips everything after it, including the profile update.
              JSONArray jcities = jresponse.optJSONArray("cities");
              if (jcities != null)
                for (int i = 0; i < jcities.length(); ++i)
                  CacheManager.getCityCache().saveCity(new CityItem(jcities.getJSONObject(i)));
              JSONArray jusers = jresponse.optJSONArray("users");
              if (jusers != null)
                for (int i = 0; i < jusers.length(); ++i)
                  CacheManager.getUserCache().saveUser(new User(jusers.getJSONObject(i)));
              JSONObject jgroup = jresponse.optJSONObject("profile");
              if (jgroup != null) {
                // A new profile object replaces the shared one, so any earlier in-place changes
                // from join or favorite callbacks are overwritten by server data.
                group = new GroupFullProfile(jgroup);
                CacheManager.getGroupFullCache().saveGroupFull(group);
                bindGroup();
                updateMenu();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
  }

  @Override
  public void onScrollOffset(int dx, int dy, boolean down) {
    super.onScrollOffset(dx, dy, down);
    // Re-evaluated on every scroll so the go-up item reflects the current scroll position.
    scrollController.setVisibleIfScrolledPast(goUpItem, 1);
  }

  @Override
  public void onRefresh() {
    // Reloads the wall through the superclass and the profile itself, so both counters and posts
    // are refreshed.
    super.onRefresh();
    loadGroup();
  }

  private void updateMenu() {
    scrollController.setVisibleIfScrolledPast(goUpItem, 1);
    // Every branch treats a null group as the neutral state: join and add labels, and invite,
    // post, sketch, copy link, info and clear hidden.
    if (membershipItem != null)
      membershipItem.setTitle(
          group != null && group.member
              ? R.string.action_leave_from_group
              : R.string.action_join_to_group);
    if (faveItem != null)
      faveItem.setTitle(
          group != null && group.isFavorite
              ? R.string.action_delete_from_favorites
              : R.string.action_add_to_favorites);
    if (inviteItem != null) inviteItem.setVisible(group != null && group.member);
    if (postItem != null) {
      // Suggesting applies to pages whose viewer is not an admin of level 2 or more; a page admin
      // of level 1 still gets the suggest title, while a level 2 admin needs canPost for the item
      // to appear at all.
      boolean canSuggest = group != null && group.type == Group.GroupType.page && !(group.admin && group.adminLevel >= 2);
      boolean canPost = group != null && group.canPost;
      postItem.setTitle(canSuggest ? R.string.action_suggest_post : R.string.action_add_post);
      postItem.setVisible(canSuggest || canPost);
    }
    if (sketchItem != null) sketchItem.setVisible(group != null && group.canPost);
    if (copyLinkItem != null) copyLinkItem.setVisible(group != null);
    if (infoItem != null) infoItem.setVisible(group != null);
    if (notifyItem != null)
      notifyItem.setTitle(
          group != null && group.isSubscribed
              ? R.string.action_dont_notify_new_posts
              : R.string.action_notify_new_posts);
    if (clearItem != null)
      clearItem.setVisible(group != null && group.admin && group.adminLevel >= 2);
  }

  private void updateButtons() {
    // Header buttons show only the actions not yet taken: join while not a member, favorite while
    // not in favorites.
    if (group == null) return;
    if (membershipButton != null) {
      membershipButton.setVisibility(group.member ? View.GONE : View.VISIBLE);
      membershipButton.setOnClickListener(membershipClickListener);
    }
    if (likeButton != null) {
      likeButton.setVisibility(group.isFavorite ? View.GONE : View.VISIBLE);
      likeButton.setOnClickListener(faveClickListener);
    }
  }

  private void bindGroup() {
    if (group == null) return;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // Returns without binding when no activity is attached, for example when a network reply
    // arrives after the fragment was detached.
    if (activity == null) return;
    // In landscape the toolbar title is the group name with a generic subtitle; in portrait it
    // shows only the generic title and the subtitle is cleared.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      activity.getSupportActionBar().setTitle(group.name);
      activity.getSupportActionBar().setSubtitle(R.string.title_group);
    } else {
      activity.getSupportActionBar().setTitle(R.string.title_group);
      activity.getSupportActionBar().setSubtitle(null);
    }
    String cover = group.getCoverUrl();
    // A cover image goes into coverView; without one, the group photo is loaded blurred into
    // photoBlurView as the backdrop instead.
    if (cover != null && coverView != null) {
      DrawableTypeRequest req = Glide.with(getActivity()).load(cover);
      req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
      req.into(coverView);
    } else if (photoBlurView != null) {
      DrawableTypeRequest req = Glide.with(getActivity()).load(group.getPhoto());
      req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
      req.bitmapTransform(new com.qualadex.vkontakte.util.ImageTransforms.BlurTransform());
      req.into(photoBlurView);
    }

    // The main photo is always loaded with rounded corners and a 1-pixel border, regardless of
    // which backdrop branch ran.
    DrawableTypeRequest req = Glide.with(getActivity()).load(group.getPhoto());
    req.diskCacheStrategy(DiskCacheStrategy.SOURCE);
    RoundedCornersTransform rtransf = new RoundedCornersTransform(Program.getDimensionPixelSize(R.dimen.profile_image_corner_radius));
    rtransf.setBorderWidth(1.0f);
    req.bitmapTransform(rtransf);
    req.into(photoView);

    if (nameView != null) nameView.setText(group.name);
    // An empty or null status hides the status line rather than leaving blank space.
    if (!TextUtils.isEmpty(group.status)) {
      statusView.setText(group.status);
      statusView.setVisibility(View.VISIBLE);
    } else statusView.setVisibility(View.GONE);

    ((TextView) membersCounter.findViewById(R.id.title))
        .setText(R.string.counter_title_members);
    ((TextView) membersCounter.findViewById(R.id.value))
        .setText(Utils.formatWithSpaces(group.membersCount));

    ((TextView) topicsCounter.findViewById(R.id.title))
        .setText(R.string.counter_title_topics);
    ((TextView) topicsCounter.findViewById(R.id.value))
        .setText(
            Utils.formatWithSpaces(
                group.counters == null ? 0 : group.counters.topics));

    ((TextView) docsCounter.findViewById(R.id.title))
        .setText(R.string.counter_title_docs);
    ((TextView) docsCounter.findViewById(R.id.value))
        .setText(
            Utils.formatWithSpaces(group.counters == null ? 0 : group.counters.docs));

    ((TextView) photosCounter.findViewById(R.id.title))
        .setText(R.string.counter_title_photos);
    ((TextView) photosCounter.findViewById(R.id.value))
        .setText(
            Utils.formatWithSpaces(group.counters == null ? 0 : group.counters.photos));

    ((TextView) linksCounter.findViewById(R.id.title))
        .setText(R.string.counter_title_links);
    ((TextView) linksCounter.findViewById(R.id.value))
        .setText(Utils.formatWithSpaces(group.links == null ? 0 : group.links.size()));

    ((TextView) contactsCounter.findViewById(R.id.title))
        .setText(R.string.counter_title_contacts);
    ((TextView) contactsCounter.findViewById(R.id.value))
        .setText(
            Utils.formatWithSpaces(group.contacts == null ? 0 : group.contacts.size()));

    // For a page whose viewer is not an admin the count uses the plural "you suggest" text;
    // otherwise it is the suggested label followed by the number, e.g. "… 3".
    if (group.suggestedCount > 0) {
      suggestView.setVisibility(View.VISIBLE);
      if (group.type == Group.GroupType.page && !group.admin)
        suggestView.setText(
            Program.getPluralString(
                R.plurals.you_suggest,
                group.suggestedCount,
                group.suggestedCount));
      else
        suggestView.setText(getString(R.string.suggested) + " " + group.suggestedCount);
      suggestView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              com.qualadex.vkontakte.util.Navigator.openSuggestedPosts(ownerId);
            }
          });
    } else suggestView.setVisibility(View.GONE);

    if (group.postponedCount > 0) {
      postponedText.setVisibility(View.VISIBLE);
      postponedText.setText(
          getString(R.string.postponed)
              + " "
              + group.postponedCount);
      postponedText.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              com.qualadex.vkontakte.util.Navigator.openPostponedPosts(ownerId);
            }
          });
    } else postponedText.setVisibility(View.GONE);

    // The service row stays visible while either the suggested or the postponed count is positive,
    // and hides only when both are zero or less.
    serviceButtons.setVisibility(
        group.suggestedCount <= 0 && group.postponedCount <= 0 ? View.GONE : View.VISIBLE);
    // Both publish buttons and their row follow canPost alone, unlike the menu post item, which
    // also appears for suggest-only pages.
    if (group.canPost) {
      publishButtons.setVisibility(View.VISIBLE);
      postButton.setVisibility(View.VISIBLE);
      sketchButton.setVisibility(View.VISIBLE);
      postButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              com.qualadex.vkontakte.util.Navigator.openEditPost(ownerId, (com.qualadex.vkontakte.api.model.Post) null);
            }
          });
      sketchButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              com.qualadex.vkontakte.util.Navigator.openSketch(ownerId);
            }
          });
    } else {
      publishButtons.setVisibility(View.GONE);
      postButton.setVisibility(View.GONE);
      sketchButton.setVisibility(View.GONE);
    }
    // For a banned viewer only a toast is shown: menu and buttons are not refreshed and the
    // counters get no click listeners, so they do nothing when tapped.
    if (group.isBanned()) {
      Program.toast(R.string.blacklisted_in_group);
    } else {
      updateMenu();
      updateButtons();
      membersCounter.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              // Navigation is posted to run 200 ms after the tap instead of immediately; each
              // counter below does the same.
              v.postDelayed(
                  new Runnable() {
                    public void run() {
                      com.qualadex.vkontakte.util.Navigator.openGroupMembers(ownerId);
                    }
                  },
                  200);
            }
          });
      topicsCounter.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              v.postDelayed(
                  new Runnable() {
                    public void run() {
                      com.qualadex.vkontakte.util.Navigator.openTopics(ownerId);
                    }
                  },
                  200);
            }
          });
      docsCounter.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              v.postDelayed(
                  new Runnable() {
                    public void run() {
                      com.qualadex.vkontakte.util.Navigator.openDocs(ownerId, false);
                    }
                  },
                  200);
            }
          });
      photosCounter.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              v.postDelayed(
                  new Runnable() {
                    public void run() {
                      com.qualadex.vkontakte.util.Navigator.openAlbums(ownerId, false, false);
                    }
                  },
                  200);
            }
          });
      linksCounter.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              v.postDelayed(
                  new Runnable() {
                    public void run() {
                      // Links and contacts both open the group info screen, with the section key
                      // choosing which part to show.
                      com.qualadex.vkontakte.util.Navigator.openGroupDetails(ownerId, "links");
                    }
                  },
                  200);
            }
          });
      contactsCounter.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              v.postDelayed(
                  new Runnable() {
                    public void run() {
                      com.qualadex.vkontakte.util.Navigator.openGroupDetails(ownerId, "contacts");
                    }
                  },
                  200);
            }
          });
    }
  }

  private View.OnClickListener inviteClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          com.qualadex.vkontakte.util.Navigator.openInviteFriendsToGroup(ownerId);
        }
      };

  private View.OnClickListener membershipClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (group == null) return;
          // Joining starts straight away, while leaving first asks for confirmation in a dialog.
          if (!group.member) joinGroup();
          else {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.question_title_leave_group);
            builder.setMessage(getString(R.string.question_leave_group, group.name));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            // The listener given with the leave label is the only path to leaveGroup; the cancel
            // label has no listener.
            builder.setPositiveButton(
                R.string.action_leave,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    leaveGroup();
                  }
                });
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();
          }
        }
      };

  private void joinGroup() {
    sendRequest(
        GroupsMethods.joinGroup(group.id, null),
        new ApiRequest.ApiCallback() {
          @Override
          public void onResponse(ApiResponse response) {
            // optInt returns 0 when "response" is absent or not a number, so anything but an
            // explicit 1 leaves the state untouched without a message.
            if (response.json.optInt("response") != 1) return;
            // The shared profile is changed in place and written back to the cache so other
            // screens reading the cache see the new membership.
            group.setMember(true);
            CacheManager.getGroupFullCache().saveGroupFull(group);
            updateMenu();
            updateButtons();
            Program.showToast(
                getString(R.string.user_joined_to_group, group.name));
          }
        });
  }

  private void leaveGroup() {
    sendRequest(
        GroupsMethods.leaveGroup(group.id),
        new ApiRequest.ApiCallback() {
          @Override
          public void onResponse(ApiResponse response) {
            // Same success rule as joinGroup: only a "response" of 1 flips membership to false.
            if (response.json.optInt("response") != 1) return;
            group.setMember(false);
            CacheManager.getGroupFullCache().saveGroupFull(group);
            updateMenu();
            updateButtons();
            Program.toast(R.string.user_left_from_group);
          }
        });
  }

  private View.OnClickListener faveClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (group == null) return;
          // The request chosen depends on the current favorite state, so each call toggles it.
          ApiRequest req =
              group.isFavorite
                  ? FaveMethods.removeGroup(group.id)
                  : FaveMethods.addGroup(group.id);
          sendRequest(
              req,
              new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                  try {
                    // The new state is taken from which method was sent, not from the reply body:
                    // a reply to fave.addGroup sets favorite true, any other sets it false.
                    group.setFavorite(
                        response.request.method.equalsIgnoreCase("fave.addGroup"));
                    CacheManager.getGroupFullCache().saveGroupFull(group);
                    updateMenu();
                    updateButtons();
                    int message =
                        group.isFavorite
                            ? R.string.group_added_to_favorites
                            : R.string.group_deleted_from_favorites;
                    Program.showToast(getString(message, group.name));
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              });
        }
      };

  private void toggleNotifications() {
    if (group == null) return;
    // The request is chosen from the current isSubscribed value, making each call a toggle.
    if (group.isSubscribed) {
      sendRequest(
          WallRequests.unsubscribe(ownerId),
          new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
              // The subscription flag is set as soon as a callback arrives, without checking the
              // reply content, and unlike membership it is not written back to the cache.
              group.setSubscribed(false);
              updateMenu();
              Program.toast(R.string.notifications_off);
            }
          });
    } else {
      sendRequest(
          WallRequests.subscribe(ownerId),
          new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
              // Mirrors the unsubscribe branch: the flag turns true and the menu title switches to
              // the "don't notify" label.
              group.setSubscribed(true);
              updateMenu();
              Program.toast(R.string.notifications_on);
            }
          });
    }
  }
}
