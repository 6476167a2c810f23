package com.qualadex.vkontakte.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.emoji.model.Emoji;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.util.List;

/**
 * Emoji panel that takes the place of the soft keyboard at the bottom of rootView's window: a grid
 * of emoji and a backspace key. The keyboard is seen from how much of the window it covers.
 */
public class EmojiPopup extends PopupWindow {

    public interface BackspaceListener {
        void onBackspace(View v);
    }

    public interface PopupStateListener {
        void onKeyboardClosed();

        void onKeyboardHeightChanged(int height);
    }

    private final View rootView;
    private final Context context;
    private final List<Emoji> emojis = Emoji.getAll();
    private EmojiListeners.EmojiSelectListener emojiSelectListener;
    private BackspaceListener backspaceListener;
    private PopupStateListener popupStateListener;
    private boolean keyboardOpen;
    private boolean pendingShow;
    private int keyboardHeight;

    public EmojiPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
    }

    public void init() {
        int cell = Program.dpToPx(44);
        final int imageSize = Program.dpToPx(30);

        GridView grid = new GridView(context);
        grid.setColumnWidth(cell);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public Object getItem(int position) {
                return emojis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return emojis.get(position).codePoint;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setMinimumHeight(Program.dpToPx(44));
                image.setImageDrawable(emojis.get(position).getDrawable(imageSize));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (emojiSelectListener != null)
                    emojiSelectListener.onEmojiSelected(emojis.get(position));
            }
        });

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(24);
        backspace.setTextColor(ThemeColors.getAccentColor());
        backspace.setGravity(Gravity.CENTER);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null)
                    backspaceListener.onBackspace(v);
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(ThemeHelper.getThemeBackgroundColor());
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onWindowLayout();
            }
        });
    }

    /**
     * The part of the window below the visible frame is the keyboard; less than 100 dp of it is
     * taken for system bars.
     */
    private void onWindowLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int covered = rootView.getRootView().getHeight() - visible.bottom;
        if (covered > Program.dpToPx(100)) {
            keyboardOpen = true;
            if (covered != keyboardHeight) {
                keyboardHeight = covered;
                setHeight(covered);
                if (popupStateListener != null)
                    popupStateListener.onKeyboardHeightChanged(covered);
            }
            if (pendingShow) {
                pendingShow = false;
                showAtBottom();
            }
        } else if (keyboardOpen) {
            keyboardOpen = false;
            if (popupStateListener != null)
                popupStateListener.onKeyboardClosed();
        }
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        setHeight(keyboardHeight);
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the panel as soon as the keyboard is open.
     */
    public void showAtBottomPending() {
        if (keyboardOpen)
            showAtBottom();
        else
            pendingShow = true;
    }

    @Override
    public void dismiss() {
        pendingShow = false;
        super.dismiss();
    }

    public void setEmojiSelectListener(EmojiListeners.EmojiSelectListener listener) {
        emojiSelectListener = listener;
    }

    public void setBackspaceListener(BackspaceListener listener) {
        backspaceListener = listener;
    }

    public void setPopupStateListener(PopupStateListener listener) {
        popupStateListener = listener;
    }
}
