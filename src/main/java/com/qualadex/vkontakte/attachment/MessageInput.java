/*
 * Drives the message composer: it tints the input icons, toggles an emoji popup that cooperates
 * with the soft keyboard, switches the send ViewAnimator between its states, shows the voice
 * recording box and timer, and manages the row of pending attachments. The attachment RecyclerView
 * is held only weakly, so every handler first checks it is still alive and returns quietly if not.
 * Upload intents are matched to adapter items by their "id" extra: addAttachment adds an item,
 * progress updates it, and success or failure marks it.
 */
package com.qualadex.vkontakte.attachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.adapter.AttachmentAdapter;
import com.qualadex.vkontakte.adapter.BaseDataAdapter;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.emoji.EmojiListeners;
import com.qualadex.vkontakte.emoji.EmojiPopup;
import com.qualadex.vkontakte.text.TextFormatter;
import com.qualadex.vkontakte.emoji.model.Emoji;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class MessageInput {
    /**
     * Weak so this helper does not keep the conversation's list view alive; every use must handle
     * a cleared reference.
     */
    private WeakReference<RecyclerView> recyclerRef;
    private EditText textInput;
    private EmojiPopup emojiPopup;
    private ImageView smileButton;
    private ViewAnimator sendAnimator;
    private View voiceBox;
    /**
     * Tapping an attachment removes it from the adapter, hides the list once it is empty, and
     * clears the saved draft.
     */
    private RecyclerScrollController.ItemClickListener itemClickListener = new RecyclerScrollController.ItemClickListener() {
        @Override
        public void onItemClick(RecyclerView parent, View view, int position) {
            RecyclerView recyclerView = recyclerRef.get();
            if (recyclerView == null)
                return;

            // The adapter is assumed to be an AttachmentAdapter; any other adapter type throws a
            // ClassCastException here.
            BaseDataAdapter adapter = (AttachmentAdapter) recyclerView.getAdapter();
            long id = adapter.getItemId(position);
            adapter.removeItemById(id);
            if (adapter.countItems() == 0)
                ViewAnimator2.hide(recyclerView);

            DraftStore.clear();
        }
    };

    public MessageInput(View rootView, RecyclerView recyclerView) {
        recyclerRef = new WeakReference<>(recyclerView);

        smileButton = (ImageView) rootView.findViewById(R.id.smile);
        textInput = (EditText) rootView.findViewById(R.id.text);
        sendAnimator = (ViewAnimator) rootView.findViewById(R.id.send);
        voiceBox = rootView.findViewById(R.id.voiceBox);

        new RecyclerScrollController(recyclerView, itemClickListener);


        ImageView cancelImage = (ImageView) rootView.findViewById(R.id.cancel);
        if (cancelImage != null) {
            cancelImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.cancel_36, ThemeColors.getThemeColor300()));
        }
        ImageView voiceImage = (ImageView) rootView.findViewById(R.id.image_voice);
        if (voiceImage != null) {
            voiceImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.mic_36, ThemeColors.getAccentColor()));
        }
        ((ImageView) rootView.findViewById(R.id.image_send)).setImageDrawable(StatusIcons.getTintedIcon(R.drawable.send, ThemeColors.getAccentColor()));
        ((ImageView) rootView.findViewById(R.id.image_done)).setImageDrawable(StatusIcons.getTintedIcon(R.drawable.done, ThemeColors.getAccentColor()));
        ((ImageView) rootView.findViewById(R.id.image_error)).setImageDrawable(StatusIcons.getTintedIcon(R.drawable.error, ThemeColors.getAccentColor()));

        // The listener reads emojiPopup only when clicked, by which time the constructor below has
        // created it.
        smileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!emojiPopup.isShowing()) {
                    // With the keyboard already up, the popup can be placed over it at once;
                    // otherwise the text field is focused and the keyboard requested, and
                    // showAtBottomPending defers the popup until the keyboard appears.
                    if (emojiPopup.isKeyboardOpen()) {
                        emojiPopup.showAtBottom();
                    } else {
                        textInput.setFocusableInTouchMode(true);
                        textInput.requestFocus();
                        emojiPopup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) Program.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                    // The button shows a keyboard icon while the popup is open; the dismiss
                    // listener below restores the smile icon.
                    smileButton.setImageResource(R.drawable.keyboard);
                } else {
                    emojiPopup.dismiss();
                }
            }
        });

        emojiPopup = new EmojiPopup(rootView, Program.getAppContext());
        emojiPopup.init();
        emojiPopup.setEmojiSelectListener(new EmojiListeners.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                TextFormatter.insertEmoji(textInput, emoji, R.dimen.m_size_20);
            }
        });
        emojiPopup.setBackspaceListener(new EmojiPopup.BackspaceListener() {
            @Override
            public void onBackspace(View v) {
                // Action 0 is a key-down DEL flagged as coming from the soft keyboard, so the
                // EditText deletes one character exactly as a real backspace would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                textInput.dispatchKeyEvent(event);
            }
        });
        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                smileButton.setImageResource(R.drawable.smile);
            }
        });

        emojiPopup.setPopupStateListener(new EmojiPopup.PopupStateListener() {
            @Override
            public void onKeyboardClosed() {
                // Closing the keyboard also closes the emoji popup, since the popup is positioned
                // in the keyboard's place.
                if (emojiPopup.isShowing())
                    emojiPopup.dismiss();
            }

            @Override
            public void onKeyboardHeightChanged(int height) {
                // do nothing
            }
        });

        emojiPopup.setEmojiSelectListener(new EmojiListeners.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                TextFormatter.insertEmoji(textInput, emoji, R.dimen.m_size_20);
            }
        });
        emojiPopup.setBackspaceListener(new EmojiPopup.BackspaceListener() {
            @Override
            public void onBackspace(View v) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                textInput.dispatchKeyEvent(event);
            }
        });

        // The composer starts on child 0, the send button.
        showSendButton();
    }

    public void showDone() {
        showDoneThen(null);
    }

    /**
     * Shows child 2, then after 700 ms re-enables the animator and either runs onDone or returns
     * to child 0, so a callback that wants the send button back must switch to it itself.
     */
    public void showDoneThen(final Runnable onDone) {
        sendAnimator.setDisplayedChild(2);
        sendAnimator.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendAnimator.setEnabled(true);
                if (onDone != null)
                    onDone.run();
                else
                    sendAnimator.setDisplayedChild(0);
            }
        }, 700);
    }

    public void cancelAnimation() {
        ShareHelper.shakeView(sendAnimator);
    }

    public void showError() {
        showErrorThen(null);
    }

    /**
     * Same pattern as showDoneThen, with child 3 held for 1500 ms.
     */
    public void showErrorThen(final Runnable onError) {
        sendAnimator.setDisplayedChild(3);
        sendAnimator.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendAnimator.setEnabled(true);
                if (onError != null)
                    onError.run();
                else
                    sendAnimator.setDisplayedChild(0);
            }
        }, 1500);
    }

    public void startRecordingAnimation() {
        // Disabled here and re-enabled only by the done or error handlers.
        sendAnimator.setEnabled(false);
        // In and out animations apply to the next switch, so the fade is set before moving to
        // child 1, and slide animations are then set for whichever switch comes next.
        sendAnimator.setInAnimation(Program.getAppContext(), android.R.anim.fade_in);
        sendAnimator.setOutAnimation(Program.getAppContext(), android.R.anim.fade_out);
        sendAnimator.setDisplayedChild(1);
        sendAnimator.setInAnimation(Program.getAppContext(), android.R.anim.slide_in_left);
        sendAnimator.setOutAnimation(Program.getAppContext(), android.R.anim.slide_out_right);
    }

    public void setVoiceBoxVisible(boolean visible) {
        // INVISIBLE keeps the box's layout space, and text and emoji input are blocked while the
        // box is shown.
        voiceBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        smileButton.setEnabled(!visible);
        textInput.setEnabled(!visible);
    }

    /**
     * elapsedTime is read as seconds: 75 gives 75/60 = 1 and 75%60 = 15, shown as "01:15";
     * Locale.US keeps the digits ASCII.
     */
    public void updateVoiceTimer(long elapsedTime) {
        TextView txtTimer = (TextView) voiceBox.findViewById(R.id.voice_timer);
        if (txtTimer == null)
            return;

        txtTimer.setText(txtTimer.getContext().getString(R.string.speak) + "   " + String.format(Locale.US, "%02d:%02d",
                elapsedTime / 60, elapsedTime % 60));
    }

    public void showSendButton() {
        // Switches only when another child is displayed, so repeated calls do not replay the
        // transition.
        if (sendAnimator.getDisplayedChild() != 0)
            sendAnimator.setDisplayedChild(0);
    }

    public void showCancelButton() {
        if (sendAnimator.getDisplayedChild() != 4)
            sendAnimator.setDisplayedChild(4);
    }

    /*
    Add uploaded items
     */

    public void onAttachmentUploaded(Intent intent) {
        try {
            // The attachment kind is taken from the "name" extra, compared with "photo" and
            // "file"; any other value leaves the attachment null, and that null is still passed to
            // markUploaded.
            String json = intent.getStringExtra("json");
            String task = intent.getStringExtra("name");
            // A missing id defaults to 0 and is looked up like any other id.
            long id = intent.getLongExtra("id", 0);

            Attachment attachment = null;
            if ("photo".equals(task)) {
                attachment = new Photo(new JSONObject(json));
            } else if ("file".equals(task)) {
                attachment = new DocItem(new JSONObject(json));
            }

            RecyclerView recyclerView = recyclerRef.get();
            if (recyclerView == null)
                return;

            AttachmentAdapter adapter = (AttachmentAdapter) recyclerView.getAdapter();
            adapter.markUploaded(id, attachment);
        } catch (Exception e) {
            // Parsing runs before the adapter lookup, so a bad or missing JSON payload is only
            // logged and no item is marked.
            e.printStackTrace();
        }
    }

    public void onAttachmentRemoved(Intent intent) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return;

        long id = intent.getLongExtra("id", 0);

        AttachmentAdapter adapter = (AttachmentAdapter) recyclerView.getAdapter();
        // The item is marked as failed rather than removed from the list.
        adapter.markUploadFailed(id);
    }

    public void onUploadProgress(Intent intent) {
        try {
            long id = intent.getLongExtra("id", 0);
            // Progress arrives in the "percent" extra as a long and is passed through unscaled.
            long progress = intent.getLongExtra("percent", 0);

            RecyclerView recyclerView = recyclerRef.get();
            if (recyclerView == null)
                return;

            AttachmentAdapter adapter = (AttachmentAdapter) recyclerView.getAdapter();
            adapter.updateUploadProgress(id, progress);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addAttachment(Uri src, String task, long id) {
        // The id is the key the handlers above use to find this item when progress, success or
        // failure intents arrive.
        UploadItem item = UploadItem.create(src, id, task);

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return;

        AttachmentAdapter adapter = (AttachmentAdapter) recyclerView.getAdapter();
        adapter.addItem(item);
        // The list is made visible directly here; the click listener hides it again when the last
        // item is removed.
        recyclerView.setVisibility(View.VISIBLE);

    }
}
