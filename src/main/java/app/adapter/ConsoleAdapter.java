/*
 * Keeps console lines newest first. addLine inserts at index 0 and replaceLast rewrites index 0.
 * Binding types a line's text with animation only the first time that line is shown.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.ConsoleTextView;

import java.util.ArrayList;
import java.util.List;

public class ConsoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index 0 always holds the most recent line.
     */
    List<ConsoleLine> lines = new ArrayList<>();

    public void addLine(String lineText) {
        ConsoleLine line = new ConsoleLine();
        line.text = lineText;
        lines.add(0, line);
        // A full refresh, because every existing row shifts down one position.
        notifyDataSetChanged();
    }

    public void clear() {
        lines.clear();
        notifyDataSetChanged();
    }

    public void replaceLast(String lineText) {
        // Throws IndexOutOfBoundsException on an empty list, so addLine must have run since the
        // last clear.
        ConsoleLine line = lines.get(0);
        line.text = lineText;
        line.animate = true;
        notifyItemChanged(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder item, int position) {
        ConsoleHolder holder = (ConsoleHolder)item;
        ConsoleLine line = lines.get(position);
        // animate is cleared after the first bind, so scrolling back to a line shows it at once
        // instead of typing it again. replaceLast sets the flag again so the new text is typed
        // out.
        holder.console.typeText(line.text, line.animate);
        line.animate = false;
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConsoleHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_console, parent, false));
    }

    private static class ConsoleLine {
        String text;
        boolean animate = true;
    }

    private static class ConsoleHolder
            extends RecyclerView.ViewHolder {

        final ConsoleTextView console;

        public ConsoleHolder(View view) {
            super(view);
            console = view.findViewById(R.id.text);
        }
    }
}
