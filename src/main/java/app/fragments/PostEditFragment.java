/*
 * Lets the user create a wall post or edit an existing one, with text, photos, documents and
 * posting settings. H0 reads the owner, an optional serialized post and optional photo URIs from
 * the bundle. A parsed post switches the screen to edit mode and prefills it, and URIs from the
 * arguments start uploads on first creation. Attachments otherwise come from picker results,
 * upload broadcasts routed to MessageInputPanel, and items left in Program.vkApi by other screens
 * after awaitingPick is set. Sending builds a wall post or edit request; on success it clears the
 * form, goes back, invalidates the wall or post cache and can trigger an account sync.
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

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import api.requests.AccountRequests;
import api.requests.WallRequests;
import app.adapter.AttachmentsAdapter;
import app.attachments.AttachmentViews;
import app.attachments.MediaPicker;
import app.attachments.MessageInputPanel;
import app.attachments.PostHelper;
import app.cache.CacheManager;
import app.resources.Settings2;
import app.ui.BundleParamCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Attachment;
import app.vk.model.Post2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostEditFragment extends BaseFragment {
    /**
     * publishTime starts from the edited post and can be changed in the settings dialog, but only
     * new posts send it.
     */
    private long ownerId, publishTime;
    private Post2 post;
    private File cameraPhotoFile;
    /**
     * fromGroup and sign are set by the settings dialog, survive recreation through d1 and H0, and
     * apply only to new posts.
     */
    private boolean awaitingPick, fromGroup, sign;
    private View sendBox;
    private MessageInputPanel attachmentsController;
    private RecyclerView attachmentsList;
    private EditText textInput;
    private ViewAnimator sendAnimator;
    private View attachButton, settingsButton;
    private AttachmentsAdapter adapter;

    /**
     * Single photo passed in the arguments under "uri", uploaded once in B0.
     */
    private Uri photoUri;

    /**
     * Photos passed under "uri_list"; each one gets its own upload in B0.
     */
    private ArrayList<Uri> photoUris;

    private void showAttachMenu() {
        PopupMenu popup = new PopupMenu(Session.getContext(), attachButton);
        popup.inflate(R.menu.popup_attach);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.attachPhotoFromCamera:
                        cameraPhotoFile = MediaPicker.takePhoto(PostEditFragment.this);
                        break;
                    case R.id.attachPhotoFromGallery:
                        MediaPicker.pickPhotos(PostEditFragment.this, true);
                        break;
                    case R.id.attachPhotoFromAlbum:
                        openPhotoAlbum();
                        break;
                    case R.id.attachDocFromGallery:
                        MediaPicker.pickDocument(PostEditFragment.this);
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
        // Must be set before navigating, or c1 would not take the item the documents screen leaves
        // in Program.vkApi.
        awaitingPick = true;
        Navigator.openDocuments(Session.getActivity(), true);
    }

    private void openPhotoAlbum() {
        awaitingPick = true;
        Navigator.openPhotoAlbums(Session.getActivity(), true, false);
    }

    private void sendPost() {
        String text = textInput.getText().toString();
        // Nothing is sent only when the text is empty and there are no attachments; either one
        // alone is enough to post.
        if (TextUtils.isEmpty(text) && adapter.itemCount() == 0) {
            attachmentsController.onNothingToSend();
            return;
        }
        // Disabling the send view keeps a second tap from starting another request while this one
        // runs.
        sendAnimator.setEnabled(false);
        attachmentsController.onSendStarted();
        String attachments = Attachment.join(adapter.getItems());
        // A new post carries fromGroup, sign and publishTime. An edit sends only the id, text and
        // attachments, so settings changes do not reach an existing post.
        ApiRequest request = post == null ? WallRequests.post(ownerId, text, attachments, fromGroup, sign, publishTime) : WallRequests.edit(ownerId, post.id, text, attachments);
        addRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Clears the form before goBack so no stale content remains if this fragment is
                // shown again.
                textInput.getText().clear();
                adapter.clearItems();
                if (attachmentsList != null)
                    attachmentsList.setVisibility(View.GONE);
                attachmentsController.onSendFinished();
                goBack();
                // A new post invalidates the whole wall of this owner; an edit invalidates only
                // that post.
                if (post == null)
                    CacheManager.invalidateWall(ownerId);
                else
                    CacheManager.invalidatePost(ownerId, post.id);
                // The sync request runs only when the setting allows it, after the post has
                // succeeded.
                if (Settings2.syncAfterPost()) {
                    AccountRequests.syncRequest().execute();
                }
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

    private void showSettings() {
        // The dialog is shown with the current values, and its callback writes the new ones back
        // into the fields; nothing is sent until sendPost runs.
        PostHelper.PostSettingsDialog dialog = new PostHelper.PostSettingsDialog(ownerId) {
            @Override
            public void onSettingsChanged(boolean fromGroup, boolean sign, long publishTime) {
                PostEditFragment.this.fromGroup = fromGroup;
                PostEditFragment.this.sign = sign;
                PostEditFragment.this.publishTime = publishTime;
            }
        };
        dialog.show(B(), fromGroup, sign, publishTime);
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        // Prefill only on first creation. After recreation the EditText keeps its own text and H0
        // has restored the attachments.
        if (savedInstanceState == null) {
            if (post != null) {
                textInput.setText(post.text);
                adapter.setItems(post.attachments);
            }
        }
        // The list is shown for prefilled or restored items; otherwise it stays hidden until
        // something is added.
        if (adapter.itemCount() != 0)
            attachmentsList.setVisibility(View.VISIBLE);

        super.B0(savedInstanceState);

        LinearLayoutManager layout = new LinearLayoutManager(Program.getAppContext());
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);

        attachmentsList.setLayoutManager(layout);
        attachmentsList.setAdapter(adapter);

        if (B() != null) {
            ThemeUtils.getActionBarDrawable(B());
            setToolbarTitle(post == null ? R.string.title_new_post : R.string.title_edit_post);
            setToolbarSubtitle(null);
        }

        // Subscribes to the three upload broadcasts handled in onIntentReceived.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        registerReceiver(filter);

        // Argument photos are uploaded only on first creation, so recreation does not start the
        // same uploads again. If both photoUri and photoUris are set, both are uploaded.
        if (savedInstanceState == null) {
            if (photoUri != null) {
                long id = MediaPicker.startUpload("wall_photo", photoUri, "photo", "owner_id", ownerId);
                attachmentsController.addUpload(photoUri, "photo", id);
            }
            if (photoUris != null) {
                for (Uri uri : photoUris) {
                    long id = MediaPicker.startUpload("wall_photo", uri, "photo", "owner_id", ownerId);
                    attachmentsController.addUpload(uri, "photo", id);
                }
            }
        }
    }

    @Override
    public void C0(int requestCode, int resultCode, Intent data) {
        // A null list means the result was not a media pick, so it goes to the base class.
        List<Uri> uri = MediaPicker.getResultUris(requestCode, resultCode, data, cameraPhotoFile);
        if (uri != null) {
            String type = MediaPicker.getFileType(requestCode);
            // 32769 and 32770 are the photo pickers, 32771 the document picker
            switch (requestCode) {
                case 32769:
                case 32770:
                    for (Uri uri1 : uri) {
                        // Photos are uploaded as "wall_photo" for this owner, and the returned id
                        // is registered with the panel along with the uri and type.
                        long id = MediaPicker.startUpload("wall_photo", uri1, type, "owner_id", ownerId);
                        attachmentsController.addUpload(uri1, type, id);
                    }
                    break;
                case 32771:
                    for (Uri uri1 : uri) {
                        // Documents use the "wall_doc" upload kind.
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
        ownerId = args.getLong("owner_id");
        try {
            // If parsing throws, post stays null, the screen works in new-post mode and
            // publishTime keeps its default of zero.
            post = new Post2(BundleParamCache.parseObject(args.getString("post")));
            publishTime = post.publishTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        photoUri = args.getParcelable("uri");
        photoUris = args.getParcelableArrayList("uri_list");

        adapter = new AttachmentsAdapter();
        // The adapter is built before any view exists, so restored items are ready when B0
        // attaches it.
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
            adapter.setItems(AttachmentViews.fromJson(BundleParamCache.parseArray(savedInstanceState.getString("attachments"))));

            // Restores the dialog choices saved in d1 under the same keys.
            fromGroup = savedInstanceState.getBoolean("fromGroup");
            sign = savedInstanceState.getBoolean("sign");
            publishTime = savedInstanceState.getLong("publishTime", publishTime);
        }
    }

    @Override
    public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);

        View root = inflater.inflate(R.layout.fragment_edit_post, container, false);

        sendBox = root.findViewById(R.id.sendBox);
        attachmentsList = root.findViewById(R.id.attachments);
        textInput = root.findViewById(R.id.text);
        sendAnimator = root.findViewById(R.id.send);
        attachButton = root.findViewById(R.id.attach);
        settingsButton = root.findViewById(R.id.settings);

        // The panel drives the send box and the attachment list during uploads and sending.
        attachmentsController = new MessageInputPanel(sendBox, attachmentsList);

        sendAnimator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        return root;
    }

    @Override
    public boolean V0(MenuItem item) {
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
        // Clearing both the flag and the shared slot keeps the item from being added twice.
        if (awaitingPick) {
            if (Program.vkApi != null) {
                adapter.addItem(Program.vkApi);
                awaitingPick = false;
                Program.vkApi = null;
                attachmentsList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void d1(Bundle savedInstanceState) {
        super.d1(savedInstanceState);

        // Saved as a JSON string under "attachments", the key H0 reads back.
        savedInstanceState.putString("attachments", BundleParamCache.stringify(AttachmentViews.toJson(adapter.getItems())));
        adapter.saveState(savedInstanceState);

        savedInstanceState.putBoolean("fromGroup", fromGroup);
        savedInstanceState.putBoolean("sign", sign);
        savedInstanceState.putLong("publishTime", publishTime);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // Completion adds the uploaded attachment, an error removes the pending one, and progress
        // updates the panel.
        switch (intent.getAction()) {
            case "polyglot.vk.upload.complete":
                attachmentsController.onAttachmentAdded(intent);
                break;
            case "polyglot.vk.upload.error":
                attachmentsController.onAttachmentRemoved(intent);
                break;
            case "polyglot.vk.upload.progress":
                attachmentsController.onUploadProgress(intent);
                break;
        }
    }
}
