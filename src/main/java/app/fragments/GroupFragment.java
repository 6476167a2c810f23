/*
 * Shows a group's profile as a header above a refreshable list, with menu actions for membership,
 * favorites, wall notifications, posting and link copying. On creation it takes the group from the
 * full-group cache using the "group_id" argument, and on a fresh start it also requests the full
 * profile; the response replaces the group field, is written back to the cache and drives
 * bindGroup and updateMenu. The single group field is the shared state: menu items, header icons
 * and listeners all read it, and each successful join, leave or favorite request changes it,
 * re-caches it and refreshes the menu and icons. Menu items can still be null when data arrives,
 * so every menu update tolerates them.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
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

import androidx.appcompat.widget.AppCompatTextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiError;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.api.CounterFormatter;
import app.api.Session;
import app.cache.CacheManager;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.vk.model.Group2;
import app.vk.model.Group3;
import app.vk.model.User;

public class GroupFragment extends BaseListFragment2 {
    /**
     * Menu item references stay null until K0 inflates the menu, which is why updateMenu checks
     * each one before use.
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

    /**
     * Null until either the cache lookup in H0 or loadGroup's response supplies it; handlers that
     * act on the group return early while it is null.
     */
    private Group3 group;

    /**
     * Header views are looked up once in L0 from the inflated group_details layout and then filled
     * by bindGroup.
     */
    private ImageView coverImage;
    private ImageView photoImage;
    private ImageView photoBlurImage;
    private TextView nameView;
    private TextView statusView;

    private ImageView membershipImage;
    private ImageView likeImage;

    /**
     * Each counter is a container holding its own title and value views, which bindGroup reaches
     * through findViewById on the container.
     */
    private ViewGroup membersCounter;
    private ViewGroup topicsCounter;
    private ViewGroup docsCounter;
    private ViewGroup photosCounter;
    private ViewGroup linksCounter;
    private ViewGroup contactsCounter;

    private TextView suggestView;
    private TextView postponedView;

    private View serviceButtons;
    private AppCompatTextView postButton;
    private AppCompatTextView sketchButton;
    private LinearLayout publishButtons;

    /**
     * Shared by the like icon and the fave menu entry; the menu passes a null view, which is
     * allowed because the view argument is never read.
     */
    private View.OnClickListener faveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (group == null) {
                return;
            }

            ApiRequest request;
            // The request is chosen from the state before the click, so a tap toggles: favorite
            // removes the group, not favorite adds it.
            if (group.isFavorite) {
                request = Session.faves.removeGroup(group.id);
            } else {
                request = Session.faves.addGroup(group.id);
            }

            addRequest(request, new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    try {
                        // The new state is taken from the method name of the request that actually
                        // succeeded, compared case-insensitively with "fave.addGroup", rather than
                        // from flipping the flag that was read before the request.
                        group.setFavorite(response.request.method.equalsIgnoreCase("fave.addGroup"));
                        // Writing the changed group back to the cache lets a later H0 for the same
                        // id start with the updated favorite flag.
                        CacheManager.getGroupFullCache().put(group);

                        updateMenu();
                        updateActionViews();

                        int stringId = group.isFavorite ? R.string.group_added_to_favorites : R.string.group_deleted_from_favorites;
                        Program.showToast(j0(stringId, group.name));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    };

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Navigator.openGroupInvite(ownerId);
        }
    };

    /**
     * Joining happens immediately, while leaving first asks for confirmation; the same listener
     * serves the header icon and the membership menu entry.
     */
    private View.OnClickListener membershipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (group == null) {
                return;
            }

            if (!group.isMember) {
                joinGroup();
            } else {
                // Without an activity no dialog can be built, so the tap is ignored.
                androidx.fragment.app.e_2 activity = B();
                if (activity == null) {
                    return;
                }

                androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(activity);
                builder
                        .q(R.string.question_title_leave_group)
                        .j(j0(R.string.question_leave_group, group.name))
                        .f(android.R.drawable.ic_dialog_alert);
                // Only the positive button leads to leaveGroup; the cancel button gets a null
                // listener and so runs no code of its own.
                builder.n(R.string.action_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveGroup();
                    }
                });
                builder.k(R.string.action_cancel, null);
                builder.t();
            }
        }
    };

    private void joinGroup() {
        // Passes group.id to the join request, unlike the wall and details calls, which use
        // ownerId.
        addRequest(Session.groups.joinGroup(group.id, null), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // optInt yields 0 when "response" is missing or not a number, so anything other
                // than exactly 1 leaves the membership flag, cache and views unchanged.
                if (response.json.optInt("response") != 1) {
                    return;
                }

                group.setMember(true);
                CacheManager.getGroupFullCache().put(group);

                updateMenu();
                updateActionViews();
                Program.showToast(j0(R.string.user_joined_to_group, group.name));
            }
        });
    }

    private void leaveGroup() {
        addRequest(Session.groups.leaveGroup(group.id), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Same success rule as joinGroup: only a response of 1 flips the membership flag
                // and updates the cache.
                if (response.json.optInt("response") != 1) {
                    return;
                }

                group.setMember(false);
                CacheManager.getGroupFullCache().put(group);

                updateMenu();
                updateActionViews();
                Program.showToastResource(R.string.user_left_from_group);
            }
        });
    }

    /**
     * Uses ownerId rather than group.id, and applies any successful response without checking its
     * content.
     */
    private void toggleNotifications() {
        if (group == null) {
            return;
        }

        if (group.isSubscribed) {
            addRequest(Session.wall.unsubscribeFromWall(ownerId), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Only the in-memory group and the menu title change here; the cache is not
                    // written and the header icons do not depend on this flag.
                    group.setSubscribed(false);
                    updateMenu();
                    Program.showToastResource(R.string.notifications_off);
                }
            });
        } else {
            addRequest(Session.wall.subscribeToWall(ownerId), new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    group.setSubscribed(true);
                    updateMenu();
                    Program.showToastResource(R.string.notifications_on);
                }
            });
        }
    }

    /**
     * Both the first load and a pull-to-refresh go through here, replacing the whole group object
     * instead of patching fields.
     */
    private void loadGroup() {
        addRequest(Session.groups.getFullGroup(ownerId), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject result = response.json.optJSONObject("response");
                    if (result == null) {
                        return;
                    }

                    // Every user delivered with the profile goes into the user cache; a
                    // JSONException on one element stops the loop, and users stored before that
                    // point stay cached.
                    JSONArray users = result.optJSONArray("users");
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            User user = new User(users.getJSONObject(i));
                            CacheManager.getUserCache2().put(user);
                        }
                    }

                    // Without a "profile" object nothing is rebound, so the views keep whatever
                    // was shown from the cache.
                    JSONObject profile = result.optJSONObject("profile");
                    if (profile != null) {
                        group = new Group3(profile);
                        CacheManager.getGroupFullCache().put(group);

                        bindGroup();
                        updateMenu();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {
                // Error handling is left entirely to the base callback.
                super.onError(error);
            }
        });
    }

    private void updateMenu() {
        // The go-up item's visibility follows the scroll position; onScrolled makes the same call.
        scrollHelper.updateMenuItemForTop(goUpItem, 1);

        if (membershipItem != null) {
            membershipItem.setTitle(group != null && group.isMember ? R.string.action_leave_from_group : R.string.action_join_to_group);
        }

        if (faveItem != null) {
            faveItem.setTitle(group != null && group.isFavorite ? R.string.action_delete_from_favorites : R.string.action_add_to_favorites);
        }

        if (inviteItem != null) {
            inviteItem.setVisible(group != null && group.isMember);
        }

        if (postItem != null) {
            // A page offers suggestions to non-admins and to admins below level 2. For example, a
            // page admin at level 1 sees "suggest post", while one at level 2 sees "add post" only
            // if canPost is set; a non-page group shows the item only when canPost is true.
            boolean canSuggestPost = group != null && group.type == Group2.GroupType.page && (!group.isAdmin || group.adminLevel < 2);
            boolean canPublishPost = group != null && group.canPost;
            postItem.setTitle(canSuggestPost ? R.string.action_suggest_post : R.string.action_add_post);
            postItem.setVisible(canSuggestPost || canPublishPost);
        }

        if (sketchItem != null) {
            sketchItem.setVisible(group != null && group.canPost);
        }

        if (copyLinkItem != null) {
            copyLinkItem.setVisible(group != null);
        }

        if (infoItem != null) {
            infoItem.setVisible(group != null);
        }

        if (notifyItem != null) {
            notifyItem.setTitle(group != null && group.isSubscribed ? R.string.action_dont_notify_new_posts : R.string.action_notify_new_posts);
        }

        if (clearItem != null) {
            // Shown only to admins at level 2 or above; a level 1 admin never sees it.
            clearItem.setVisible(group != null && group.isAdmin && group.adminLevel >= 2);
        }
    }

    /**
     * Each icon is shown only when its action is still available, so after joining or faving it
     * hides, and undoing is done through the menu.
     */
    private void updateActionViews() {
        if (group == null) {
            return;
        }

        if (membershipImage != null) {
            membershipImage.setVisibility(group.isMember ? View.GONE : View.VISIBLE);
            // Listeners are set again on every call, which is harmless because the same listener
            // objects are reused.
            membershipImage.setOnClickListener(membershipClickListener);
        }

        if (likeImage != null) {
            likeImage.setVisibility(!group.isFavorite ? View.VISIBLE : View.GONE);
            likeImage.setOnClickListener(faveClickListener);
        }
    }

    private void bindGroup() {
        if (group == null) {
            return;
        }

        // bindGroup can run before the fragment is attached, so a missing activity ends the
        // binding with nothing drawn.
        final androidx.appcompat.app.d_2 activity = (androidx.appcompat.app.d_2) B();
        if (activity == null) {
            return;
        }

        // In landscape the group name is set first and the generic group title second; in portrait
        // only the generic title is set and the second text is cleared.
        if (c0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.I().B(group.name);
            activity.I().y(R.string.title_group);
        } else {
            activity.I().A(R.string.title_group);
            activity.I().z(null);
        }

        // Cover if there is one, otherwise a blurred photo as background
        String cover = group.getCoverUrl();
        // The cover needs both a URL and a cover view; if either is missing, the blurred-photo
        // view is loaded instead, using the same image source as the main photo.
        if (cover != null && coverImage != null) {
            q0.i_2.x(this).z(cover)
                    .l(w0.b_2.SOURCE)
                    .o(coverImage);
        } else if (photoBlurImage != null) {
            q0.i_2.x(this).z(group.getPhoto())
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.BlurTransform())
                    .o(photoBlurImage);
        }

        // The main photo is always loaded from group.getPhoto(), with rounded corners taken
        // from a dimension resource and a 1.0 border.
        q0.i_2.x(this).z(group.getPhoto())
                .l(w0.b_2.SOURCE)
                .y(new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.profile_image_corner_radius)).withBorder(1.0F))
                .o(photoImage);

        if (nameView != null) {
            nameView.setText(group.name);
        }

        // The status line is hidden when the status is null or empty, so stale text from an
        // earlier bind never stays visible.
        if (!TextUtils.isEmpty(group.status)) {
            statusView.setText(group.status);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }

        TextView text;
        text = membersCounter.findViewById(R.id.title);
        text.setText(R.string.counter_title_members);
        text = membersCounter.findViewById(R.id.value);
        text.setText(CounterFormatter.format(group.membersCount));

        text = topicsCounter.findViewById(R.id.title);
        text.setText(R.string.counter_title_topics);
        text = topicsCounter.findViewById(R.id.value);
        // A missing counters object shows as 0 rather than failing; links and contacts below use
        // list sizes, with null also giving 0.
        text.setText(CounterFormatter.format(group.counters == null ? 0 : group.counters.topics));

        text = docsCounter.findViewById(R.id.title);
        text.setText(R.string.counter_title_docs);
        text = docsCounter.findViewById(R.id.value);
        text.setText(CounterFormatter.format(group.counters == null ? 0 : group.counters.docs));

        text = photosCounter.findViewById(R.id.title);
        text.setText(R.string.counter_title_photos);
        text = photosCounter.findViewById(R.id.value);
        text.setText(CounterFormatter.format(group.counters == null ? 0 : group.counters.photos));

        text = linksCounter.findViewById(R.id.title);
        text.setText(R.string.counter_title_links);
        text = linksCounter.findViewById(R.id.value);
        text.setText(CounterFormatter.format(group.links == null ? 0 : group.links.size()));

        text = contactsCounter.findViewById(R.id.title);
        text.setText(R.string.counter_title_contacts);
        text = contactsCounter.findViewById(R.id.value);
        text.setText(CounterFormatter.format(group.contacts == null ? 0 : group.contacts.size()));



        // Suggested posts are phrased by role. For example, with 3 suggestions a non-admin of a
        // page sees the plural "you suggest" text for 3, while everyone else sees the suggested
        // label, a space, and 3.
        if (group.suggestedCount > 0) {
            suggestView.setVisibility(View.VISIBLE);

            if (group.type == Group2.GroupType.page && !group.isAdmin) {
                suggestView.setText(Program.formatPlural(R.plurals.you_suggest, group.suggestedCount, group.suggestedCount));
            } else {
                suggestView.setText(i0(R.string.suggested) + " " + group.suggestedCount);
            }

            suggestView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openSuggestedPosts(ownerId);
                }
            });
        } else {
            suggestView.setVisibility(View.GONE);
        }

        if (group.postponedCount > 0) {
            postponedView.setVisibility(View.VISIBLE);
            postponedView.setText(i0(R.string.postponed) + " " + group.postponedCount);
            postponedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openPostponedPosts(ownerId);
                }
            });
        } else {
            postponedView.setVisibility(View.GONE);
        }

        // The service row is shown when either count is positive, for example 0 suggested and 2
        // postponed, and hidden only when both are zero.
        serviceButtons.setVisibility(group.suggestedCount > 0 || group.postponedCount > 0 ? View.VISIBLE : View.GONE);



        // Posting controls follow canPost alone, while the menu's post item can also appear for
        // suggestions on pages.
        if (group.canPost) {
            publishButtons.setVisibility(View.VISIBLE);
            postButton.setVisibility(View.VISIBLE);
            sketchButton.setVisibility(View.VISIBLE);

            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openEditPostWithPost(ownerId, null);
                }
            });

            sketchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openSketch(ownerId);
                }
            });
        } else {
            publishButtons.setVisibility(View.GONE);
            postButton.setVisibility(View.GONE);
            sketchButton.setVisibility(View.GONE);
        }



        // A banned group gets only the toast: menu and icons are not refreshed here and the
        // counter click listeners below are not attached.
        if (group.isBanned()) {
            Program.showToastResource(R.string.blacklisted_in_group);
        } else {
            updateMenu();
            updateActionViews();

            membersCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation is posted on the tapped view with a 200 ms delay instead of
                    // running inside the click itself; the other counters do the same.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.openGroupMembers(ownerId);
                        }
                    }, 200);
                }
            });

            topicsCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.openTopics(ownerId);
                        }
                    }, 200);
                }
            });

            docsCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.openDocs(ownerId, false);
                        }
                    }, 200);
                }
            });

            photosCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.openAlbums(ownerId, false, false);
                        }
                    }, 200);
                }
            });

            linksCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Links and contacts both open the group details screen, distinguished
                            // only by the "links" or "contacts" string.
                            Navigator.openGroupDetails(ownerId, "links");
                        }
                    }, 200);
                }
            });

            contactsCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Navigator.openGroupDetails(ownerId, "contacts");
                        }
                    }, 200);
                }
            });
        }
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);
        // Binding here uses views created by L0 and the group set by H0, so a cached group shows
        // right away before any network reply.
        bindGroup();
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        // ownerId and the cached group are set before the base call, so anything the base setup
        // does with ownerId or getCacheKey already sees this group's id.
        ownerId = G().getLong("group_id");
        group = CacheManager.getGroupFullCache().get(ownerId);

        super.H0(savedInstanceState);

        R1(true);

        // A restored instance skips the network load and shows only what the cache holds; if the
        // cache has no entry, the header stays empty until a refresh.
        if (savedInstanceState == null) {
            loadGroup();
        }
    }

    @Override
    public void K0(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group, menu);

        goUpItem = menu.findItem(R.id.goUp);
        // The go-up icon is tinted with the opaque white ARGB value.
        goUpItem.setIcon(DrawableCache.getTintedDrawable(2131231863, 0xFFFFFFFF));

        membershipItem = menu.findItem(R.id.membership);
        faveItem = menu.findItem(R.id.fave);
        inviteItem = menu.findItem(R.id.invite);
        postItem = menu.findItem(R.id.post);
        sketchItem = menu.findItem(R.id.sketch);
        copyLinkItem = menu.findItem(R.id.copyLink);
        infoItem = menu.findItem(R.id.info);
        notifyItem = menu.findItem(R.id.notify);
        clearItem = menu.findItem(R.id.clear);

        // Items are bound right after inflation, so a group loaded earlier is reflected in the
        // titles at once.
        updateMenu();
    }

    @Override
    public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Padding on the parent container is cleared before the list is inflated into it.
            container.setPadding(0, 0, 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
        // The header is inflated against a new FrameLayout stored in parallaxContainer but not
        // attached at that point; it is then added with full width and content height.
        View person = inflater.inflate(R.layout.group_details, parallaxContainer = new FrameLayout(Program.getAppContext()), false);
        parallaxContainer.addView(person, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        coverImage = person.findViewById(R.id.cover);

        photoImage = person.findViewById(R.id.photo);
        photoBlurImage = person.findViewById(R.id.photoBlur);
        nameView = person.findViewById(R.id.name);
        statusView = person.findViewById(R.id.status);

        membershipImage = person.findViewById(R.id.membership);
        likeImage = person.findViewById(R.id.like);

        membersCounter = person.findViewById(R.id.counter_members);
        topicsCounter = person.findViewById(R.id.counter_topics);
        docsCounter = person.findViewById(R.id.counter_docs);
        photosCounter = person.findViewById(R.id.counter_photos);
        linksCounter = person.findViewById(R.id.counter_links);
        contactsCounter = person.findViewById(R.id.counter_contacts);

        ((LinearLayout) photosCounter).setGravity(Gravity.RIGHT);
        ((LinearLayout) linksCounter).setGravity(Gravity.RIGHT);
        ((LinearLayout) contactsCounter).setGravity(Gravity.RIGHT);

        suggestView = person.findViewById(R.id.suggest);
        postponedView = person.findViewById(R.id.postponed);

        serviceButtons = person.findViewById(R.id.serviceButtons);
        postButton = person.findViewById(R.id.post);
        // Compound drawables set this way need bounds already on the drawable; both icons use the
        // theme accent tint.
        postButton.setCompoundDrawables(DrawableCache.getTintedDrawable(2131231831, ThemeColors.accentColor()), null, null, null);
        sketchButton = person.findViewById(R.id.sketch);
        sketchButton.setCompoundDrawables(DrawableCache.getTintedDrawable(2131230824, ThemeColors.accentColor()), null, null, null);

        publishButtons = person.findViewById(R.id.publishButtons);
        publishButtons.setDividerDrawable(DrawableCache.getTintedDrawable(R.drawable.divider_vertical_line, ThemeColors.resolveColor(R.attr.theme_color_100)));

        // In landscape the profile menu stacks vertically, with 16-unit padding on three sides and
        // a separate landscape bottom margin.
        if (c0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout profileMenu = person.findViewById(R.id.profile_menu);
            profileMenu.setOrientation(LinearLayout.VERTICAL);
            profileMenu.setPadding(
                    Program.getPixelDimen(R.dimen.m_size_16),
                    Program.getPixelDimen(R.dimen.m_size_16),
                    Program.getPixelDimen(R.dimen.m_size_16),
                    Program.getPixelDimen(R.dimen.profile_image_margin_land_bottom)
            );
        }

        // Only the list layout is returned; the header lives in parallaxContainer.
        return view;
    }

    @Override
    public boolean V0(MenuItem item) {
        // Handled items return true after the switch; unknown ids go to the base class.
        switch (item.getItemId()) {
            case R.id.clear:
                clearCache();
                break;
            case R.id.copyLink:
                // The link prefix depends on group type: event, page, or club for anything else,
                // each followed by the negated ownerId. For example, ownerId -42 ends the link in
                // 42.
                if (group.type == Group2.GroupType.event) {
                    Program.copyToClipboard("user", String.format("https://vk.com/event%d", -ownerId));
                } else if (group.type == Group2.GroupType.page) {
                    Program.copyToClipboard("user", String.format("https://vk.com/public%d", -ownerId));
                } else {
                    Program.copyToClipboard("user", String.format("https://vk.com/club%d", -ownerId));
                }
                Program.showToastResource(R.string.link_copied);
                break;
            case R.id.fave:
                // Menu entries reuse the header listeners with a null view, so the menu and the
                // icons keep the same behavior.
                faveClickListener.onClick(null);
                break;
            case R.id.goUp:
                recyclerView.k1(2);
                recyclerView.s1(0);
                break;
            case R.id.info:
                Navigator.openGroupDetails(ownerId, null);
                break;
            case R.id.invite:
                inviteClickListener.onClick(null);
                break;
            case R.id.membership:
                membershipClickListener.onClick(null);
                break;
            case R.id.notify:
                toggleNotifications();
                break;
            case R.id.post:
                // Always opens the post editor, whether the item is titled as a suggestion or as a
                // post.
                Navigator.openEditPostWithPost(ownerId, null);
                break;
            case R.id.sketch:
                Navigator.openSketch(ownerId);
                break;
            default:
                return super.V0(item);
        }
        return true;
    }

    @Override
    public void onScrolled(int dx, int dy, boolean isInTopEdge) {
        super.onScrolled(dx, dy, isInTopEdge);

        // Keeps the go-up item in step with the scroll position as the list moves.
        scrollHelper.updateMenuItemForTop(goUpItem, 1);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The base refresh handles the list; the profile is reloaded separately so the header is
        // rebound too.
        loadGroup();
    }

    @Override
    protected String getCacheKey() {
        // The key includes ownerId, for example "group-42" when ownerId is -42, so each group has
        // its own cache entry.
        return "group" + ownerId;
    }
}
