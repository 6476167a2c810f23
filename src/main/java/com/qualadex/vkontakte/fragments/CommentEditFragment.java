/*
 * Lets the user write a new comment on a photo, wall post or board topic, or edit an existing one,
 * using text plus attachments. onCreate reads the target from the arguments and fills the
 * attachment adapter from saved state or from the edited comment. onCreateView binds the views and
 * creates the MessageInput controller, and onActivityCreated wires the list and registers for
 * upload broadcasts. Attachments arrive two ways: system pickers return through onActivityResult
 * and start uploads whose progress comes back as broadcasts, while in-app albums or documents hand
 * back one item through Program.cachedAttachment, which onResume picks up. Sending builds a create
 * or an edit request depending on whether editedComment is set.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewAnimator;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.AttachmentAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.MessageInput;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.io.File;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class CommentEditFragment extends BaseRequestFragment {
    /**
     * Selects the API family in both request builders; only "photo", "post" and "topic" produce a
     * request.
     */
    private String commentType;
    /**
     * Null means create mode; when set, sending uses the edit requests and the form starts with
     * this comment's text and attachments.
     */
    private Comment editedComment;
    private long ownerId;
    private long objectId;
    /**
     * Passed on only to the photo comment call.
     */
    private String accessKey;

    private View sendBox;
    private ViewAnimator sendAnimator;
    private EditText commentText;
    private View attachButton;
    private RecyclerView attachmentList;
    /**
     * Created in onCreateView, so its methods can only be used once the view exists.
     */
    private MessageInput attachmentsController;

    private AttachmentAdapter attachmentAdapter;
    /**
     * Set before opening an in-app picker, so onResume only takes Program.cachedAttachment for a
     * pick this fragment started.
     */
    private boolean awaitingPicker;
    /**
     * File of the last camera capture, handed to getPickedUris so the captured photo can be found
     * when the result comes back.
     */
    private File cameraFile;

    /**
     * Maps the comment type to the matching create call, and any other type returns null. The
     * numeric and boolean arguments are fixed values.
     */
    private ApiRequest buildCommentRequest(String text, String attachments) {
        switch (commentType) {
            case "photo":
                return Session.photos.createComment(ownerId, objectId, text, attachments, 0, false, accessKey);
            case "post":
                return Session.wall.createComment(ownerId, objectId, text, attachments, 0, 0);
            case "topic":
                return Session.boardMethods.addComment(ownerId, objectId, text, attachments, 0, false);
        }
        return null;
    }

    /**
     * Edits need the existing comment id, and topics also need objectId, so this is only reached
     * when editedComment is non-null.
     */
    private ApiRequest buildEditRequest(String text, String attachments) {
        switch (commentType) {
            case "photo":
                return Session.photos.editComment(ownerId, editedComment.id, text, attachments);
            case "post":
                return Session.wall.editComment(ownerId, editedComment.id, text, attachments);
            case "topic":
                return Session.boardMethods.editComment(ownerId, objectId, editedComment.id, text, attachments);
        }
        return null;
    }

    /**
     * The camera stores its target in cameraFile; gallery and document pickers come back through
     * onActivityResult; album and "my docs" go through in-app screens and come back through
     * onResume.
     */
    private void showAttachMenu() {
        PopupMenu popupMenu = new PopupMenu(Session.getContext(), attachButton);
        popupMenu.inflate(R.menu.popup_attach);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.attachPhotoFromCamera:
                        cameraFile = AttachmentPicker.openCamera(CommentEditFragment.this);
                        break;
                    case R.id.attachPhotoFromGallery:
                        AttachmentPicker.openImageChooser(CommentEditFragment.this, true);
                        break;
                    case R.id.attachPhotoFromAlbum:
                        pickPhotoFromAlbum();
                        break;
                    case R.id.attachDocFromGallery:
                        AttachmentPicker.openDocumentPicker(CommentEditFragment.this);
                        break;
                    case R.id.attachDocFromMyDocs:
                        pickDocument();
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * The result is not returned here; onResume reads it once this fragment is shown again.
     */
    private void pickDocument() {
        awaitingPicker = true;
        Navigator.openDocs(Session.getUserId(), true);
    }

    private void pickPhotoFromAlbum() {
        awaitingPicker = true;
        Navigator.openAlbums(Session.getUserId(), true, false);
    }

    private void sendComment() {
        String text = commentText.getText().toString();
        // There is nothing to send when the text is empty and the adapter holds zero attachments,
        // so the animation is stopped and no request is made.
        if (TextUtils.isEmpty(text) && attachmentAdapter.countItems() == 0) {
            attachmentsController.cancelAnimation();
            return;
        }
        // Disabling the send control keeps a second tap from sending the same comment again while
        // the request runs.
        sendAnimator.setEnabled(false);
        attachmentsController.startRecordingAnimation();
        // All adapter items are joined into the single attachments string that every request
        // builder takes.
        String attachments = Attachment.joinAttachments(attachmentAdapter.getItems());
        ApiRequest request = (editedComment == null) ? buildCommentRequest(text, attachments) : buildEditRequest(text, attachments);
        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // After a successful send, the text and attachments are cleared, the list is
                // hidden, the input shows done, the screen closes, and the stored draft for this
                // owner and object is removed.
                commentText.getText().clear();
                attachmentAdapter.clearItems();
                if (attachmentList != null) attachmentList.setVisibility(View.GONE);
                attachmentsController.showDone();
                goBack();
                DraftStore.clear(ownerId, objectId);
            }

            @Override
            public void onError(ApiError error) {
                // Shows the error state on the input, then lets the base callback handle the
                // error.
                attachmentsController.showError();
                super.onError(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the editor the same way a successful send does.
        if (id == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold. The flag and the shared cache are cleared together, so a
        // picked item is added only once, and the list is made visible for it.
        if (awaitingPicker && Program.cachedAttachment != null) {
            attachmentAdapter.addItem(Program.cachedAttachment);
            awaitingPicker = false;
            Program.cachedAttachment = null;
            attachmentList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The attachment list is stored in BundleCache as JSON and only the returned key goes into
        // the bundle; onCreate reads it back under the same "attachments" key.
        outState.putString("attachments", BundleCache.putArray(AttachmentRenderer.toJsonArray(attachmentAdapter.getItems())));
        attachmentAdapter.saveState(outState);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // These actions must match the filter registered in onActivityCreated. Completion updates
        // the uploaded item, an error removes it, and progress updates its indicator.
        switch (intent.getAction()) {
            case "polyglot.vk.upload.complete":
                attachmentsController.onAttachmentUploaded(intent);
                break;
            case "polyglot.vk.upload.error":
                attachmentsController.onAttachmentRemoved(intent);
                break;
            case "polyglot.vk.upload.progress":
                attachmentsController.onUploadProgress(intent);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // The horizontal layout shows attachments as one scrolling row.
        attachmentList.setLayoutManager(layoutManager);
        attachmentList.setAdapter(attachmentAdapter);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ThemeHelper.applyActionBarBackground(activity);
            // The title shows create or edit mode, depending on whether a comment was passed in.
            activity.getSupportActionBar().setTitle(editedComment == null ? R.string.title_new_comment : R.string.title_edit_comment);
            activity.getSupportActionBar().setSubtitle(null);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        // Registers for the same three upload actions that onBroadcastReceived handles.
        registerBroadcast(filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null means the result does not come from an attachment picker, so it is passed to the
        // base class unchanged.
        List<Uri> uris = AttachmentPicker.getPickedUris(requestCode, resultCode, data, cameraFile);
        if (uris == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The same upload task key is used for every URI in this result and for the controller's
        // entries.
        String extraKey = AttachmentPicker.getUploadTask(requestCode);
        switch (requestCode) {
            // photo picks
            case 32769:
            case 32770:
                for (Uri uri : uris) {
                    // Each URI gets a fresh upload id, and the controller is given that id so
                    // later upload broadcasts can be matched to the right entry.
                    long id = AttachmentPicker.startUploadWithNewId("wall_photo", uri, extraKey, "owner_id", ownerId);
                    attachmentsController.addAttachment(uri, extraKey, id);
                }
                break;
            // document picks
            case 32771:
                for (Uri uri : uris) {
                    long id = AttachmentPicker.startUploadWithNewId("wall_doc", uri, extraKey, "owner_id", ownerId);
                    attachmentsController.addAttachment(uri, extraKey, id);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // owner_id and object_id identify the photo, post or topic; in edit mode they still build
        // the request and select the draft to clear.
        commentType = arguments.getString("comment_type");
        ownerId = arguments.getLong("owner_id");
        objectId = arguments.getLong("object_id");
        accessKey = arguments.getString("access_key");
        // If building the Comment from the "comment" argument throws, the stack trace is printed
        // and editedComment stays null, so the screen works as a new comment.
        try {
            editedComment = new Comment(BundleCache.getJsonObject(arguments.getString("comment")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        attachmentAdapter = new AttachmentAdapter();
        // Saved state takes priority over the edited comment, so attachments added or removed
        // before recreation are kept.
        if (savedInstanceState != null) {
            attachmentAdapter.restoreState(savedInstanceState);
            attachmentAdapter.setItems(AttachmentRenderer.parseAttachments(BundleCache.getJsonArray(savedInstanceState.getString("attachments"))));
        } else if (editedComment != null) {
            // onCreate runs before onCreateView, so the text is shown in onCreateView.
            attachmentAdapter.setItems(editedComment.attachments);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Top padding equal to the action bar height keeps the form below the bar.
        if (container != null) container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        View view = inflater.inflate(R.layout.fragment_edit_post, container, false);

        sendBox = view.findViewById(R.id.sendBox);
        attachmentList = (RecyclerView) view.findViewById(R.id.attachments);
        commentText = (EditText) view.findViewById(R.id.text);
        sendAnimator = (ViewAnimator) view.findViewById(R.id.send);
        attachButton = view.findViewById(R.id.attach);

        // The text is set only on first creation, because after recreation the EditText restores
        // its own text and setText would overwrite it.
        if (savedInstanceState == null && editedComment != null) commentText.setText(editedComment.text);
        // The attachment row is shown only when the adapter already holds items.
        if (attachmentAdapter.countItems() != 0) attachmentList.setVisibility(View.VISIBLE);
        attachmentsController = new MessageInput(sendBox, attachmentList);

        sendAnimator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });
        return view;
    }
}
