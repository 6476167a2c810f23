/*
 * Shows Link items as the content part of a HeaderAdapter and keeps the link list itself.
 * contentCount reports the size of the list, and bindContent maps a relative position to a link.
 * setLinks, appendLinks and setSelectedKeys replace or extend that state and then notify
 * RecyclerView. Selection is by the link's id2 string: a link whose id2 is in selectedKeys shows
 * an accent-tinted icon instead of its photo.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.vk.model.Link;

import java.util.ArrayList;
import java.util.List;

public class LinkListAdapter extends HeaderAdapter {
    /**
     * Null until setLinks is called, and contentCount counts null as zero rows.
     */
    private List<Link> links;
    /**
     * Starts empty, but setSelectedKeys can replace it with null, which bindContent checks for.
     */
    private List<String> selectedKeys = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_link, parent, false);
        return new LinkViewHolder(root);
    }

    @Override
    public void bindContent(RecyclerView.ViewHolder holder, int relativePosition) {
        LinkViewHolder h = (LinkViewHolder) holder;

        // relativePosition is used directly as an index into links.
        Link item = links.get(relativePosition);

        if (selectedKeys != null && selectedKeys.contains(item.id2)) {
            Drawable icon = DrawableCache.getTintedDrawable(2131230838, ThemeColors.accentColor());
            h.photo.setImageDrawable(icon);
        } else {
            q0.i_2.w(Program.getAppContext())
                    .z(item.getPhotoUrl())
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4)))
                    .o(h.photo);
        }

        h.name.setText(item.title);
        h.link.setText(item.url);
        h.desc.setText(item.description);
    }

    @Override
    public int contentCount() {
        return links == null ? 0 : links.size();
    }

    public void appendLinks(List<Link> items) {
        if (items == null || items.isEmpty()) return;
        // The inserted range starts after the existing rows, header included. Example: with a
        // header, 5 links and 3 new ones, positions 6 to 8 are reported as inserted.
        int oldSize = links.size();
        links.addAll(items);
        notifyItemRangeInserted(getItemCount() - items.size(), items.size());
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes the caller makes to
     * items also change this adapter's data. The full notify rebinds every row.
     */
    public void setLinks(List<Link> items) {
        links = items;
        notifyDataSetChanged();
    }

    public void setSelectedKeys(List<String> values) {
        selectedKeys = values;
        notifyDataSetChanged();
    }

    public List<Link> getLinks() {
        return links;
    }

    public Link getLink(int position) {
        return links.get(position);
    }

    private static class LinkViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView link;
        final TextView desc;

        public LinkViewHolder(View root) {
            super(root);
            photo = root.findViewById(R.id.photo);
            name = root.findViewById(R.id.name);
            link = root.findViewById(R.id.link);
            desc = root.findViewById(R.id.desc);
        }
    }
}
