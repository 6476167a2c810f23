/*
 * Lets the user write a new wall post or edit an existing one, with text, attachments and posting
 * options. onCreate reads the owner id, an optional post and optional image URIs from the
 * arguments. onCreateView builds the send box, whose buttons open the attach menu, the settings
 * dialog and sendPost. Files from the picker, the camera or the arguments are uploaded through
 * AttachmentPicker and tracked by the MessageInput helper, which onBroadcastReceived updates from
 * upload broadcasts. Items picked on the album or document screens come back through
 * Program.cachedAttachment and are collected in onResume. A non-null post switches sending from
 * create to edit and changes both the title and the draft that gets cleared.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.adapter.AttachmentAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.MessageInput;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditPostFragment extends BaseRequestFragment  {
    private RecyclerView attachmentsList;
    private EditText textInput;
    private ViewAnimator sendButton;
    private View sendBox, attachButton, settingsButton;

    /**
     * Image URIs from the arguments, for one image or several. onActivityCreated uploads them only
     * on a fresh start, so a recreated fragment does not upload the same images again.
     */
    private Uri photoUri;
    private ArrayList<Uri> photoUris;
    private MessageInput attachmentsHelper;
    /**
     * Set just before the album or document screen opens. onResume reads Program.cachedAttachment
     * only while this is true, so a value another screen leaves in the cache is ignored here.
     */
    private boolean pendingAttach;
    private AttachmentAdapter adapter;
    /**
     * Target file given to the camera; getPickedUris receives it so a camera result can be turned
     * into a URI.
     */
    private File cameraFile;

    /**
     * Null when creating a post. It is set only when the "post" argument parses, and then sendPost
     * edits instead of creating.
     */
    private Post post;
    /**
     * postTime starts at the edited post's date and the settings dialog can change it. sendPost
     * passes it, with fromGroup and sign, only when creating.
     */
    private long ownerId, postTime;
    private boolean fromGroup, sign;

    private void showAttachMenu() {
        PopupMenu popupMenu = new PopupMenu(Session.getCurrentActivity(), attachButton);
        popupMenu.inflate(R.menu.popup_attach);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.attachPhotoFromAlbum:
                        openPhotoAlbum();
                        break;
                    case R.id.attachPhotoFromGallery:
                        AttachmentPicker.openImageChooser(EditPostFragment.this, true);
                        break;
                    case R.id.attachDocFromGallery:
                        AttachmentPicker.openDocumentPicker(EditPostFragment.this);
                        break;
                    case R.id.attachPhotoFromCamera:
                        cameraFile = AttachmentPicker.openCamera(EditPostFragment.this);
                        break;
                    case R.id.attachDocFromMyDocs:
                        openDocPicker();
                        break;
                }
                // Each branch has already started its own picker, so the click is reported as not
                // consumed.
                return false;
            }
        });

        popupMenu.show();
    }

    private void openDocPicker() {
        // The chosen document comes back through Program.cachedAttachment, which onResume reads
        // while this flag is set.
        pendingAttach = true;

        Navigator.openDocs(Session.getUserId(), true);
    }

    private void openPhotoAlbum() {
        pendingAttach = true;
        Navigator.openAlbums(Session.getUserId(), true, false);
    }

    private void sendPost() {
        String message = textInput.getText().toString();
        // A post with no text and no attachments is not sent. The button is never disabled on this
        // path, so the user can try again.
        if (TextUtils.isEmpty(message) && adapter.countItems() == 0) {
            // empty
            attachmentsHelper.cancelAnimation();
            return;
        }

        // Disabled while the request runs so a second tap cannot send twice. On success the
        // fragment closes through goBack.
        sendButton.setEnabled(false);
        attachmentsHelper.startRecordingAnimation();
        // The wall API takes every adapter attachment joined into one string.
        String att = Attachment.joinAttachments(adapter.getItems());

        ApiRequest request;
        // A new post carries the group, signature and scheduled-time options. An edit sends only
        // text and attachments for post.id.
        if (post == null)
            request = Session.wall.createPostWithOptions(ownerId, message, att, fromGroup, sign, postTime);
        else
            request = Session.wall.editPost(ownerId, post.id, message, att);

        sendRequest(request, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                textInput.getText().clear();
                adapter.clearItems();

                if (attachmentsList != null)
                    attachmentsList.setVisibility(View.GONE);

                attachmentsHelper.showDone();

                goBack();

                // Drafts are keyed by owner for a new post and by owner plus post id for an edit,
                // so only the draft that belongs to this screen is cleared.
                if (post == null)
                    DraftStore.clearWallDraft(ownerId);
                else
                    DraftStore.clearEditDraft(ownerId, post.id);

                // In invisible mode the account is set offline again after posting.
                if (Settings2.isInvisible()) {
                    Session.accountMethods.setOffline().execute();
                }
            }

            @Override
            public void onError(ApiError error) {
                attachmentsHelper.showError();
                // The send box shows its error state first, then the base class handles the error
                // in its usual way.
                super.onError(error);
            }
        });
    }

    private void openPrivacySettings() {
        // The callback overwrites all three options. Nothing is sent here; sendPost reads the new
        // values later.
        PostBinder.PostSettingsDialog dialog = new PostBinder.PostSettingsDialog(ownerId) {
            @Override
            public void onSettingsSaved(boolean fromGroup, boolean sign, long date) {
                EditPostFragment.this.fromGroup = fromGroup;
                EditPostFragment.this.sign = sign;
                postTime = date;
            }
        };
        dialog.showPostSettings(getActivity(), fromGroup, sign, postTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button leaves through goBack, the same exit as a successful send.
            case android.R.id.home:
                goBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAttach) {
            // If nothing was picked yet, pendingAttach stays true and the cache is checked again
            // on the next resume. Clearing the cache after use keeps one attachment from being
            // added twice.
            if (Program.cachedAttachment != null) {
                adapter.addItem(Program.cachedAttachment);
                pendingAttach = false;
                Program.cachedAttachment = null;
                attachmentsList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The attachments are stored in BundleCache and only the returned key string goes into the
        // bundle. onCreate reads the array back through getJsonArray with the same "attachments"
        // key.
        outState.putString("attachments", BundleCache.putArray((AttachmentRenderer.toJsonArray(adapter.getItems()))));
        adapter.saveState(outState);
        outState.putBoolean("fromGroup", fromGroup);
        outState.putBoolean("sign", sign);
        outState.putLong("postTime", postTime);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // Each upload broadcast goes to the helper. A failed upload removes its attachment from
        // the send box.
        switch (intent.getAction()) {
            case "polyglot.vk.upload.complete":
                attachmentsHelper.onAttachmentUploaded(intent);
                break;
            case "polyglot.vk.upload.error":
                attachmentsHelper.onAttachmentRemoved(intent);
                break;
            case "polyglot.vk.upload.progress":
                attachmentsHelper.onUploadProgress(intent);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Program.getAppContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsList.setLayoutManager(linearLayoutManager);
        attachmentsList.setAdapter(adapter);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ThemeHelper.applyActionBarBackground(activity);
            activity.getSupportActionBar().setTitle(post == null ? R.string.title_new_post: R.string.title_edit_post);
            activity.getSupportActionBar().setSubtitle(null);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        // Registered before any upload starts below, so progress and completion for those uploads
        // reach onBroadcastReceived.
        registerBroadcast(filter);

        // Only on first creation. After recreation the uploads have already started and the
        // attachments come from saved state.
        if (savedInstanceState == null) {
            if (photoUri != null) {
                // The id that starts the upload is passed with the URI to the helper's entry for
                // this attachment.
                long id = AttachmentPicker.startUploadWithNewId("wall_photo", photoUri, "photo", "owner_id", ownerId);
                attachmentsHelper.addAttachment(photoUri, "photo", id);
            }

            if (photoUris != null) {
                for (Uri uri : photoUris) {
                    long id = AttachmentPicker.startUploadWithNewId("wall_photo", uri, "photo", "owner_id", ownerId);
                    attachmentsHelper.addAttachment(uri, "photo", id);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-null only when the result holds picked URIs; any other result goes to the base
        // class.
        List<Uri> imageUri = AttachmentPicker.getPickedUris(requestCode, resultCode, data, cameraFile);
        if (imageUri != null) {
            // The upload type comes from the request code and is used for both the upload and the
            // helper entry.
            String type = AttachmentPicker.getUploadTask(requestCode);

            switch (requestCode) {
                // Codes 32769 and 32770 both upload to the "wall_photo" target and 32771 to
                // "wall_doc". Any other code with URIs is ignored.
                case 32769:
                case 32770:
                    // photo
                    for (Uri uri : imageUri) {
                        long id = AttachmentPicker.startUploadWithNewId("wall_photo", uri, type, "owner_id", ownerId);
                        attachmentsHelper.addAttachment(uri, type, id);
                    }
                    break;
                case 32771:
                    for (Uri uri : imageUri) {
                        long id = AttachmentPicker.startUploadWithNewId("wall_doc", uri, type, "owner_id", ownerId);
                        attachmentsHelper.addAttachment(uri, type, id);
                    }
                    break;
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final Bundle b = getArguments();
        ownerId = b.getLong("owner_id");

        // If the "post" argument is missing or does not parse, the exception is only logged. post
        // then stays null, the screen runs in create mode and postTime stays 0.
        try {
            post = new Post(BundleCache.getJsonObject(b.getString("post")));
            postTime = post.date;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either one may be null; onActivityCreated uploads whichever is present.
        photoUri = b.getParcelable("uri");
        photoUris = b.getParcelableArrayList("uri_list");

        adapter = new AttachmentAdapter();

        // Saved attachments and the two flags take precedence over the post's originals, so
        // changes made before recreation are kept.
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
            adapter.setItems(AttachmentRenderer.parseAttachments(BundleCache.getJsonArray(savedInstanceState.getString("attachments"))));
            fromGroup = savedInstanceState.getBoolean("fromGroup");
            sign = savedInstanceState.getBoolean("sign");
            postTime = savedInstanceState.getLong("postTime", postTime);
        } else {
            if (post != null) {
                adapter.setItems(post.attachments);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The top padding equals the action bar height.
        if (container != null) {
            // hack for ActionBar
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_edit_post, container, false);

        sendBox = view.findViewById(R.id.sendBox);
        attachmentsList = (RecyclerView) view.findViewById(R.id.attachments);
        textInput = (EditText) view.findViewById(R.id.text);
        sendButton = (ViewAnimator) view.findViewById(R.id.send);
        attachButton = view.findViewById(R.id.attach);
        settingsButton = view.findViewById(R.id.settings);

        // Built over the send box and list before any upload or broadcast needs it.
        // onActivityCreated and onActivityResult both add entries through it.
        attachmentsHelper = new MessageInput(sendBox, attachmentsList);

        if (post != null && savedInstanceState == null)
            textInput.setText(post.text);
        // The list is shown only when there is at least one attachment.
        if (adapter.countItems() != 0)
            attachmentsList.setVisibility(View.VISIBLE);

        sendButton.setOnClickListener(new View.OnClickListener() {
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
                openPrivacySettings();
            }
        });

        return view;
    }
}
