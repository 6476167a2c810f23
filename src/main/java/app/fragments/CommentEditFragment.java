/*
 * Lets the user write a new comment, or edit an existing one, on a post, board topic or photo,
 * with photos and documents attached. H0 reads the target ids and an optional serialized comment
 * from the bundle. When that comment parses, the screen works in edit mode and prefills its text
 * and attachments. Attachments arrive three ways: picker results start uploads tracked by
 * MessageInputPanel, upload broadcasts update that panel, and items chosen in other screens are
 * collected from Program.vkApi in c1 after awaitingAttach was set. Sending joins the adapter items
 * into one string, builds a create or edit request by commentType, and on success clears the form,
 * goes back and invalidates cached comments.
 */
package app.fragments;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import api.requests.BoardRequests;
import api.requests.PhotosRequests;
import api.requests.WallRequests;
import app.adapter.AttachmentsAdapter;
import app.attachments.AttachmentViews;
import app.attachments.MediaPicker;
import app.attachments.MessageInputPanel;
import app.cache.CacheManager;
import app.ui.BundleParamCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Comment;
import java.io.File;
import java.util.List;

public class CommentEditFragment extends BaseFragment {
    /**
     * Chooses the request builder: "post", "topic" or "photo". Any other value makes both builders
     * return null.
     */
    private String commentType;
    /**
     * objectId is the post, topic or photo being commented on. It is needed for creation and cache
     * invalidation, and topic edits also pass it.
     */
    private long ownerId, objectId;
    private View sendBox;
    private MessageInputPanel attachmentsController;
    private RecyclerView attachmentsList;
    private EditText textInput;
    private ViewAnimator sendAnimator;
    private View attachButton;
    private AttachmentsAdapter adapter;
    /**
     * Passed only when creating a photo comment.
     */
    private String accessKey;
    /**
     * Null means new-comment mode; otherwise it selects the edit request, the edit title and the
     * prefilled text and attachments.
     */
    private Comment comment;
    /**
     * Kept from takePhoto so it can be handed to getResultUris when the camera result comes back
     * in C0.
     */
    private File cameraPhotoFile;
    /**
     * Set before opening another screen to pick an attachment; c1 clears it once the picked item
     * has been taken.
     */
    private boolean awaitingAttach;

    /**
     * Each builder gets ownerId, objectId, the text and the joined attachment string; the literal
     * zeros and false are fixed extra arguments.
     */
    private ApiRequest newCommentRequest(String text, String attachments) {
        switch (commentType) {
            case "post":
                return WallRequests.createComment(ownerId, objectId, text, attachments, 0, 0);
            case "topic":
                return BoardRequests.createComment(ownerId, objectId, text, attachments, 0, false);
            case "photo":
                return PhotosRequests.createComment(ownerId, objectId, text, attachments, 0, false, accessKey);
            default:
                return null;
        }
    }

    /**
     * Uses comment.id, so it is only called when comment is non-null; only the topic variant also
     * needs objectId.
     */
    private ApiRequest editCommentRequest(String text, String attachments) {
        switch (commentType) {
            case "post":
                return WallRequests.editComment(ownerId, comment.id, text, attachments);
            case "topic":
                return BoardRequests.editComment(ownerId, objectId, comment.id, text, attachments);
            case "photo":
                return PhotosRequests.editComment(ownerId, comment.id, text, attachments);
            default:
                return null;
        }
    }

