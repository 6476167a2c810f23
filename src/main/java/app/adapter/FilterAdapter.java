/*
 * Shows a sectioned list of banned users and groups, each with photo, name and a delete button.
 * filterType, set through setFilterType, picks the API call the button makes. "blacklist" unbans
 * through Session.account, "news_filter" removes a news ban through Session.newsfeed, and any
 * other value does nothing. When the request's response arrives, the row with that id is removed.
 * Users get circular photos and groups get rounded corners.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ImageHelper;
import app.vk.model.ApiObject;
import app.vk.model.Group2;
import app.vk.model.User;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import com.bumptech.glide.Glide;
import media.image.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

public class FilterAdapter extends SectionedAdapter<ApiObject> {
    /**
     * Read when the button is clicked. A null or unknown value turns clicks into no-ops.
     */
    private String filterType;
    /**
     * One listener is shared by every row; the row's id comes from the clicked view's tag.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the boxed long set in bindItem. The cast fails if a tag of another
            // type is stored there.
            final Long id = (Long)view.getTag();
            ApiRequest request = null;
            if ("blacklist".equals(filterType)) {
                request = Session.account.unbanUser(id);
            } else if ("news_filter".equals(filterType)) {
                request = Session.newsfeed.deleteBan(id);
            } else {
                // Returning here keeps the null request from reaching execute.
                return;
            }
            request.execute(new ApiRequest.ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    // The row is removed only in onResponse, so it stays visible until the request
                    // answers.
                    removeById(id);
                }
            });
        }
    };

    @Override
    public void bindItem(RecyclerView.ViewHolder item, ApiObject apiObject) {
        FilterHolder holder = (FilterHolder)item;

        // The id comes from ApiObject, so users and groups share one field for the delete tag.
        long id = apiObject.id;
        String photo = null;
        String name = null;
        // An object that is neither a User nor a Group2 keeps photo, name and transformation null,
        // and these nulls still reach Glide and setText.
        Transformation<Bitmap> transformation = null;

        if (apiObject instanceof User) {
            User user = (User)apiObject;
            photo = user.photo100;
            name = user.getFullName();
            transformation = new ImageHelper.CircleTransform();
        } else if (apiObject instanceof Group2) {
            Group2 group = (Group2)apiObject;
            photo = group.photo100;
            name = group.name;
            // The corner radius is the m_size_4 dimension converted to pixels.
            transformation = new ImageHelper.RoundedCornersTransform(
                    Program.getPixelDimen(R.dimen.m_size_4));
        }

        Glide.with(Program.getAppContext())
                .load(photo)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .bitmapTransform(transformation)
                .into(holder.photo);
        holder.name.setText(name);
        // Tag and listener are set on every bind, so a recycled row carries the id of its current
        // item.
        holder.deleteButton.setTag(id);
        holder.deleteButton.setOnClickListener(deleteListener);
    }

    @Override
    public void bindSectionHeader(RecyclerView.ViewHolder viewHolder, SectionedAdapter<ApiObject>.Section section) {
        SectionHolder holder = (SectionHolder)viewHolder;
        holder.title.setText(section.getTitle());
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter, parent, false);
        return new FilterHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        // Headers reuse the section_friend layout, which must contain a view with id title.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_friend, parent, false);
        return new SectionHolder(v);
    }

    private static class SectionHolder
            extends RecyclerView.ViewHolder {

        TextView title;

        public SectionHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    private static class FilterHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final View deleteButton;

        public FilterHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.photo);
            name = (TextView) view.findViewById(R.id.name);
            deleteButton = view.findViewById(R.id.delete);
        }
    }

    /**
     * Can be called at any time, because the shared listener reads filterType only when a button
     * is clicked.
     */
    public void setFilterType(String type) {
        filterType = type;
    }
}
