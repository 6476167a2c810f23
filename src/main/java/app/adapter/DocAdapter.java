/*
 * Lists documents with a thumbnail, title and formatted size. A document with a photo loads its
 * preview at the Settings2 photo quality and hides the extension label. One without a photo shows
 * a fixed drawable tinted with the accent color, with its lower-cased extension in the label.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.Settings2;
import app.ui.DrawableCache;
import app.ui.FileSizeFormat;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.vk.model.Document;
import com.bumptech.glide.Glide;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.util.Locale;

public class DocAdapter extends DataAdapter<Document> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_doc, parent, false);
        return new DocHolder(view);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder item, Document doc) {
        DocHolder holder = (DocHolder)item;
        // ext visibility is set in both branches, so a recycled row never keeps the other case's
        // label.
        if (doc.photo != null) {
            Glide.with(Program.getAppContext())
                    .load(doc.photo.getUrl(Settings2.getPhotoQuality()))
                    .z()
                    .into(holder.photo);
            holder.ext.setVisibility(View.INVISIBLE);
        } else {
            holder.photo.setImageDrawable(
                    DrawableCache.getTintedDrawable(
                            2131230879,
                            ThemeColors.accentColor()));
            // Locale.ENGLISH keeps lower-casing independent of the device locale: "ZIP" becomes
            // "zip" even under a Turkish locale, where the default rules would produce a dotless
            // i. doc.ext must be non-null here.
            holder.ext.setText(doc.ext.toLowerCase(Locale.ENGLISH));
            // Uses the theme's accent text color, to pair with the accent-tinted icon.
            holder.ext.setTextColor(ThemeUtils.getAccentTextColor());
            holder.ext.setVisibility(View.VISIBLE);
        }
        holder.title.setText(doc.title);
        holder.size.setText(FileSizeFormat.format(doc.size));
    }

    private static class DocHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView ext;
        final TextView title;
        final TextView size;

        public DocHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.photo);
            ext = (TextView) view.findViewById(R.id.ext);
            title = (TextView) view.findViewById(R.id.title);
            size = (TextView) view.findViewById(R.id.size);
        }
    }
}
