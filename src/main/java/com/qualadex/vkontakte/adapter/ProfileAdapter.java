/*
 * Shows profile details as sectioned rows, where each ProfileInfo's kind picks the layout and the
 * tap action. Kind 2 is a row with a circle-cropped image whose tap opens a user. Kind 3 is a row
 * with an uncropped image whose tap opens a link. Any other kind is a text row with title, text
 * and subtext, which opens its payload when that payload is an Intent. getItemViewType returns the
 * base adapter's type when it is nonzero, and otherwise the row's kind, which
 * onCreateItemViewHolder maps to a layout. Each row gets a fresh synthetic id from a static
 * counter.
 */
package com.qualadex.vkontakte.adapter;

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

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.ApiObject;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class ProfileAdapter extends SectionedAdapter<ProfileAdapter.ProfileInfo> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_profile_info, parent, false);
        // Builds the holder for section headers, which carry only a title.
        return new ProfileSectionHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Kinds 2 and 3 share the image layout; every other view type, including 1, gets the text
        // layout.
        if(2 == viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile_info_with_image, parent, false);
            return new ProfileImageHolder(v);
        } else if(3 == viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_profile_info_with_image, parent, false);
            return new ProfileImageHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_info, parent, false);
        return new ProfileTextHolder(v);
    }

    @Override
    public void onBindSection(RecyclerView.ViewHolder holder, SectionedAdapter<ProfileAdapter.ProfileInfo>.Section section) {
        ProfileSectionHolder sh = (ProfileSectionHolder)holder;
        sh.titleView.setText(section.getTitle());
        // Header titles are always drawn in white.
        sh.titleView.setTextColor(Color.WHITE);
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, ProfileInfo item) {
        ProfileInfo info = (ProfileInfo)item;
        // Kind 2 loads the image from secondary with a circle crop and shows the text in upper
        // case.
        if(info.kind == 2) {
            ProfileImageHolder ph = (ProfileImageHolder)holder;
            DrawableTypeRequest icon = Glide.with(Program.getAppContext()).load(info.secondary);
            // SOURCE caches the downloaded original on disk rather than a resized copy.
            icon.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            icon.bitmapTransform(new ImageTransforms.CircleTransform());
            icon.into(ph.imageView);
            ph.titleView.setText(info.title);
            ph.textView.setText(info.text.toUpperCase());
            ph.textView.setVisibility(View.VISIBLE);
        } else if(info.kind == 3) {
            ProfileImageHolder ph = (ProfileImageHolder)holder;
            DrawableTypeRequest icon = Glide.with(Program.getAppContext()).load(info.secondary);
            icon.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            icon.into(ph.imageView);
            ph.titleView.setText(info.title);
            // Unlike kind 2, this kind sets the title's visibility explicitly as well.
            ph.titleView.setVisibility(View.VISIBLE);
            ph.textView.setText(info.text.toUpperCase());
            ph.textView.setVisibility(View.VISIBLE);
        } else {
            ProfileTextHolder th = (ProfileTextHolder) holder;
            // All three views are made visible first because a recycled holder may have some of
            // them GONE from an earlier row.
            th.titleView.setVisibility(View.VISIBLE);
            th.textView.setVisibility(View.VISIBLE);
            th.subtextView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(info.title))
                th.titleView.setVisibility(View.GONE);
            else
                th.titleView.setText(info.title);
            if (TextUtils.isEmpty(info.text))
                th.textView.setVisibility(View.GONE);
            else
                th.textView.setText(info.text);
            // The subtext is hidden only for kind 1 rows with an empty secondary; a text row of
            // another kind, such as 4, shows an empty subtext instead.
            if (TextUtils.isEmpty(info.secondary) && info.kind == 1)
                th.subtextView.setVisibility(View.GONE);
            else
                th.subtextView.setText(info.secondary);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a section header keeps the nonzero type from the base adapter, while a kind
        // 3 row at a position where super returns 0 gets type 3.
        int type = super.getItemViewType(position);
        if(type != 0)
            return type;
        return ((ProfileInfo) getItem(position)).kind;
    }

    /**
     * Does nothing without a payload. Kind 2 expects a Long user id and kind 3 expects a link
     * String; other kinds act only on an Intent payload.
     */
    public void openItem(ProfileInfo item) {
        Object payload = item.payload;
        if(payload == null)
            return;

        if(item.kind == 2) {
            Navigator.openUser((Long)payload, false);
        } else if(item.kind == 3) {
            LinkHandler.openLink((String)payload);
        } else if(payload instanceof Intent) {
            Intent intent = (Intent)payload;
            // A view Intent whose host matches case-insensitively goes to the in-app link handler;
            // any other Intent is started from the current activity.
            if(Intent.ACTION_VIEW.equals(intent.getAction())
                    && "vk.com".equalsIgnoreCase(intent.getData().getHost()))
                LinkHandler.openLink(intent.getData().toString());
            else {
                Activity activity = Session.getCurrentActivity();
                // With no current activity the Intent is dropped; launch failures are printed and
                // swallowed.
                if(activity != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static class ProfileSectionHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ProfileSectionHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
        }
    }

    private static class ProfileImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleView, textView;

        ProfileImageHolder(View v) {
            super(v);
            imageView = (ImageView)v.findViewById(R.id.image);
            titleView = (TextView)v.findViewById(R.id.title);
            textView = (TextView)v.findViewById(R.id.text);
        }
    }

    private static class ProfileTextHolder extends RecyclerView.ViewHolder {
        final TextView titleView, textView, subtextView;

        ProfileTextHolder(View v) {
            super(v);
            titleView = (TextView)v.findViewById(R.id.title);
            textView = (TextView)v.findViewById(R.id.text);
            subtextView = (TextView)v.findViewById(R.id.subtext);
        }
    }

    public static class ProfileInfo extends ApiObject {
        /**
         * Shared by all rows and incremented once per row created, starting at 1.
         */
        private static long nextId = 1;
        public int kind;
        public String title, text, secondary;
        public Object payload;

        public ProfileInfo(int kind, String title, String text, String secondary, Object payload) {
            super(createBaseJson());
            this.kind = kind;
            this.title = title;
            this.text = text;
            this.secondary = secondary;
            this.payload = payload;
        }

        // every row gets its own synthetic id
        private static JSONObject createBaseJson() {
            JSONObject json = new JSONObject();
            try {
                // The exception from put is swallowed, leaving an empty object.
                json.put("id", nextId++);
            } catch (Exception e) { }
            return json;
        }

        /**
         * Builds a kind 1 text row without a payload, so openItem does nothing for it.
         */
        public ProfileInfo(String title, String text, String secondary) {
            super(createBaseJson());
            kind = 1;
            this.title = title;
            this.text = text;
            this.secondary = secondary;
        }

        /**
         * Builds a kind 1 text row whose payload openItem uses only if it is an Intent.
         */
        public ProfileInfo(String title, String text, String secondary, Object payload) {
            super(createBaseJson());
            kind = 1;
            this.title = title;
            this.text = text;
            this.secondary = secondary;
            this.payload = payload;
        }
    }

}
