/*
 * Shows a dialog with a four-column grid of gradient swatches, one per three-colour palette, and
 * hands the picked palette's resolved colours to a registered listener. onCreateView inflates the
 * layout and keeps the RecyclerView. onActivityCreated then attaches the grid layout, the adapter
 * and a click helper that routes taps back to onItemClick. The adapter and the click handler both
 * index the same static palettes table by position, so a tap on swatch n delivers exactly the
 * colours drawn in swatch n.
 */
package app.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.attachments.RecyclerScrollHelper;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

public class PaletteFragment extends DialogFragment
        implements RecyclerScrollHelper.OnItemClickListener {

    /**
     * Created with the field, so it already exists when onActivityCreated attaches it; its only
     * data is the static palettes table.
     */
    private PaletteAdapter         adapter = new PaletteAdapter();
    /**
     * Kept as a field so the helper stays referenced; it is built only after colorList has its
     * layout manager and adapter.
     */
    private RecyclerScrollHelper  gridSelector;
    private RecyclerView          colorList;
    /**
     * May stay null; onItemClick then skips the callback but still calls g2().
     */
    private ColorPickListener        listener;

    public PaletteFragment() {}


    // OVERRIDES

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Four columns, so the twelve palette rows fill three rows of swatches.
        colorList.setLayoutManager(new GridLayoutManager(B(), 4));
        colorList.setAdapter(adapter);

        // Relies on colorList having been set by onCreateView, which runs before
        // onActivityCreated.
        gridSelector = new RecyclerScrollHelper(colorList, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        j2().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.fragment_palette, container, false);
        colorList = (RecyclerView)root.findViewById(R.id.dataList);

        return root;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        if (listener != null) {
            // Resource ids are turned into colour ints here, so the listener gets colours, not
            // R.color ids; for example, position 1 yields the grey 200, 500 and 800 values in that
            // order.
            int[] palette = PaletteAdapter.palettes[position];
            int[] result = new int[palette.length];
            for (int i = 0; i < palette.length; i++)
                result[i] = Program.getAppContext().getResources().getColor(palette[i]);
            listener.onColorPicked(result);
        }
        // Runs whether or not a listener is set, and after any callback.
        g2();
    }

    public void setListener(ColorPickListener listener) {
        this.listener = listener;
    }


    // CLASSES

    static class PaletteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Each row is one swatch: three colour resource ids, light to dark. Row order is both the
         * on-screen order and the position passed to onItemClick. The first row repeats one
         * colour, so its gradient is flat.
         */
        static int[][] palettes = new int[][]{
                { R.color.accent_black_100, R.color.accent_black_100, R.color.accent_black_100 },

                { R.color.primary_grey_200, R.color.primary_grey_500, R.color.primary_grey_800 },
                { R.color.primary_brown_200, R.color.primary_brown_500, R.color.primary_brown_800 },
                { R.color.primary_deep_orange_200, R.color.primary_deep_orange_500, R.color.primary_deep_orange_800 },
                { R.color.primary_orange_200, R.color.primary_orange_500, R.color.primary_orange_800 },
                { R.color.primary_lime_200, R.color.primary_lime_500, R.color.primary_lime_800 },
                { R.color.primary_green_200, R.color.primary_green_500, R.color.primary_green_800 },
                { R.color.primary_blue_200, R.color.primary_blue_500, R.color.primary_blue_800 },
                { R.color.primary_indigo_200, R.color.primary_indigo_500, R.color.primary_indigo_800 },
                { R.color.primary_deep_purple_200, R.color.primary_deep_purple_500, R.color.primary_deep_purple_800 },
                { R.color.primary_purple_200, R.color.primary_purple_500, R.color.primary_purple_800 },
                { R.color.primary_pink_200, R.color.primary_pink_500, R.color.primary_pink_800 }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PaletteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView image = ((PaletteViewHolder)holder).image;

            // Resolves the ids against the image view's own context, while onItemClick uses the
            // application context.
            int[] colors = new int[palettes[position].length];
            for (int i = 0; i < palettes[position].length; i++)
                colors[i] = image.getContext().getResources().getColor(palettes[position][i]);

            // The three colours run from the top-left corner to the bottom-right corner, lightest
            // first.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            drawable.setShape(GradientDrawable.RECTANGLE);
            // Gives the drawable an intrinsic size of 200 by 200 pixels; how it appears depends on
            // the item layout's ImageView.
            drawable.setSize(200, 200);
            image.setImageDrawable(drawable);
        }

        @Override
        public int getItemCount() {
            // One item per palette row, so twelve swatches.
            return palettes.length;
        }

        /**
         * Caches the ImageView lookup so binding does not search the item view each time.
         */
        static class PaletteViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;

            PaletteViewHolder(View root) {
                super(root);
                image = (ImageView)root.findViewById(R.id.image);
            }
        }
    }

    /**
     * Receives resolved colour ints in the palette's light-to-dark order, three for every row of
     * the table.
     */
    public interface ColorPickListener {
        void onColorPicked(int[] colors);
    }
}
