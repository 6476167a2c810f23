/*
 * Lists documents with a title and a formatted size. A document with a preview photo shows it
 * cropped, at the quality from Settings2. A document without one shows a tinted document icon and
 * its lowercase extension.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.util.FileUtils;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.Locale;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class DocAdapter extends BaseDataAdapter<DocItem> {

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_doc, parent, false);

        return new DocHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, DocItem item) {
        final DocHolder h = (DocHolder) holder;
        final DocItem doc = item;

        if (doc.photo != null) {
            // The preview URL is chosen for the size returned by Settings2.getPhotoQuality, and
            // centerCrop fills the image view.
            DrawableTypeRequest imageRequest = Glide.with(Program.getAppContext()).load(doc.photo.getUrlForSize(Settings2.getPhotoQuality()));
            imageRequest.centerCrop();
            imageRequest.into(h.photo);
            // The extension label only shows in the icon branch, so it is hidden here for rows
            // reused from that branch.
            h.ext.setVisibility(View.INVISIBLE);
        } else {
            // Clearing cancels any Glide load still pending for this reused view, so that load
            // cannot later replace the icon set below.
            Glide.clear(h.photo);
            h.photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.doc, ThemeColors.getAccentColor()));

            // Locale.ENGLISH keeps the lowercasing the same under every device locale, so "GIF"
            // becomes "gif" even under a Turkish locale, which would otherwise give a dotless i.
            h.ext.setText(doc.ext.toLowerCase(Locale.ENGLISH));
            h.ext.setTextColor(ThemeHelper.getThemeBarColor());
            h.ext.setVisibility(View.VISIBLE);
        }

        h.title.setText(doc.title);
        h.size.setText(FileUtils.formatFileSize(doc.size));
    }

    private static class DocHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView ext;
        final TextView title;
        final TextView size;

        public DocHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.photo);
            ext = (TextView) itemView.findViewById(R.id.ext);
            title = (TextView) itemView.findViewById(R.id.title);
            size = (TextView) itemView.findViewById(R.id.size);
        }
    }
}
