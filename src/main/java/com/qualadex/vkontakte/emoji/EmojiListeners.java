package com.qualadex.vkontakte.emoji;

import com.qualadex.vkontakte.emoji.model.Emoji;

public class EmojiListeners {

    public interface EmojiSelectListener {
        void onEmojiSelected(Emoji emoji);
    }
}
