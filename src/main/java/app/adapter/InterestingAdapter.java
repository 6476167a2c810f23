/*
 * Binds Owner items as rows with a rounded-corner photo and a title in the item_interesting
 * layout. bindItem stores the whole Owner in the row's view tag, so code that holds only the row
 * view can read the bound item back. When the owner is selected, an accent-tinted icon replaces
 * the photo.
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
import app.vk.model.Owner;

public class InterestingAdapter extends DataAdapter<Owner> {

    @Override
    public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_interesting, parent, false);
        return new InterestingViewHolder(root);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Owner item) {
        InterestingViewHolder h = (InterestingViewHolder) holder;

        // The tag is set again on every bind, so a recycled row always carries its current Owner
        // and never the previous one.
        h.itemView.setTag(item);

        // A selected owner gets the tinted icon instead of the photo, and nothing else in the row
        // changes.
        if (!isSelected(item.id)) {
            q0.i_2.w(Program.getAppContext())
                    .z(item.photoUrl)
                    .l(w0.b_2.SOURCE)
                    .y(new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4)))
                    .o(h.photo);
        } else {
            Drawable icon = DrawableCache.getTintedDrawable(2131230838, ThemeColors.accentColor());
            h.photo.setImageDrawable(icon);
        }

        h.title.setText(item.title);
    }

    private static class InterestingViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView title;

        public InterestingViewHolder(View itemView) {
            super(itemView);

            this.photo = itemView.findViewById(R.id.photo);
            // The title view is looked up under R.id.name, not R.id.title.
            this.title = itemView.findViewById(R.id.name);
        }
    }
}
