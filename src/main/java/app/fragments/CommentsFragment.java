/*
 * Shows, pages, caches and posts comments on one post, photo or board topic, whose kind comes from
 * the "comment_type" argument and picks the API family used by every builder method. Arguments are
 * read in onCreate, a cached list is shown at once, and loadComments then fetches pages of 50
 * through addRequest, replacing or extending the adapter and saving the result to the file cache.
 * Writing goes through submitComment or the sticker picker to sendComment, and a success reloads
 * from the start. Attachments arrive by pickers, activity results, upload broadcasts and a value
 * handed over in Program.vkApi, and survive recreation through the saved state.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.core.ApiError;
import api.core.ApiRequest;
import api.core.ApiResponse;
import api.core.Session;
import app.adapter.AttachmentsAdapter;
import app.adapter.CommentAdapter;
import app.attachments.AttachmentViews;
import app.attachments.LinkParser;
import app.attachments.MediaPicker;
import app.attachments.MessageInputPanel;
import app.attachments.PostHelper;
import app.attachments.RecyclerScrollHelper;
import app.attachments.StickerStore;
import app.cache.CacheManager;
import app.events.CommentUpdatedEvent;
import app.ui.BundleParamCache;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Comment;
import app.vk.model.Group2;
import app.vk.model.Photo;
import app.vk.model.Poll;
import app.vk.model.Post2;
import app.vk.model.User;
import app.vk.model.VideoAttachment;

/**
 * Acts as the scroll helper's listener, so paging, item taps and scroll changes from the comment
 * list all come back into this fragment.
 */
