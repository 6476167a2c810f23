/*
 * Shows a dialog with a four-column grid of colour swatches, each a diagonal gradient of the
 * colours in one row of a fixed table. Tapping a swatch turns that row's colour resources into
 * colour values and passes them to the registered listener, if any. The dialog then closes.
 * onCreateView creates the grid view, and onActivityCreated attaches the layout manager, adapter
 * and click handling to it.
 */
package com.qualadex.vkontakte.fragments;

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

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;

public class PaletteFragment extends DialogFragment implements RecyclerScrollController.ItemClickListener {

	public interface ColorPickListener {
		/**
		 * Receives the resolved colour values of the picked row, in table order.
		 */
		void onColorPicked(int[] colors);
	}

	private RecyclerView recyclerView;
	private PaletteAdapter adapter = new PaletteAdapter();
	private ColorPickListener colorListener;
	public void setColorListener(ColorPickListener listener) {
		this.colorListener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
		recyclerView.setAdapter(adapter);
		new RecyclerScrollController(recyclerView, this);
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		if (colorListener != null) {
			// The grid position indexes the colour table directly, since the adapter has one cell
			// per row of the table.
			int[] colorRes = PaletteAdapter.colors[position];
			int[] colorInts = new int[colorRes.length];
			for (int i = 0; i < colorRes.length; i++) {
				colorInts[i] = Program.getAppContext().getResources().getColor(colorRes[i]);
			}
			colorListener.onColorPicked(colorInts);
		}
		// The dialog closes after any tap, even when no listener is set.
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title bar is removed before the layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.fragment_palette, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.dataList);
		return v;
	}

	static class PaletteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Each row holds three colour resource ids used as the gradient stops of one swatch. The
		 * 12 rows fill three grid lines of four cells.
		 */
		static int[][] colors = {
				{R.color.accent_black_100, R.color.accent_black_100, R.color.accent_black_100},
				{R.color.primary_grey_200, R.color.primary_grey_500, R.color.primary_grey_800},
				{R.color.primary_brown_200, R.color.primary_brown_500, R.color.primary_brown_800},
				{R.color.primary_deep_orange_200, R.color.primary_deep_orange_500, R.color.primary_deep_orange_800},
				{R.color.primary_orange_200, R.color.primary_orange_500, R.color.primary_orange_800},
				{R.color.primary_lime_200, R.color.primary_lime_500, R.color.primary_lime_800},
				{R.color.primary_green_200, R.color.primary_green_500, R.color.primary_green_800},
				{R.color.primary_blue_200, R.color.primary_blue_500, R.color.primary_blue_800},
				{R.color.primary_indigo_200, R.color.primary_indigo_500, R.color.primary_indigo_800},
				{R.color.primary_deep_purple_200, R.color.primary_deep_purple_500, R.color.primary_deep_purple_800},
				{R.color.primary_purple_200, R.color.primary_purple_500, R.color.primary_purple_800},
				{R.color.primary_pink_200, R.color.primary_pink_500, R.color.primary_pink_800}};

		static class ColorViewHolder extends RecyclerView.ViewHolder {
			final ImageView imageView;

			ColorViewHolder(View itemView) {
				super(itemView);
				imageView = (ImageView) itemView.findViewById(R.id.image);
			}
		}

		@Override
		public int getItemCount() {
			return colors.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ImageView imageView = ((ColorViewHolder)holder).imageView;
			// Resolves the resource ids to colour values with the view's context, because
			// GradientDrawable needs actual colours.
			int[] colorInts = new int[colors[position].length];
			for (int i = 0; i < colors[position].length; i++) {
				colorInts[i] = imageView.getContext().getResources().getColor(colors[position][i]);
			}
			// The gradient runs from top-left to bottom-right through the row's colours in order.
			// The first row repeats one colour, so it draws as a solid swatch.
			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colorInts);
			drawable.setShape(GradientDrawable.RECTANGLE);
			// Gives the drawable an intrinsic size of 200 by 200 pixels, because a
			// GradientDrawable has none of its own for the ImageView to measure.
			drawable.setSize(200, 200);
			imageView.setImageDrawable(drawable);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ColorViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_palette, parent, false));
		}
	}
}
