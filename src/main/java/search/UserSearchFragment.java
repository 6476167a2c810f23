/*
 * Lists users on a search screen on top of BaseSearchFragment, which receives from this class the
 * list adapter, the filter dialog, the request for each query page, a cache key and the item
 * class. createRequest chooses between friend suggestions and a user search, depending on whether
 * there is a query or any filter. UserListAdapter binds each User to a row showing a photo, an
 * online icon, the name and the status.
 */
package search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.adapter.DataAdapter;

import app.vk.model.User;

import api.ApiRequest;
import api.Session;

import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ThemeColors;

import format.TextFormatter;

import org.json.JSONObject;

public class UserSearchFragment extends BaseSearchFragment<User> {
    @Override
    public void H0(Bundle savedInstanceState) {
        // The adapter is assigned before super.H0, so it already exists while the base class's H0
        // runs; the filter dialog is created only afterwards.
        adapter = new UserListAdapter();
        super.H0(savedInstanceState);
        optionsFragment = new UserSearchFilterDialog();
    }

    @Override
    protected ApiRequest createRequest(String query, int offset, JSONObject params) {
        // Without a query and filters, suggestions are shown instead of search results
        if (TextUtils.isEmpty(query) && params.names() == null) {
            // names() returns null only for an empty JSONObject. So query "" with {} gives
            // suggestions, while query "" with {"gender":0} goes to searchUsers.
            // UserSearchFilterDialog puts gender on each Find, so a params object it has saved
            // into leads to the search path. The offset is not used for suggestions.
            return Session.friends.getSuggestions("photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend");
        } else {
            return Session.users.searchUsers(query, offset, params);
        }
    }

    @Override
    public void onItemClick(RecyclerView list, View view, int position) {
        // The clicked position is passed straight to adapter.getItem.
        Navigator.openUser(adapter.getItem(position), false);
    }

    @Override
    protected String getCacheKey() {
        // A constant, so every UserSearchFragment instance returns the same key.
        return "search_users";
    }

    @Override
    protected Class<User> getItemClass() {
        return User.class;
    }

    private static class UserListAdapter extends DataAdapter<User> {

        @Override
        public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_search, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder inHolder, User item) {
            // The cast holds because createContentHolder only ever creates UserViewHolder.
            UserViewHolder holder = (UserViewHolder) inHolder;

            q0.i_2.w(Program.getAppContext())
                    .z(item.photo100)
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.CircleTransform())
                    .o(holder.photoView);

            if (item.online) {
                holder.onlineView.setImageDrawable(DrawableCache.getIconDrawable(item, ThemeColors.primaryColor()));
                holder.onlineView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not the user is online.
                holder.onlineView.setVisibility(View.INVISIBLE);
            }

            holder.nameView.setText(item.getFullName());

            // An empty status collapses the view; on recycled rows the VISIBLE branch has to undo
            // that.
            if (TextUtils.isEmpty(item.status)) {
                holder.statusView.setVisibility(View.GONE);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(TextFormatter.format(item.status, Program.getPixelDimen(R.dimen.m_text_size_14)));
            }
        }

        /**
         * Looks up the row's views once, so binding does not repeat findViewById.
         */
        private static class UserViewHolder extends RecyclerView.ViewHolder {
            final ImageView photoView;
            final ImageView onlineView;
            final TextView nameView;
            final TextView statusView;

            public UserViewHolder(View itemView) {
                super(itemView);
                photoView = (ImageView) itemView.findViewById(R.id.photo);
                onlineView = (ImageView) itemView.findViewById(R.id.online);
                nameView = (TextView) itemView.findViewById(R.id.name);
                statusView = (TextView) itemView.findViewById(R.id.status);
            }
        }
    }

}