public class CommentsFragment extends BaseFragment implements RecyclerScrollHelper.OnLoadMoreListener,
        RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnScrollPositionListener {
	/**
	 * Negative values stand for groups, as canPostAsGroup and canDeleteComment show by looking
	 * negative ids up in the group cache.
	 */
	private long ownerId;
	private long objectId;
	private String accessKey;
	private String commentType;
	private boolean canComment;
	private CommentAdapter commentsAdapter;
	private AttachmentsAdapter attachmentsAdapter;
	private File cameraPhotoFile;
	/**
	 * Together with nothingToLoad, guards loadComments so only one request runs at a time and
	 * paging stops once the server count is reached.
	 */
	private boolean loading;
	private boolean nothingToLoad;
	/**
	 * A positive id is a user and any other value a group, which decides both the name lookup in
	 * setReplyTo and the "[id" or "[club" prefix in submitComment.
	 */
	private long replyToUid;
	private boolean replyFromGroup;
	private String replyToName = null;
	private MessageInputPanel attachmentController;
	private RecyclerScrollHelper commentListController;
	private View emptyView;
	private RecyclerView attachmentsList;
	private EditText textInput;
	private View sendBox;
	private ViewAnimator sendButton;
	private MenuItem attachItem, goUpItem, goDownItem;
	private Attachment attachedObject;
	/**
	 * Set just before a picker screen opens, so onResume only takes a value from Program.vkApi
	 * when this fragment asked for one.
	 */
	private boolean awaitingAttachment;

	/**
	 * Updated by the single-choice list in the report dialog and read when its positive button is
	 * pressed; reset to 0 to match the preselected first row.
	 */
	private int selectedReportReason = 0;

	/**
	 * Shared by text and sticker sends: a success empties the input and the attachment row, then
	 * reloads from offset 0 so the new comment appears.
	 */
	private final ApiRequest.ApiCallback sendCallback = new ApiRequest.ApiCallback() {
		@Override
		public void onSuccess(ApiResponse response) {
			textInput.getText().clear();
			attachmentsAdapter.clearItems();
			if (attachmentsList != null) {
				attachmentsList.setVisibility(View.GONE);
			}
			attachmentController.showSuccess();
			loadComments(DataAge.NewData);
		}

		@Override
		public void onError(ApiError error) {
			// Returns the input panel to its idle state so the user can retry without losing the
			// typed text or attachments.
			attachmentController.showDone();
			super.onError(error);
		}
	};

	/**
	 * Routes one new comment to the API family of the current comment type; any other type yields
	 * null. A sticker send passes null text and attachments with a sticker id, a text send passes
	 * 0 for the sticker.
	 */
	private ApiRequest sendComment(String text, String attachmentString, long sticker) {
		switch (commentType) {
			case "post": {
				// Wall comments take the owner id as the "from group" value when replying as the
				// group and 0 otherwise, while photos and topics take the boolean flag.
				return Session.wall.createComment(ownerId, objectId,
						text, attachmentString, sticker,
						replyFromGroup ? ownerId : 0);
			}
			case "photo": {
				return Session.photos.createComment(ownerId, objectId,
						text,
						attachmentString, sticker, replyFromGroup, accessKey);
			}
			case "topic": {
				return Session.board.addComment(ownerId, objectId,
						text,
						attachmentString, sticker, replyFromGroup);
			}
		}
		return null;
	}

	/**
	 * Only group walls qualify: the group must be cached and the user an admin at level 2 or 3, so
	 * a cache miss hides the reply-as-group option.
	 */
	private boolean canPostAsGroup() {
		if (ownerId >= 0) {
			return false;
		}
		Group2 group = CacheManager.getGroupCache().get(ownerId);
		if (group == null) {
			return false;
		}
		return group.isAdmin && (group.adminLevel == 2 ||
				group.adminLevel == 3);
	}

	/**
	 * Decides whether both Delete and Spam appear in the item menu: the author, the wall owner, or
	 * any admin of a cached owning group.
	 */
	private boolean canDeleteComment(Comment comment) {
		if (comment == null) {
			return false;
		}
		if (Session.getUserId() == comment.fromId) {
			// can delete own comment
			return true;
		} else if (Session.getUserId() == ownerId) {
			// can delete comments from own wall
			return true;
		} else if (ownerId < 0) {
			// group admins can delete comments in the group
			Group2 group = CacheManager.getGroupCache().get(ownerId);
			if (group != null) {
				return group.isAdmin;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate so commentType and ids are set before anything
		// the base class may trigger.
		final Bundle args = getArguments();

		commentType = args.getString("comment_type");
		ownerId = args.getLong("owner_id");
		objectId = args.getLong("object_id");
		canComment = args.getBoolean("can_comment");
		accessKey = args.getString("access_key");
		// The commented object comes through BundleParamCache as JSON and is typed by
		// parseAttachment; it later becomes the list footer.
		attachedObject = parseAttachment(BundleParamCache.getJsonObject(args.getString("object")));

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		attachmentsAdapter = new AttachmentsAdapter();
		// On recreation the reply target, paging flag and pending attachments are restored; the
		// attachment list is rebuilt from the JSON stored in onSaveInstanceState.
		if(savedInstanceState != null){
			nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
			replyToUid = savedInstanceState.getLong("replyToUid");
			replyToName = savedInstanceState.getString("replyToName");
			replyFromGroup = savedInstanceState.getBoolean("replyFromGroup");
			attachmentsAdapter.restoreState(savedInstanceState);
			attachmentsAdapter.setItems(AttachmentViews.parseAttachments(
					BundleParamCache.getJsonArray(savedInstanceState.getString("attachments"))));
		}

		commentsAdapter = new CommentAdapter();
		// Cached comments under the same key that loadComments saves to are shown at once, before
		// any network reply.
		commentsAdapter.setItems(CacheManager.getFileCache().loadList(commentsCacheKey(),
				Comment.class));

		// A fresh load runs only on first creation; after recreation the cached list stands until
		// the user pages or an update event arrives.
		if (savedInstanceState == null) {
			loadComments(DataAge.NewData);
		}
	}

	/**
	 * NewData always starts at offset 0, older data continues at the current item count; with 50
	 * items shown, paging asks for offset 50, count 50.
	 */
	private ApiRequest buildLoadRequest(DataAge cacheType) {
		int offset = commentsAdapter.itemCount();
		if (cacheType == DataAge.NewData) {
			offset = 0;
		}

		switch (commentType) {
			case "post": {
				return Session.wall.getComments(ownerId, objectId, offset, 50);
			}
			case "photo": {
				return Session.photos.getComments(ownerId, objectId, offset, 50, accessKey);
			}
			case "topic": {
				return Session.board.getComments(ownerId, objectId, offset, 50);
			}
		}
		return null;
	}

	/**
	 * Topic comments also need the topic id, so the board call takes objectId while wall and photo
	 * calls need only owner and comment ids.
	 */
	private ApiRequest buildDeleteRequest(final long commentId) {
		switch (commentType) {
			case "post": {
				return Session.wall.deleteComment(ownerId, commentId);
			}
			case "photo": {
				return Session.photos.deleteComment(ownerId, commentId);
			}
			case "topic": {
				return Session.board.deleteComment(ownerId, objectId, commentId);
			}
		}
		return null;
	}

	/**
	 * Used by markAsSpam: wall and topic comments go through the spam calls with the author's id,
	 * while photo comments fall back to a plain delete.
	 */
	private ApiRequest buildEditRequest(final long spammerId, final long commentId) {
		switch (commentType) {
			case "post": {
				return Session.wall.deleteSpamComment(ownerId, spammerId, commentId);
			}
			case "photo": {
				return Session.photos.deleteComment(ownerId, commentId);
			}
			case "topic": {
				return Session.board.deleteSpamComment(ownerId, spammerId, objectId, commentId);
			}
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			// Pads the container by the action bar height so the list and send box start below the
			// bar.
			container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);
		}
		View view = inflater.inflate(R.layout.fragment_comments, container, false);

		recyclerView = view.findViewById(R.id.comments);
		emptyView = view.findViewById(R.id.emptyView);
		attachmentsList = view.findViewById(R.id.attachments);
		textInput = view.findViewById(R.id.text);
		sendBox = view.findViewById(R.id.sendBox);
		sendButton = view.findViewById(R.id.send);
		attachmentController = new MessageInputPanel(sendBox, attachmentsList);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitComment();
			}
		});

		// Attachments restored in onCreate exist before the view, so their row is shown again
		// here.
		if (attachmentsAdapter.itemCount() != 0) {
			attachmentsList.setVisibility(View.VISIBLE);
		}

		if (!canComment) {
			sendBox.setVisibility(View.GONE);
		}

		LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext());
		layoutManager.z2(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(commentsAdapter);
		// The scroll helper reports paging, item clicks and scroll changes back through the
		// listener methods at the end of this class.
		commentListController = new RecyclerScrollHelper(recyclerView, this);
		commentListController.setEmptyView(emptyView);

		LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(Program.getAppContext());
		recyclerLayoutManager.y2(LinearLayout.HORIZONTAL);
		attachmentsList.setLayoutManager(recyclerLayoutManager);
		attachmentsList.setAdapter(attachmentsAdapter);

		// Runs after the adapter is attached so the commented object becomes the list footer as
		// soon as the view exists.
		showAttachmentPreview();

		return view;
	}

	private void openDocPicker() {
		awaitingAttachment = true;
		Navigator.openDocs(Session.getUserId(), true);
	}

	/**
	 * Hides the keyboard before leaving for the album screen.
	 */
	private void openGalleryPicker() {
		InputMethodManager imm = (InputMethodManager) Program.getAppContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
		awaitingAttachment = true;
		Navigator.openAlbums(Session.getUserId(), true, false);
	}

	/**
	 * Removes the row locally only after the server confirms, so a failed delete leaves the list
	 * unchanged.
	 */
	private void deleteComment(final long commentId) {
		addRequest(buildDeleteRequest(commentId), new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				commentsAdapter.removeItem(commentId);
			}
		});
	}

	/**
	 * Only the name is looked up in the caches; on a cache miss the id is still stored but the old
	 * name and text stay as they were.
	 */
	private void setReplyTo(long uid) {
		String oldName = replyToName;
		replyToUid = uid;
		if (uid > 0) {
			User user = CacheManager.getUserCache2().get(uid);
			if (user == null) {
				return;
			}
			replyToName = user.firstName;
		} else {
			Group2 group = CacheManager.getGroupCache().get(uid);
			if (group == null) {
				return;
			}
			replyToName = group.name;
		}

		String text = textInput.getText().toString();
		// Strips a previous "Name," prefix before adding the new one, so switching the reply
		// target from Anna to Boris turns "Anna, hi" into "Boris, " followed by " hi".
		if (oldName != null && text.startsWith(oldName + ",")) {
			text = text.substring((oldName + ",").length());
		}
		textInput.setText(replyToName + ", " + text);
	}

	/**
	 * Renders the commented object as the comment list's footer, as a post without its repost or
	 * as a one-item attachment block flagged for topics.
	 */
	private void showAttachmentPreview() {
		if (attachedObject == null) {
			return;
		}
		View view;
		if (attachedObject instanceof Post2) {
			LinearLayout linearLayout = new LinearLayout(I());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater.from(recyclerView.getContext())
					.inflate(R.layout.include_post_view, linearLayout, true);
			PostHelper.bindPostWithoutRepost(linearLayout,
					(Post2) attachedObject,
					Math.min(Program.getDisplayMetrics().widthPixels,
							Program.getDisplayMetrics().heightPixels));
			view = linearLayout;
		} else {
			LinearLayout linearLayout = new LinearLayout(I());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater.from(recyclerView.getContext())
					.inflate(R.layout.include_attachments, linearLayout, true);
			AttachmentViews.bindAttachmentsFlagged(linearLayout,
					Collections.singletonList(attachedObject),
					Math.min(Program.getDisplayMetrics().widthPixels,
							Program.getDisplayMetrics().heightPixels),
					"topic".equals(commentType));
			view = linearLayout;
		}
		commentsAdapter.setFooterView(view);
	}

	private void showReportDialog(final Comment comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(B());
		builder.q(R.string.action_report);
		builder.k(R.string.action_cancel, null);
		selectedReportReason = 0;
		// The reason list and the report call both follow the attached object: photos use the
		// photo reasons and API, everything else the wall ones.
		builder.setSingleChoiceItems(attachedObject instanceof Photo ? R.array.reportPhoto :
						R.array.reportWall, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedReportReason = which;
					}
				});

		AlertDialog alertDialog = builder.a();

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.action_report),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Built for the wall first and replaced only when the commented object is a Photo.
				ApiRequest request = Session.wall.reportComment(comment.fromId,
						comment.id, selectedReportReason);
				if (attachedObject instanceof Photo) {
					request = Session.photos.reportComment(comment.fromId, comment.id,
							selectedReportReason);
				}
				addRequest(request,
						new ApiRequest.ApiCallback() {
							@Override
							public void onSuccess(ApiResponse response) {
								Program.showToastResource(R.string.reportSent);
							}
				});
			}
		});

		alertDialog.show();
	}

	/**
	 * Supplies the action bar subtitle for the comment type; unknown types give null.
	 */
	private String getTitleForType() {
		switch (commentType) {
			case "post": {
				return getString(R.string.to_post);
			}
			case "photo": {
				return getString(R.string.to_photo);
			}
			case "topic": {
				return getString(R.string.to_topic);
			}
			case "video": {
				return getString(R.string.to_topic);
			}
			default:
				return null;
		}
	}

	/**
	 * Passes the up and down menu items to the scroll helper so their state follows the list
	 * position.
	 */
	private void updateScrollButtons() {
		commentListController.updateMenuItemForTop(goDownItem, 1);
		commentListController.updateMenuItemForBottom(goUpItem, 1);
	}

	private void updateActionBar() {
		AppCompatActivity activity = (AppCompatActivity) B();
		if (activity == null) {
			return;
		}
		ThemeUtils.getActionBarDrawable(activity);
		activity.I().A(R.string.title_comments);
		activity.I().z(getTitleForType());
	}

	/**
	 * Called once the menu exists, since the scroll items and attach item are null before
	 * onCreateOptionsMenu.
	 */
	private void refreshMenu() {
		updateScrollButtons();
		if (attachItem != null) {
			attachItem.setVisible(canComment);
		}
		sendBox.setVisibility(canComment ? View.VISIBLE : View.GONE);
		updateActionBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.comments, menu);

		// Icons are tinted white before refreshMenu applies visibility and scroll state.
		goUpItem = menu.findItem(R.id.goUp);
		goUpItem.setIcon(DrawableCache.getTintedDrawable(2131231863, Color.WHITE));
		goDownItem = menu.findItem(R.id.goDown);
		goDownItem.setIcon(DrawableCache.getTintedDrawable(2131230881, Color.WHITE));
		attachItem = menu.findItem(R.id.attach);
		attachItem.setIcon(DrawableCache.getTintedDrawable(2131230812, Color.WHITE));

		refreshMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The photo and document items share the final return true after their break; only the
			// scroll items return early.
			case R.id.attachPhotoFromGallery: {
				MediaPicker.pickPhotos(this, true);
				break;
			}
			case R.id.attachPhotoFromCamera: {
				// The file is kept so onActivityResult can hand it to MediaPicker when the camera
				// returns.
				cameraPhotoFile = MediaPicker.takePhoto(this);
				break;
			}
			case R.id.attachPhotoFromAlbum: {
				openGalleryPicker();
				break;
			}
			case R.id.attachSticker: {
				openStickerPicker();
				break;
			}
			case R.id.attachDocFromMyDocs: {
				openDocPicker();
				break;
			}
			case R.id.attachDocFromGallery: {
				MediaPicker.pickDocuments(this);
				break;
			}
			case R.id.goDown: {
				// goDown works with position 0 and goUp with the last adapter position, matching
				// how updateScrollButtons pairs each item with the top or the bottom.
				recyclerView.k1(2);
				recyclerView.s1(0);
				return true;
			}
			case R.id.goUp: {
				recyclerView.k1(commentsAdapter.getItemCount() - 3);
				recyclerView.s1(commentsAdapter.getItemCount() - 1);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateActionBar();
		// Upload and poll broadcasts received here are routed by onIntentReceived.
		IntentFilter i = new IntentFilter();
		i.addAction("example.vk.upload.complete");
		i.addAction("example.vk.upload.error");
		i.addAction("example.vk.upload.progress");
		i.addAction("example.vk.poll.updated");
		registerReceiver(i);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MediaPicker returns null for results it does not recognize, which are then passed to the
		// base class.
		List<Uri> selectedAttachments = MediaPicker.getSelectedUris(requestCode, resultCode, data,
				cameraPhotoFile);

		if (selectedAttachments != null) {
			String type = MediaPicker.getUploadType(requestCode);
			switch (requestCode) {
				// photo requests
				case 32769:
				case 32770: {
					for (Uri uri : selectedAttachments) {
						// Each picked file starts an upload on the wall owner; the returned id
						// ties later progress, completion and error broadcasts to its panel entry.
						long fileId = MediaPicker.startUpload("wall_photo", uri, type, "owner_id", ownerId);
						attachmentController.addUploadingFile(uri, type, fileId);
					}
					break;
				}
				// document request
				case 32771: {
					for (Uri uri : selectedAttachments) {
						long fileId = MediaPicker.startUpload("wall_doc", uri, type, "owner_id", ownerId);
						attachmentController.addUploadingFile(uri, type, fileId);
					}
					break;
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The value found in Program.vkApi is taken as the picked attachment and cleared, so it is
		// consumed once and only after this fragment opened a picker.
		if (awaitingAttachment && Program.vkApi != null) {
			// check if we got attachment
			attachmentsAdapter.addItem(Program.vkApi);
			awaitingAttachment = false;
			Program.vkApi = null;
			attachmentsList.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("nothingToLoad", nothingToLoad);
		outState.putLong("replyToUid", replyToUid);
		outState.putString("replyToName", replyToName);
		outState.putBoolean("replyFromGroup", replyFromGroup);
		// Attachments are stored as JSON through BundleParamCache and the returned string is what
		// onCreate passes back to getJsonArray.
		outState.putString("attachments", BundleParamCache.putArray(
				AttachmentViews.toJsonArray(attachmentsAdapter.getItems())));
		attachmentsAdapter.saveState(outState);
	}

	@Override
	protected void onIntentReceived(Intent intent) {
		switch (intent.getAction()) {
			case "example.vk.upload.complete":
				// Upload outcomes update the attachment panel; a failed upload removes its entry.
				attachmentController.onAttachmentAdded(intent);
				break;
			case "example.vk.upload.error": {
				attachmentController.onAttachmentRemoved(intent);
				break;
			}
			case "example.vk.upload.progress":
				attachmentController.onUploadProgress(intent);
				break;
			case "example.vk.poll.updated": {
				// A poll update redraws the footer only when the commented object is a poll.
				if (attachedObject != null && attachedObject instanceof Poll) {
					showAttachmentPreview();
				}
			}
		}
	}

	/**
	 * Sends when there is text or at least one attachment; an empty input only plays the panel's
	 * send animation.
	 */
	private void submitComment() {
		String text = textInput.getText().toString();
		if (!TextUtils.isEmpty(text) ||
				attachmentsAdapter.itemCount() != 0) {
			// A reply prefix is turned into a mention: with replyToUid 42 and name Anna, "Anna,
			// hi" becomes "[id42|Anna], hi", and a group id of -15 gives "[club15|Anna], hi".
			if (replyToName != null && text.startsWith(replyToName)) {
				String prefix = "[id";
				if (replyToUid <= 0) {
					prefix = "[club";
				}
				text = prefix + Math.abs(replyToUid) + "|" + replyToName + "]" +
						text.substring(replyToName.length());
			}
			// The button is disabled and the panel switched to its busy state before the request,
			// to keep a second tap from sending twice.
			sendButton.setEnabled(false);
			attachmentController.showRecording();
			String attachmentString = Attachment.joinAttachments(attachmentsAdapter.getItems());
			addRequest(sendComment(text, attachmentString, 0), sendCallback);
		} else {
			attachmentController.playSendAnimation();
		}
	}

	private void openStickerPicker() {
		Navigator.showStickersDialog(CommentsFragment.this,
				new StickerStore.ProgressCallback() {
					@Override
					public void onProgress(long stickerId, long id, String name) {
						addRequest(sendComment(null,
								null, id), sendCallback);
					}
				});
	}

	@Override
	public void onItemClick(RecyclerView parent, final View itemView, int position) {
		final Activity activity = Session.getCurrentActivity();
		if (activity == null) {
			return;
		}
		// Options are built per comment, so the menu shows only the actions that apply to it.
		final Comment comment = commentsAdapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
				R.layout.item_dialog_select);
		adapter.add(activity.getString(R.string.title_liked));
		adapter.add(activity.getString(R.string.action_copy_text));
		adapter.add(activity.getString(R.string.title_profile));
		adapter.add(activity.getString(R.string.action_reply));
		if (canPostAsGroup()) {
			adapter.add(activity.getString(R.string.action_reply_from_group));
		}
		if (comment.canEdit) {
			adapter.add(activity.getString(R.string.action_edit));
		}
		if (canDeleteComment(comment)) {
			adapter.add(activity.getString(R.string.action_delete));
			adapter.add(activity.getString(R.string.action_spam));
		}
		// Reporting is offered only for other people's comments, and only under posts or photos.
		if (comment.fromId != Session.getUserId() &&
				(attachedObject instanceof Post2 || attachedObject instanceof Photo)) {
			adapter.add(activity.getString(R.string.action_report));
		}

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Actions are matched by their label text, so every label must be distinct; a
				// duplicate would always run the first matching branch.
				String item = adapter.getItem(which);
				if (item.equals(activity.getString(R.string.title_liked))) {
					// Likes on wall comments use type "comment", others use the comment type plus
					// "_comment", such as "photo_comment".
					Navigator.openLikes("post".equals(commentType) ? "comment" : (commentType + "_comment"),
							ownerId, comment.id);
				} else if (item.equals(activity.getString(R.string.action_copy_text))) {
					Program.copyToClipboard("comment", LinkParser.linkify(comment.text).toString());
					Program.showToastResource(R.string.text_copied);
				} else if (item.equals(activity.getString(R.string.title_profile))) {
					Navigator.openUser(comment.fromId, false);
				} else if (item.equals(activity.getString(R.string.action_reply))) {
					// The reply target is set first and the send mode after, so the next
					// submitComment picks up both.
					setReplyTo(comment.fromId);
					replyFromGroup = false;
				} else if (item.equals(activity.getString(R.string.action_reply_from_group))) {
					setReplyTo(comment.fromId);
					replyFromGroup = true;
				} else if (item.equals(activity.getString(R.string.action_edit))) {
					Navigator.openEditComment(commentType, ownerId, objectId, accessKey, comment);
				} else if (item.equals(activity.getString(R.string.action_delete))) {
					deleteComment(comment.id);
				} else if (item.equals(activity.getString(R.string.action_spam))) {
					markAsSpam(comment.fromId, comment.id);
				} else if (item.equals(activity.getString(R.string.action_report))) {
					showReportDialog(comment);
				}
			}
		});
		builder.t();
	}

	/**
	 * Removes each id listed in the response array; when the response holds no array the list is
	 * left as it is.
	 */
	private void markAsSpam(long spammerId, final long commentId) {
		addRequest(buildEditRequest(spammerId, commentId), new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				JSONArray deleted = response.json.optJSONArray("response");
				if (deleted != null) {
					for (int i = 0; i < deleted.length(); i++) {
						commentsAdapter.removeItem(deleted.optLong(i));
					}
				}
			}
		});
	}

	/**
	 * One cache entry per thread, such as "comments_post_-15_7" for comment type post, owner -15
	 * and object 7.
	 */
	private String commentsCacheKey() {
		return "comments_" + commentType + "_" + ownerId + "_" + objectId;
	}

	/**
	 * NewData clears nothingToLoad so a refresh always runs, but a refresh is still skipped while
	 * another load is in flight.
	 */
	private void loadComments(final DataAge cacheType) {
		if (cacheType == DataAge.NewData) {
			nothingToLoad = false;
		}
		if (loading || nothingToLoad) {
			return;
		}
		loading = true;

		addRequest(buildLoadRequest(cacheType), new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject json = response.json.getJSONObject("response");
					JSONArray itemsArray = json.optJSONArray("items");

					// The finally block still clears loading on this early return, so later loads
					// are not blocked.
					if (itemsArray == null) {
						return;
					}
					ArrayList<Comment> items = new ArrayList<>();
					for (int i = 0; i < itemsArray.length(); i++) {
						Comment comment = new Comment(itemsArray.getJSONObject(i));
						// Each comment is tagged with the comment type and owner id.
						comment.threadKey = commentType;
						comment.threadId = ownerId;
						items.add(comment);
					}
					// Profiles and groups in the reply are cached before rows are shown, so names
					// resolve from the cache.
					CacheManager.loadProfilesAndGroups(json);
					JSONObject poll = json.optJSONObject("poll");
					if (poll != null) {
						// A poll in the reply replaces the commented object and redraws the
						// footer.
						attachedObject = new Poll(poll);
						showAttachmentPreview();
					}
					// Rows are applied only while a view exists; with no view the page is dropped
					// and neither the cache nor nothingToLoad changes.
					if (recyclerView != null) {
						if (cacheType == DataAge.NewData) {
							commentsAdapter.setItems(items);
						} else {
							commentsAdapter.addItems(items);
						}
						// Paging stops once the server count is reached: with count 120, the third
						// page of 20 brings the list to 120 and ends it.
						if (json.optInt("count") <= commentsAdapter.itemCount()) {
							nothingToLoad = true;
						}
						// The whole list is saved after each page, so the next onCreate can show
						// everything loaded so far.
						CacheManager.getFileCache()
								.saveList(commentsCacheKey(),
										commentsAdapter.getItems());
						updateScrollButtons();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					loading = false;
				}
			}

			@Override
			public void onError(ApiError error) {
				loading = false;
				Program.showToast(error.getErrorText());
				super.onError(error);
			}
		});
	}

	/**
	 * Types the commented object from its JSON; "wall" and "post" both give a post, other types
	 * and parse errors give null.
	 */
	private Attachment parseAttachment(JSONObject object) {
		if (object == null) {
			return null;
		}
		try {
			switch (commentType) {
				case "photo": {
					return new Photo(object);
				}
				case "video": {
					return new VideoAttachment(object);
				}
				case "wall":
				case "post": {
					return new Post2(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onLoadMore() {
		loadComments(DataAge.OldData);
	}

	@Override
	public void onScrolled(int dx, int dy, boolean loadMore) {
		// "Go Top" / "Go down" for comments
		updateScrollButtons();
	}

	/**
	 * Delivered on the main thread and also for a sticky event posted before this subscriber
	 * registered.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onCommentUpdated(CommentUpdatedEvent event) {
		// Only updates for this exact thread trigger a fresh reload from offset 0.
		if (ownerId == event.ownerId &&
				objectId == event.objectId) {
			loadComments(DataAge.NewData);
			EventBus.c().p(event);
		}
	}
}