    private void showAttachMenu() {
        // Anchored to the attach button so the menu opens next to it.
        PopupMenu popup = new PopupMenu(Session.getContext(), attachButton);
        popup.inflate(R.menu.popup_attach);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.attachPhotoFromCamera:
                        cameraPhotoFile = MediaPicker.takePhoto(CommentEditFragment.this);
                        break;
                    case R.id.attachPhotoFromGallery:
                        MediaPicker.pickPhotos(CommentEditFragment.this, true);
                        break;
                    case R.id.attachPhotoFromAlbum:
                        openPhotoAlbum();
                        break;
                    case R.id.attachDocFromGallery:
                        MediaPicker.pickDocument(CommentEditFragment.this);
                        break;
                    case R.id.attachDocFromMyDocs:
                        openMyDocs();
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    private void openMyDocs() {
        // The flag must be set before navigating, or c1 would ignore the item the other screen
        // leaves in Program.vkApi.
        awaitingAttach = true;
        Navigator.openDocuments(Session.getActivity(), true);
    }

    private void openPhotoAlbum() {
        awaitingAttach = true;
        Navigator.openPhotoAlbums(Session.getActivity(), true, false);
    }

    private void sendComment() {
        String text = textInput.getText().toString();
        // Nothing is sent only when both parts are empty: empty text with one photo still sends,
        // and so does text with no attachments.
        if (TextUtils.isEmpty(text) && adapter.itemCount() == 0) {
            attachmentsController.onNothingToSend();
            return;
        }

        // Disabling the send view blocks a second tap from starting another request while this one
        // runs.
        sendAnimator.setEnabled(false);
        attachmentsController.onSendStarted();
        // All adapter items, including ones prefilled from the edited comment, go into one joined
        // string, so an edit replaces the full attachment set.
        String attachments = Attachment.join(adapter.getItems());
        ApiRequest request = comment == null ? newCommentRequest(text, attachments) : editCommentRequest(text, attachments);
        addRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The form is cleared before goBack so no stale text or attachments remain if this
                // fragment is shown again.
                textInput.getText().clear();
                adapter.clearItems();
                if (attachmentsList != null)
                    attachmentsList.setVisibility(View.GONE);
                attachmentsController.onSendFinished();
                goBack();
                // Keyed by owner and object, so the comment list for that post, topic or photo is
                // reloaded rather than served from cache.
                CacheManager.invalidateComments(ownerId, objectId);
            }

            @Override
            public void onError(ApiError error) {
                // The panel is reset before the base callback handles the error.
                attachmentsController.onSendFailed();
                sendAnimator.setEnabled(true);
                super.onError(error);
            }
        });
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        // Prefill only on first creation. After recreation the EditText restores its own text and
        // H0 restores the attachments, so prefilling would overwrite the user's changes.
        if (savedInstanceState == null) {
            if (comment != null) {
                textInput.setText(comment.text);
                adapter.setItems(comment.attachments);
            }
        }
        // The list is shown for prefilled or restored items alike; otherwise it stays hidden until
        // something is added.
        if (adapter.itemCount() != 0)
            attachmentsList.setVisibility(View.VISIBLE);

        super.B0(savedInstanceState);

        // Attachments are laid out as one horizontal strip.
        LinearLayoutManager layout = new LinearLayoutManager(Program.getAppContext());
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);

        attachmentsList.setLayoutManager(layout);
        attachmentsList.setAdapter(adapter);

        AppCompatActivity activity = (AppCompatActivity) B();
        if (activity != null) {
            ThemeUtils.getActionBarDrawable(activity);
            // The title follows the mode chosen by whether comment parsed.
            activity.getSupportActionBar().setTitle(comment == null ? R.string.title_new_comment : R.string.title_edit_comment);
            activity.getSupportActionBar().setSubtitle(null);
        }

        // These three upload broadcasts are the ones dispatched in onIntentReceived.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        registerReceiver(filter);
    }

    @Override
    public void C0(int requestCode, int resultCode, Intent data) {
        // A null list means the result was not one of the media picks, so it is passed to the base
        // class.
        List<Uri> uri = MediaPicker.getResultUris(requestCode, resultCode, data, cameraPhotoFile);
        if (uri != null) {
            String type = MediaPicker.getFileType(requestCode);
            // 32769 and 32770 are the photo pickers, 32771 the document picker
            switch (requestCode) {
                case 32769:
                case 32770:
                    for (Uri uri1 : uri) {
                        // Each photo is uploaded as "wall_photo" under this owner, and the
                        // returned id is registered with the panel along with the uri and type.
                        long id = MediaPicker.startUpload("wall_photo", uri1, type, "owner_id", ownerId);
                        attachmentsController.addUpload(uri1, type, id);
                    }
                    break;
                case 32771:
                    for (Uri uri1 : uri) {
                        // Documents use the "wall_doc" upload kind but otherwise follow the same
                        // path as photos.
                        long id = MediaPicker.startUpload("wall_doc", uri1, type, "owner_id", ownerId);
                        attachmentsController.addUpload(uri1, type, id);
                    }
                    break;
            }
        } else
            super.C0(requestCode, resultCode, data);
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
        R1(true);

        Bundle args = G();
        commentType = args.getString("comment_type");
        ownerId = args.getLong("owner_id");
        objectId = args.getLong("object_id");
        accessKey = args.getString("access_key");
        try {
            // If building the Comment throws, comment stays null and the fragment works in
            // new-comment mode.
            comment = new Comment(BundleParamCache.parseObject(args.getString("comment")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter = new AttachmentsAdapter();
        // The adapter is created before any view exists, so restored items are in place when B0
        // attaches it to the list.
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
            adapter.setItems(AttachmentViews.fromJson(BundleParamCache.parseArray(savedInstanceState.getString("attachments"))));
        }
    }

    @Override
    public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Top padding equal to the action bar height keeps the form from sitting under the bar.
        if (container != null)
            container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);

        View root = inflater.inflate(R.layout.fragment_edit_post, container, false);

        sendBox = root.findViewById(R.id.sendBox);
        attachmentsList = root.findViewById(R.id.attachments);
        textInput = root.findViewById(R.id.text);
        sendAnimator = root.findViewById(R.id.send);
        attachButton = root.findViewById(R.id.attach);

        // The panel drives the send box and the attachment list during uploads and sending.
        attachmentsController = new MessageInputPanel(sendBox, attachmentsList);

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

        return root;
    }

    @Override
    public boolean V0(MenuItem item) {
        // The up arrow leaves the screen through goBack without sending anything.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.V0(item);
    }

    @Override
    public void c1() {
        super.c1();
        // If Program.vkApi is still null, the flag stays set and a later call checks again.
        // Clearing both the flag and the shared slot keeps the same item from being added twice.
        if (awaitingAttach) {
            if (Program.vkApi != null) {
                adapter.addItem(Program.vkApi);
                awaitingAttach = false;
                Program.vkApi = null;
                attachmentsList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void d1(Bundle savedInstanceState) {
        super.d1(savedInstanceState);

        // Stored as a JSON string under "attachments", the same key H0 reads when it restores the
        // adapter.
        savedInstanceState.putString("attachments", BundleParamCache.stringify(AttachmentViews.toJson(adapter.getItems())));
        adapter.saveState(savedInstanceState);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // An upload error removes the pending attachment, completion adds the finished one, and
        // progress only updates the panel.
        switch (intent.getAction()) {
            case "polyglot.vk.upload.error":
                attachmentsController.onAttachmentRemoved(intent);
                break;
            case "polyglot.vk.upload.complete":
                attachmentsController.onAttachmentAdded(intent);
                break;
            case "polyglot.vk.upload.progress":
                attachmentsController.onUploadProgress(intent);
                break;
        }
    }
}
