/*
 * Builds a sectioned list of profile details in three row shapes, chosen by ProfileInfoItem.type.
 * Type 2 shows a circular image with a title and an upper-cased subtitle, and type 3 shows the
 * same layout with the image uncropped. Any other type gets a text row of up to three lines.
 * getItemViewType uses the base class's result when it is nonzero and item.type otherwise, so
 * createItemHolder and bindItem switch on the same number. openItem reads each payload by that
 * same type: a user id, a link string or an Intent. ProfileInfoItem gives every item a distinct id
 * from a static counter, wrapped in synthetic JSON.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import app.attachments.LinkParser;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.vk.model.ApiObject;

import org.json.JSONObject;

public class ProfileInfoAdapter extends SectionedAdapter<ProfileInfoAdapter.ProfileInfoItem> {

    /**
     * Both image types inflate the same layout and differ only in the image transform during
     * bindItem and in how openItem reads the payload.
     */
    private static final int VIEW_TYPE_IMAGE = 2;
    private static final int VIEW_TYPE_IMAGE2 = 3;


    @Override
    public void bindSectionHeader(RecyclerView.ViewHolder holder, SectionedAdapter<ProfileInfoItem>.HeaderAdapter header) {
        ProfileHeaderHolder headerHolder = (ProfileHeaderHolder) holder;
        headerHolder.titleView.setText(header.getTitle());
        // Header titles are always white, whatever the theme.
        headerHolder.titleView.setTextColor(Color.WHITE);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        if(VIEW_TYPE_IMAGE == viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_info_with_image, parent, false);
            return new ProfileImageHolder(v);
        }else if(VIEW_TYPE_IMAGE2 == viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_info_with_image, parent, false);
            return new ProfileImageHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_info, parent, false);
            return new ProfileTextHolder(v);
        }
    }

    @Override
    public RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_profile_info, parent, false);
        return new ProfileHeaderHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A nonzero base result marks a row the base class handles itself; zero means an ordinary
        // item, whose own type is used instead.
        int viewType = super.getItemViewType(position);
        if (viewType != 0)
            return viewType;

        ProfileInfoItem item = getItem(position);
        return item.type;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, ProfileInfoItem item) {

        if(item.type == VIEW_TYPE_IMAGE){
            ProfileImageHolder h = (ProfileImageHolder)holder;

            Glide.with(Program.getAppContext())
                    .load(item.imageUrl)

                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .bitmapTransform(new ImageHelper.CircleTransform())
                    .into(h.imageView);

            h.titleView.setText(item.title);
            // Image rows require a non-null subtitle, since it is upper-cased without a check.
            h.textView.setText(item.subtitle.toUpperCase());
            h.textView.setVisibility(View.VISIBLE);

        }else if(item.type == VIEW_TYPE_IMAGE2){
            ProfileImageHolder h = (ProfileImageHolder)holder;

            Glide.with(Program.getAppContext())
                    .load(item.imageUrl)

                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(h.imageView);

            h.titleView.setText(item.title);
            // Made visible again because a recycled holder may come from another row.
            h.titleView.setVisibility(View.VISIBLE);
            h.textView.setText(item.subtitle.toUpperCase());
            h.textView.setVisibility(View.VISIBLE);

        } else {
            ProfileTextHolder h = (ProfileTextHolder)holder;
            // All three lines are shown first, then each empty one is hidden, so a recycled holder
            // never keeps a hidden line.
            h.titleView.setVisibility(View.VISIBLE);
            h.textView.setVisibility(View.VISIBLE);
            h.subtextView.setVisibility(View.VISIBLE);

            if(TextUtils.isEmpty(item.title)) {
                h.titleView.setVisibility(View.GONE);
            } else {
                h.titleView.setText(item.title);
            }
            if(TextUtils.isEmpty(item.subtitle)) {
                h.textView.setVisibility(View.GONE);
            } else {
                h.textView.setText(item.subtitle);
            }
            // The third line shows imageUrl as text; it is hidden only for type 1 with an empty
            // value, while other text types show it even when empty.
            if(TextUtils.isEmpty(item.imageUrl) && item.type == 1) {
                h.subtextView.setVisibility(View.GONE);
            } else {
                h.subtextView.setText(item.imageUrl);
            }
        }
    }

    public void openItem(ProfileInfoItem item){
        Object tag = item.payload;
        // Items without a payload, such as those from the three-argument constructor, do nothing
        // when opened.
        if(tag == null) return;

        if(item.type == VIEW_TYPE_IMAGE){
            // Type 2 payloads must be a Long user id, or the cast throws.
            Navigator.openUser((Long) tag, false);

        } else if(item.type == VIEW_TYPE_IMAGE2){
            String url = (String) tag;
            LinkParser.handleLink(url);

        } else {
            if(!(tag instanceof Intent)) return;
            Intent i = (Intent) tag;
            // View intents whose data host matches the hard-coded host, compared
            // case-insensitively, go through LinkParser inside the app; any other Intent is
            // launched from the current activity.
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "vk.com".equalsIgnoreCase(i.getData().getHost())){
                LinkParser.handleLink(i.getData().toString());

            } else {
                Activity activity = Session.getCurrentActivity();
                // With no current activity there is nothing to start from, so the item is ignored.
                if (activity == null)
                    return;

                try {
                    activity.startActivity(i);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public static class ProfileInfoItem extends ApiObject {
        public int type;
        public String title;
        public String subtitle;
        public String imageUrl;
        /**
         * Shared by all items and never reset, so ids run 1, 2, 3 in creation order for as long as
         * the process lives.
         */
        private static long nextId = 1;

        public Object payload;

        public ProfileInfoItem(int type, String title, String subtitle, String imageUrl, Object payload){
            super(newJsonWithId());
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
            this.payload = payload;
        }

        private static JSONObject newJsonWithId(){
            JSONObject json = new JSONObject();
            try {
                json.put("id", nextId++);
            } catch (Exception e){

            }
            return json;
        }

        public ProfileInfoItem(String title, String subtitle, String imageUrl){
            super(newJsonWithId());
            // The short constructors always create type 1, which renders as a text row.
            this.type = 1;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
        }

        public ProfileInfoItem(String title, String subtitle, String imageUrl, Object payload){
            super(newJsonWithId());
            this.type = 1;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
            this.payload = payload;
        }
    }

    private static class ProfileTextHolder extends RecyclerView.ViewHolder{

        final TextView titleView;
        final TextView textView;
        final TextView subtextView;

        ProfileTextHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.title);
            this.textView = (TextView)itemView.findViewById(R.id.text);
            this.subtextView = (TextView)itemView.findViewById(R.id.subtext);
        }
    }

    private static class ProfileImageHolder extends RecyclerView.ViewHolder{

        final ImageView imageView;
        final TextView titleView;
        final TextView textView;

        ProfileImageHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.image);
            this.titleView = (TextView)itemView.findViewById(R.id.title);
            this.textView = (TextView)itemView.findViewById(R.id.text);
        }
    }

    private static class ProfileHeaderHolder extends RecyclerView.ViewHolder{

        final TextView titleView;

        ProfileHeaderHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.title);
        }
    }
}
