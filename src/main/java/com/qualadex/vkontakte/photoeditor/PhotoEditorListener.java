package com.qualadex.vkontakte.photoeditor;

import android.view.View;

public interface PhotoEditorListener {

    /**
     * A stroke or a move of an item begins.
     */
    void onStartViewChange(PhotoEditorItem item);

    void onStopViewChange(PhotoEditorItem item);

    /**
     * A text item was tapped; editorText is the view to hand back to PhotoEditor.editText.
     */
    void onEditText(View editorText, String text, int color, int bgColor);

    void onViewAdded(int viewCount);

    void onViewRemoved(PhotoEditorItem item, int viewCount);
}
