package com.qualadex.vkontakte.photoeditor;

/**
 * What a change in the editor is made on.
 */
public enum PhotoEditorItem {
    BRUSH_DRAWING,
    TEXT,
    STICKER
}
