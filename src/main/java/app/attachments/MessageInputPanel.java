/*
 * Runs the message compose bar: it links an emoji popup to the text field, keeps a strip of
 * pending attachments in the given RecyclerView, and switches the send area between its states. A
 * RecyclerScrollHelper turns a tap on an attachment into its removal. Upload events arriving as
 * Intents update, replace or mark items in the AttachmentsAdapter by id. The send area is a
 * ViewAnimator whose children are picked by index; showDone and showSuccess return to child 0 by
 * themselves after a delay unless they are given a follow-up.
 */
package app.attachments;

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

import app.adapter.AttachmentsAdapter;
import app.adapter.DataAdapter;
import app.cache.CacheManager;
import app.emoji.EmojiPanel;
import app.emoji.EmojiPopup;
import app.emoji.TextFormatter;
import app.emoji.model.Emoji;
import app.resources.UploadItem;
import app.ui.DrawableCache;
import app.ui.ThemeColors;
import app.ui.ViewVisibility;
import app.vk.model.Attachment;
import app.vk.model.Document;
import app.vk.model.Photo;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class MessageInputPanel {
	/**
	 * Weak so the panel does not keep the list alive. Each method reads it again and does nothing
	 * once it is cleared.
	 */
	private WeakReference<RecyclerView> recyclerView;

	private ImageView smileButton;
	private EditText inputText;
	private ViewAnimator sendAnimator;
	private EmojiPopup emojiPopup;
	private View voiceBox;
	/**
	 * Kept so the helper lives as long as the panel; the helper holds the panel's click listener
	 * only weakly.
	 */
	private RecyclerScrollHelper scrollHelper;

	public MessageInputPanel(View view, RecyclerView recyclerView) {
		this.recyclerView = new WeakReference<>(recyclerView);
		smileButton = view.findViewById(R.id.smile);
		inputText = view.findViewById(R.id.text);
		sendAnimator = view.findViewById(R.id.send);
		voiceBox = view.findViewById(R.id.voiceBox);

		scrollHelper = new RecyclerScrollHelper(recyclerView, itemClickListener);

		// The cancel and voice icons are optional in the layout, but the send, done and error
		// icons must be present.
		ImageView cancelButton = view.findViewById(R.id.cancel);
		if (cancelButton != null)
			cancelButton.setImageDrawable(DrawableCache.getTintedDrawable(2131230835, ThemeColors.themeColor300()));
		ImageView imageVoice = view.findViewById(R.id.image_voice);
		if (imageVoice != null)
			imageVoice.setImageDrawable(DrawableCache.getTintedDrawable(2131231796, ThemeColors.accentColor()));
		ImageView imageSend = view.findViewById(R.id.image_send);
		imageSend.setImageDrawable(DrawableCache.getTintedDrawable(2131231847, ThemeColors.accentColor()));
		ImageView imageDone = view.findViewById(R.id.image_done);
		imageDone.setImageDrawable(DrawableCache.getTintedDrawable(2131230880, ThemeColors.accentColor()));
		ImageView imageError = view.findViewById(R.id.image_error);
		imageError.setImageDrawable(DrawableCache.getTintedDrawable(2131231744, ThemeColors.accentColor()));

		// emojiPopup is assigned further down; clicks can only arrive after the constructor has
		// returned.
		smileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!emojiPopup.isShowing()) {
					// If the keyboard is already up, the popup opens over it. Otherwise focus is
					// forced onto the field, the popup is queued to open with the keyboard, and
					// the keyboard is requested.
					if (emojiPopup.isKeyboardOpen()) {
						emojiPopup.showAtBottom();
					} else {
						inputText.setFocusableInTouchMode(true);
						inputText.requestFocus();
						emojiPopup.showAtBottomPending();
						InputMethodManager imm = (InputMethodManager)
								Program.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
					}
					// The icon switches while the popup is open, and the dismiss listener switches
					// it back.
					smileButton.setImageResource(2131231767);
				} else {
					emojiPopup.dismiss();
				}
			}
		});

		emojiPopup = new EmojiPopup(view, Program.getAppContext());
		emojiPopup.setSizeForSoftKeyboard();
		emojiPopup.setOnEmojiSelectedListener(new EmojiPanel.OnEmojiSelectedListener() {
			@Override
			public void onEmojiSelected(Emoji emoji) {
				TextFormatter.insertEmoji(inputText, emoji, R.dimen.m_size_20);
			}
		});
		emojiPopup.setOnBackspaceListener(new EmojiPopup.OnBackspaceListener() {
			@Override
			public void onBackspace(View v) {
				// Sends a synthetic KEYCODE_DEL down event so the field deletes as if the soft
				// keyboard's key were pressed.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				inputText.dispatchKeyEvent(event);
			}
		});
		emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				smileButton.setImageResource(2131231852);
			}
		});
		emojiPopup.setOnPopupCallback(new EmojiPopup.OnPopupCallback() {
			@Override
			public void onKeyboardClose() {
				// Closing the keyboard also closes the popup, so the popup never stays open on its
				// own.
				if (emojiPopup.isShowing())
					emojiPopup.dismiss();
			}

			@Override
			public void onKeyboardOpen(int heightDifference) {
			}
		});
		emojiPopup.setOnEmojiSelectedListener(new EmojiPanel.OnEmojiSelectedListener() {
			@Override
			public void onEmojiSelected(Emoji emoji) {
				TextFormatter.insertEmoji(inputText, emoji, R.dimen.m_size_20);
			}
		});
		emojiPopup.setOnBackspaceListener(new EmojiPopup.OnBackspaceListener() {
			@Override
			public void onBackspace(View v) {
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				inputText.dispatchKeyEvent(event);
			}
		});
		// Starts on child 0, the send button.
		showSendButton();
	}

	/**
	 * A field, because the helper keeps only a weak reference to it. Field initializers run before
	 * the constructor body, so it is already set when the helper is built.
	 */
	private RecyclerScrollHelper.OnItemClickListener itemClickListener = new RecyclerScrollHelper.OnItemClickListener() {
		@Override
		public void onItemClick(RecyclerView rv, View view, int position) {
			RecyclerView recyclerView = MessageInputPanel.this.recyclerView.get();
			if (recyclerView != null) {
				// The position arrives already adjusted for any header row. Removing the last
				// attachment hides the strip, and CacheManager.update runs after every removal.
				DataAdapter adapter = (AttachmentsAdapter) recyclerView.getAdapter();
				long id = adapter.getItemId(position);
				adapter.removeItem(id);
				if (adapter.itemCount() == 0) {
					ViewVisibility.setGone(recyclerView);
				}
				CacheManager.update();
			}
		}
	};

	public void onAttachmentAdded(Intent data) {
		Attachment attachment = null;
		try {
			// The Intent carries the uploaded item as JSON under "json", its kind under "name" and
			// the upload id under "id". Kinds other than photo and file pass a null attachment to
			// replaceAttachment. Any exception from parsing or from the adapter is printed and
			// swallowed.
			String json = data.getStringExtra("json");
			String type = data.getStringExtra("name");
			long id = data.getLongExtra("id", 0);
			if ("photo".equals(type)) {
				attachment = new Photo(new JSONObject(json));
			} else if ("file".equals(type)) {
				attachment = new Document(new JSONObject(json));
			}
			RecyclerView recyclerView = MessageInputPanel.this.recyclerView.get();
			if (recyclerView != null) {
				AttachmentsAdapter adapter = (AttachmentsAdapter) recyclerView.getAdapter();
				adapter.replaceAttachment(id, attachment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAttachmentRemoved(Intent data) {
		RecyclerView recyclerView = MessageInputPanel.this.recyclerView.get();
		if (recyclerView != null) {
			AttachmentsAdapter adapter = (AttachmentsAdapter) recyclerView.getAdapter();
			// A removal event marks the upload with that id as failed rather than deleting it. A
			// missing extra gives id 0.
			adapter.setUploadError(data.getLongExtra("id", 0));
		}
	}

	public void onUploadProgress(Intent data) {
		try {
			long id = data.getLongExtra("id", 0);
			// The "percent" extra is passed straight through as the progress value and defaults to
			// 0.
			long total = data.getLongExtra("percent", 0);
			RecyclerView recyclerView = MessageInputPanel.this.recyclerView.get();
			if (recyclerView != null) {
				AttachmentsAdapter adapter = (AttachmentsAdapter) recyclerView.getAdapter();
				adapter.setUploadProgress(id, total);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addUploadingFile(Uri uri, String file, long id) {
		// Adds a placeholder that later progress and completion events find by id. The strip is
		// made visible again in case an earlier removal hid it.
		UploadItem item = UploadItem.create(uri, id, file);
		RecyclerView recyclerView = MessageInputPanel.this.recyclerView.get();
		if (recyclerView != null) {
			AttachmentsAdapter adapter = (AttachmentsAdapter) recyclerView.getAdapter();
			adapter.addItem(item);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	public void showDone() {
		showDone(null);
	}

	public void showDone(final Runnable onShown) {
		// Shows child 3, then after 1.5 seconds re-enables the animator, which showRecording
		// disabled. Either onShown runs, and then chooses the next state itself, or the animator
		// returns to child 0.
		sendAnimator.setDisplayedChild(3);
		sendAnimator.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendAnimator.setEnabled(true);
				if (onShown != null)
					onShown.run();
				else
					sendAnimator.setDisplayedChild(0);
			}
		}, 1500);
	}

	public void showSuccess() {
		showSuccess(null);
	}

	public void showSuccess(final Runnable onShown) {
		// Same as showDone but with child 2 and a 700 ms wait.
		sendAnimator.setDisplayedChild(2);
		sendAnimator.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendAnimator.setEnabled(true);
				if (onShown != null)
					onShown.run();
				else
					sendAnimator.setDisplayedChild(0);
			}
		}, 700);
	}

	public void showError() {
		// Child 4 stays up until another call switches away from it. The check skips
		// setDisplayedChild when child 4 is already showing.
		if (sendAnimator.getDisplayedChild() != 4)
			sendAnimator.setDisplayedChild(4);
	}

	public void showSendButton() {
		if (sendAnimator.getDisplayedChild() != 0)
			sendAnimator.setDisplayedChild(0);
	}

	public void updateVoiceTimer(long currentTimeMs) {
		TextView timer = (TextView) voiceBox.findViewById(R.id.voice_timer);
		// Does nothing when the box has no timer view. Locale.US keeps the zero-padded fields in
		// ASCII digits.
		if (timer == null) return;
		timer.setText(timer.getContext().getString(R.string.speak) + "   " + String.format(Locale.US, "%02d:%02d", currentTimeMs / 60, currentTimeMs % 60));
	}

	public void setVoiceRecording(boolean recording) {
		// INVISIBLE rather than GONE, so the box keeps its space in the layout. Text and emoji
		// input are disabled while recording.
		voiceBox.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
		smileButton.setEnabled(!recording);
		inputText.setEnabled(!recording);
	}

	public void showRecording() {
		// Fades to child 1 and then sets slide animations for later switches. The order matters
		// because an animation applies only to switches made while it is set.
		sendAnimator.setEnabled(false);
		sendAnimator.setInAnimation(Program.getAppContext(), android.R.anim.fade_in);
		sendAnimator.setOutAnimation(Program.getAppContext(), android.R.anim.fade_out);
		sendAnimator.setDisplayedChild(1);
		sendAnimator.setInAnimation(Program.getAppContext(), android.R.anim.slide_in_left);
		sendAnimator.setOutAnimation(Program.getAppContext(), android.R.anim.slide_out_right);
	}

	public void playSendAnimation() {
		AnimationHelper.shake(sendAnimator);
	}
}
