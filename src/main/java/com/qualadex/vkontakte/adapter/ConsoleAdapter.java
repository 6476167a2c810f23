/*
 * Keeps console lines with the newest at the top and animates each line's text only the first time
 * it is bound.
 */
package com.qualadex.vkontakte.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.ConsoleTextView;

import java.util.ArrayList;
import java.util.List;

public class ConsoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static class ConsoleLine {
        String text;
        /**
         * True until the line has been bound once; later binds draw it without animation.
         */
        boolean fresh = true;
    }

    List<ConsoleLine> lines = new ArrayList<>();

    public void clear() {
        lines.clear();
        notifyDataSetChanged();
    }

    /**
     * Overwrites the newest line and marks it fresh so it animates again; the list must hold at
     * least one line, or get(0) throws.
     */
    public void setFirstLine(String line) {
        ConsoleLine firstLine = lines.get(0);
        firstLine.text = line;
        firstLine.fresh = true;

        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_console, parent, false);

        return new ConsoleHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        final ConsoleHolder h = (ConsoleHolder) holder;
        final ConsoleLine line = lines.get(index);

        h.text.animateText(line.text, line.fresh);

        // Clearing the flag after the first bind keeps rows that are scrolled back to or rebound
        // from replaying their animation.
        line.fresh = false;
    }

    public void addLine(String line) {
        final ConsoleLine l = new ConsoleLine();
        l.text = line;

        // Inserting at index 0 shifts every older line down by one, so all rows are rebound; only
        // the new line is still fresh.
        lines.add(0, l);

        notifyDataSetChanged();
    }

    private static class ConsoleHolder extends RecyclerView.ViewHolder {
        final ConsoleTextView text;

        public ConsoleHolder(View itemView) {
            super(itemView);

            text = (ConsoleTextView) itemView.findViewById(R.id.text);
        }
    }
}
