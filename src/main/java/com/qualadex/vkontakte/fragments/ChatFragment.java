/*
 * Runs one conversation screen: it shows the message history for peerId, sends text, attachments,
 * stickers and voice recordings, and lets the user select messages to copy, forward or delete.
 * History is shown from the message cache first, then replaced or extended with getHistory pages
 * through loadMessages. Live changes arrive as EventBus events, and upload progress arrives as
 * broadcasts handled in onBroadcastReceived. A message is sent straight through sendCallback, or
 * through SendMessageService as a pending message while attachments are still uploading.
 * selectedIds is the shared state that switches the menu, action bar, send box and click handling
 * between normal and selection mode, and updateMenu is called after every change to it.
 */
package com.qualadex.vkontakte.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.ForwardedMessage;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.AttachmentAdapter;
import com.qualadex.vkontakte.adapter.MessageAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Chat;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Message;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.AudioPlayer;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.attachment.MessageInput;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.StickerStore;
import com.qualadex.vkontakte.events.AttachmentDeletedEvent;
import com.qualadex.vkontakte.events.MessageAddedEvent;
import com.qualadex.vkontakte.events.MessageDeletedEvent;
import com.qualadex.vkontakte.events.MessageReadEvent;
import com.qualadex.vkontakte.events.UserTypingEvent;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.services.SendMessageService;
import com.qualadex.vkontakte.services.UploadService;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.ImageTransforms;
import com.qualadex.vkontakte.util.MessageReadStore;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ViewAnimator2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.soundcloud.android.crop.Crop;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;
import androidx.collection.LongSparseArray;

/**
 * One object answers the click, long-click, load-more and touch callbacks of
 * RecyclerScrollController, so they all share selectedIds and the paging flags.
 */
public class ChatFragment extends BaseListFragment
    implements RecyclerScrollController.ItemClickListener, RecyclerScrollController.LoadMoreListener
    , RecyclerScrollController.ItemLongClickListener, RecyclerScrollController.TouchInterceptor
{
    /**
     * Read from the "user_id" argument; only values above 2000000000 load chat info, positive
     * values below that are looked up as users, and zero or negative ones as groups.
     */
    private long peerId;
    /**
     * Stays null until loadChatInfo succeeds; while it is null, updateMenu treats the signed-in
     * user as not belonging and hides the members, title, photo and leave items.
     */
    private Chat chatInfo;
    private MessageInput inputController;

    private View emptyView;
    private TextView typingText;
    private ImageView backgroundImage;
    private EditText messageInput;
    private ViewAnimator sendSwitcher;
    private View cancelButton;
    private RecyclerView attachmentsList;
    private RecyclerScrollController emptyStateHelper;

    private LongSparseArray<Message> messageList;
    private MessageAdapter messageAdapter;
    private AttachmentAdapter attachmentAdapter;

    /**
     * loadingMore blocks overlapping history requests, and endReached stops paging once the server
     * count is covered; a NewData reload resets endReached.
     */
    private boolean loadingMore;
    private boolean endReached;
    /**
     * Time of the last successful history response in milliseconds; it starts at 0, so the first
     * fresh onActivityCreated always syncs.
     */
    private long lastSyncTime;

    /**
     * Throttle stamp for typing notices, compared in sendTypingStatus.
     */
    private long lastTypingTime;
    private MediaRecorder voiceRecorder;
    /**
     * True from a successful startVoiceRecording until the next send or cancel; while it is set,
     * the send control finishes the recording instead of sending text.
     */
    private boolean recording;
    private Timer recordTimer;
    private long recordStartTime;
    private File voiceFile;
    /**
     * Upload id of the last voice recording; onVoiceUploaded ignores completions that carry any
     * other id.
     */
    private long voiceUploadId;
    /**
     * pickingBackground and pickingChatPhoto are set before a picker is launched, so onActivityResult knows
     * whether the image becomes a background, a chat photo or an attachment.
     */
    private boolean pickingBackground;
    /**
     * Set when the album or document picker opens; onResume then takes Program.cachedAttachment, and the
     * flag stays set until an attachment is actually found there.
     */
    private boolean hasPendingShare;
    private boolean pickingChatPhoto;
    /**
     * File returned by AttachmentPicker.openCamera; onActivityResult hands it to getPickedUris to resolve a
     * camera result.
     */
    private File cameraFile;

    private MenuItem attachItem, photoItem;
    private MenuItem titleItem, membersItem, leaveItem;
    private MenuItem resendItem, copyItem, deleteItem;
    private MenuItem profileItem, backgroundItem;
    private MenuItem notifyItem;
    private View sendBox;

    /**
     * Ids of the selected messages in the order they were chosen; an empty list means normal mode,
     * and copySelectedMessages writes the texts in this order.
     */
    private List<Long> selectedIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Bundle.getLong yields 0 when the key is missing.
        peerId = args.getLong("user_id");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        attachmentAdapter = new AttachmentAdapter();
        attachmentAdapter.setShowUploadProgress(false);

        // The cached history is shown at once, then messages still queued in SendMessageService
        // for this peer are merged in, so unsent messages appear next to the cached ones.
        messageList = CacheManager.getMessageCache().getDialog(peerId);
        messageAdapter = new MessageAdapter(peerId);
        messageAdapter.setMessages(messageList, selectedIds);
        for (Message msg : SendMessageService.getMessagesForPeer(peerId)) {
            messageAdapter.updateMessage(msg);
        }

        // With saved state, the selection and the attachment draft come back from the keys written
        // by onSaveInstanceState; otherwise the "type" argument may carry one object to attach.
        if (savedInstanceState != null) {
            selectedIds.clear();
            selectedIds.addAll(Utils.toLongList(savedInstanceState.getLongArray("selected")));
            attachmentAdapter.restoreState(savedInstanceState);
            attachmentAdapter.setItems(AttachmentRenderer.parseAttachments(BundleCache.getJsonArray(savedInstanceState.getString("attachments"))));
        } else {
            try {
                // Each recognised type parses "objects" and then clears "type", so the object is
                // consumed once and is not attached again on a later creation without saved state;
                // a parse failure is only printed and nothing is attached.
                String type = args.getString("type");
                if ("post".equals(type)) {
                    attachmentAdapter.addItem(new Post(new JSONObject(args.getString("objects"))));
                    args.putString("type", null);
                } else if  ("post_ads".equals(type)) {
                    attachmentAdapter.addItem(new Post(new JSONObject(args.getString("objects")), "wall_ads"));
                    args.putString("type", null);
                } else if ("message".equals(type)) {
                    attachmentAdapter.addItem(new ForwardedMessage(args.getString("objects")));
                    args.putString("type", null);
                } else if ("photo".equals(type)) {
                    attachmentAdapter.addItem(new Photo(new JSONObject(args.getString("objects"))));
                    args.putString("type", null);
                }
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    @Override
    public void onDestroy() {
        // The recorder and its timer are released before the rest of the teardown, so a recording
        // in progress does not keep running.
        stopVoiceRecording();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // The content is pushed below the action bar by the bar's height.
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        emptyView = view.findViewById(R.id.emptyView);
        typingText = view.findViewById(R.id.typing);
        backgroundImage = view.findViewById(R.id.background);
        sendBox = view.findViewById(R.id.sendBox);
        attachmentsList = view.findViewById(R.id.attachments);
        messageInput = view.findViewById(R.id.text);
        sendSwitcher = view.findViewById(R.id.send);
        cancelButton = view.findViewById(R.id.cancel);
        // MessageInput wraps the send box and the attachment strip, and it owns the button states,
        // animations and voice timer display used throughout this class.
        inputController = new MessageInput(sendBox, attachmentsList);

        // One control sends, starts a recording and finishes a recording; sendMessage picks the
        // action from recording and hasContent.
        sendSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelVoiceRecording();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {sendTypingStatus(); updateSendButton();}
        });

        return view;
    }

    private void cancelVoiceRecording() {
        // Unlike sendMessage, a cancel stops the recorder without uploading; the file stays on
        // disk until the next startVoiceRecording deletes it.
        if (recording) {
            stopVoiceRecording();
            recording = false;
            updateSendButton();
        }
    }

    private void openAlbumPicker() {
        // The picked item comes back through Program.cachedAttachment and is added in onResume when this
        // fragment resumes.
        hasPendingShare = true;
        Navigator.openAlbums(Session.getUserId(), true, false);
    }

    private void openDocuments() {
        hasPendingShare = true;
        Navigator.openDocs(Session.getUserId(), true);
    }

    private void showChatPhotoDialog() {
        // No dialog is shown when there is no current activity.
        final Activity activity = Session.getCurrentActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.action_change_photo);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.item_dialog_select);
        adapter.add(activity.getString(R.string.upload_from_gallery));
        adapter.add(activity.getString(R.string.photo_from_camera));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 is the gallery entry and 1 the camera entry, in the order they were
                // added; both set pickingChatPhoto, so onActivityResult sends the picked image to cropping
                // instead of attaching it.
                switch (which) {
                    case 0: pickingChatPhoto = true; AttachmentPicker.openImagePicker(ChatFragment.this); break;
                    case 1: pickingChatPhoto = true; cameraFile = AttachmentPicker.openCamera(ChatFragment.this); break;
                }
            }
        });
        builder.show();
    }

    private void showChatTitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_change_title);
        builder.setNegativeButton(R.string.action_cancel, null);
        final AlertDialog dialog = builder.create();
        View v = dialog.getLayoutInflater().inflate(R.layout.dialog_create_chat, null);
        final TextView titleView = v.findViewById(R.id.title);
        // The field starts with the current title once chat info is loaded; an empty entry is
        // ignored on confirm.
        if (chatInfo != null) {
            titleView.setText(chatInfo.title);
        }

        dialog.setView(v);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = titleView.getText().toString();
                if (!TextUtils.isEmpty(title)) {
                    changeChatTitle(title);
                }
            }
        });

        dialog.show();
    }

    private void copySelectedMessages() {
        // Texts are joined with CRLF in selection order, each passed through LinkHandler.linkify
        // first; selecting B and then A copies B's text, a line break, then A's text.
        StringBuilder sb = new StringBuilder();
        for (long id : selectedIds) {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            Message msg = messageList.get(id);
            sb.append(LinkHandler.linkify(msg.text).toString());
        }

        Program.copyToClipboard("messages", sb.toString());
        Program.toast(R.string.text_copied);
    }

    private void confirmDeleteMessages() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.question_title_delete_messages);
        builder.setMessage(R.string.question_delete_messages);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete request is fired without waiting for its result, and the selection is
                // dropped at once.
                Session.messageRequests.deleteMessages(selectedIds).execute();
                selectedIds.clear();
                messageAdapter.notifyDataSetChanged();
                updateMenu();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void resendSelected() {
        // The selected ids go to the dialog share screen as one joined string under the "message"
        // type, and then selection mode ends.
        Navigator.sendTextToDialogs("message", Utils.joinLongs(selectedIds));
        selectedIds.clear();
        messageAdapter.notifyDataSetChanged();
        updateMenu();
    }

    private void sendMessage() {
        // First state, a recording is running: this tap finishes it. A non-empty file is uploaded
        // as voice_message under a new id kept in voiceUploadId, and the message itself is sent
        // later by onVoiceUploaded. A missing or empty file only resets the button.
        if (recording) {
            recording = false;
            stopVoiceRecording();

            if (voiceFile != null && voiceFile.exists() && voiceFile.length() > 0) {
                sendSwitcher.setEnabled(false);
                inputController.startRecordingAnimation();
                voiceUploadId = AttachmentPicker.startUploadWithNewId("voice_message", Uri.fromFile(voiceFile), "file");
            } else {
                updateSendButton();
            }

            return;
        }

        String text = messageInput.getText().toString();
        final List<Attachment> attachments = attachmentAdapter.getItems();
        // Second state, nothing is typed or attached: the tap starts a recording, and recording
        // becomes true only if the recorder actually started, for example not when
        // startVoiceRecording returns false on the permission check.
        if (!hasContent()) {
            if (startVoiceRecording()) {
                recording = true;
                inputController.updateVoiceTimer(0);
            }
            updateSendButton();
            return;
        }

        // Third state: when every attachment is uploaded the message is sent now, and sendCallback
        // clears the input after the done animation. Otherwise SendMessageService queues it, the
        // pending message is shown at once and the input is cleared here, because no send callback
        // will run for it.
        if (attachmentAdapter.isAllUploaded()) {
            sendSwitcher.setEnabled(false);
            inputController.startRecordingAnimation();
            Session.messageRequests.sendMessage(peerId, text, Attachment.joinAttachments(attachments), AttachmentRenderer.findForwardedText(attachments)).execute(sendCallback);
        } else {
            Message msg = SendMessageService.enqueue(peerId, text, attachments);
            messageAdapter.updateMessage(msg);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // scrollToPosition(0) runs only when findFirstVisibleItemPosition() returns 0 or 1; otherwise the list position is left as it
            // is.
            if (layoutManager.findFirstVisibleItemPosition() <= 1) {
                layoutManager.scrollToPosition(0);
            }

            messageInput.getText().clear();
            attachmentAdapter.clearItems();
            attachmentsList.setVisibility(View.GONE);
            updateSendButton();
        }
    }

    private void openStickers() {
        Navigator.showStickerPicker(this, new StickerStore.ProgressCallback() {
            @Override
            public void onProgress(long packId, long stickerId, String url) {
                // Each chosen sticker is sent as its own message through the same callback as
                // typed messages.
                sendRequest(Session.messageRequests.sendSticker(peerId, stickerId), sendCallback);
            }
        });
    }

    private void onVoiceUploaded(Intent intent) {
        try {
            long uploadId = intent.getLongExtra("id", 0);
            // Only the upload started by sendMessage, and only its "file" part, becomes a message;
            // that message holds just the uploaded document and no text.
            if (uploadId != voiceUploadId) {
                return;
            }

            String name = intent.getStringExtra("name");
            if (!"file".equals(name)) {
                return;
            }

            String json = intent.getStringExtra("json");
            DocItem doc = new DocItem(new JSONObject(json));
            sendRequest(Session.messageRequests.sendMessage(peerId, null, doc.getAttachmentString(), null), sendCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onVoiceUploadFailed(Intent intent) {
        // The error animation runs first, and the button is restored only after it ends.
        inputController.showErrorThen(new Runnable() {
            @Override
            public void run() {
                updateSendButton();
            }
        });
    }

    private void onAttachmentUploaded(Intent intent) {
        try {
            final String json = intent.getStringExtra("json");
            final String name = intent.getStringExtra("name");
            long uploadId = intent.getLongExtra("id", 0);
            Attachment a = null;
            if ("photo".equals(name)) {
                a = new Photo(new JSONObject(json));
            } else if ("file".equals(name)) {
                a = new DocItem(new JSONObject(json));
            }

            // The parsed photo or document is handed to the adapter together with the upload id
            // from the broadcast.
            messageAdapter.addAttachment(uploadId, a);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleShareIntent() {
        try {
            Bundle args = getArguments();
            // Only a "share" argument is handled: a single "uri" and every entry of "uri_list"
            // each get a fresh UploadService id and are added as photos, then "type" is cleared so
            // the share is not added twice.
            if (!"share".equals(args.getString("type"))) {
                return;
            }

            final Uri uri = args.getParcelable("uri");
            if (uri != null) {
                long id = UploadService.nextId();
                inputController.addAttachment(uri, "photo", id);
            }

            ArrayList<Uri> list = args.getParcelableArrayList("uri_list");
            if (list != null) {
                for (Uri u : list) {
                    long id = UploadService.nextId();
                    inputController.addAttachment(u, "photo", id);
                }
            }

            args.putString("type", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the owners of posts attached to loaded messages whose profiles are not cached yet;
     * positive owner ids go to the user list, and zero or negative ones to the group list.
     */
    private void loadMissingSenders() {
        List<Long> missingUsers = new ArrayList<>();
        List<Long> missingGroups = new ArrayList<>();

        int count = messageList.size();
        for (int i = 0; i < count; i++) {
            Message msg = messageList.valueAt(i);
            if (msg.attachments == null) {
                continue;
            }

            for (Attachment a : msg.attachments) {
                if (a instanceof Post) {
                    Post post = (Post) a;
                    if (post.ownerId > 0) {
                        if (CacheManager.getUserCache().getUser(post.ownerId) == null) {
                            missingUsers.add(post.ownerId);
                        }
                    } else {
                        if (CacheManager.getGroupCache().getGroup(post.ownerId) == null) {
                            missingGroups.add(post.ownerId);
                        }
                    }
                }
            }
        }

        // With nothing missing, no request is made.
        if (missingUsers.isEmpty() && missingGroups.isEmpty()) {
            return;
        }

        // Builds one execute script that returns an object with a users field, a groups field or
        // both; the comma is added only when both are present, so missing groups alone give
        // "return {groups : ...};".
        String script = "return {";
        if (!missingUsers.isEmpty()) {
            script +=  "users : API.users.get({user_ids:\"" + Utils.joinLongs(missingUsers) +"\", fields:\"photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend\"})";
            if (!missingGroups.isEmpty()) {
                script += ",";
            }
        }

        if (!missingGroups.isEmpty()) {
            // Group owners are held as negative ids, so they are negated for groups.getById; an
            // owner id of -42 is requested as 42.
            List<Long> groupIds = new ArrayList<>(missingGroups);
            for (int i=0; i<groupIds.size(); i++) {
                groupIds.set(i, -groupIds.get(i));
            }
            script += "groups : API.groups.getById({group_ids:\"" + Utils.joinLongs(groupIds) + "\", fields:\"photo_100,photo_200,status,start_date,finish_date\"})";
        }
        script += "};";

        sendRequest(Session.executeCode(script), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) throws JSONException {
                // Either array may be absent, so optJSONArray is used; all fetched profiles are
                // put into the caches before messageAdapter.notifyDataSetChanged() is called.
                JSONObject data = response.json.getJSONObject("response");

                JSONArray users = data.optJSONArray("users");
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        User user = new User(users.getJSONObject(i));
                        CacheManager.getUserCache().saveUser(user);
                    }
                }

                JSONArray groups = data.optJSONArray("groups");
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        Group group = new Group(groups.getJSONObject(i));
                        CacheManager.getGroupCache().saveGroup(group);
                    }
                }

                messageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
            }
        });
    }

    private void loadChatInfo() {
        // On success the parsed Chat replaces chatInfo and updateMenu re-checks the items that
        // depend on membership; parse errors are only printed.
        sendRequest(Session.messageRequests.getChat(peerId), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject json = response.json.getJSONObject("response");
                    if (json == null) {
                        return;
                    }

                    chatInfo = new Chat(json);
                    updateMenu();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restored attachments make the strip visible before the lists are set up.
        if (attachmentAdapter.countItems() != 0) {
            attachmentsList.setVisibility(View.VISIBLE);
        }

        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext());
        layoutManager.setReverseLayout(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(messageAdapter);

        // The controller reports clicks, long clicks and load-more requests back to this fragment,
        // and it is given emptyView.
        emptyStateHelper = new RecyclerScrollController(recyclerView, this);
        emptyStateHelper.setEmptyView(emptyView);

        // Attachments being prepared scroll horizontally in their own strip.
        LinearLayoutManager lm1 = new LinearLayoutManager(Program.getAppContext());
        lm1.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsList.setLayoutManager(lm1);
        attachmentsList.setAdapter(attachmentAdapter);

        if (savedInstanceState == null) {
            // synchronize
            if (System.currentTimeMillis() - lastSyncTime > 5 * 60 * 1000) {
                loadMessages(DataFreshness.NewData);
            }
        }

        StickerStore.loadPacks();
        updateActionBar();

        // Chat info is requested only for peer ids above 2000000000.
        if (peerId > 2000000000) {
            loadChatInfo();
        }

        // These four actions are routed to onBroadcastReceived.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.chat.updated");
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        registerBroadcast(filter);

        // Shared content is attached only on a fresh start, and handleShareIntent clears the
        // argument once it is used.
        if (savedInstanceState == null) {
            handleShareIntent();
        }

        // Background priority: first a per-peer image saved by onActivityResult, then the image path stored in
        // preferences, then the theme's dark or light drawable. Nothing is loaded when the
        // preference is off, and its default here is true.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        if (sp.getBoolean("pref_key_chat_use_background", true)) {
            File sd = new File(Program.getAppContext().getFilesDir(), "chat_backgrounds" + "/" + peerId + ".jpg");
            if (sd.exists()) {
                DrawableTypeRequest ir = Glide.with(getActivity()).load(sd);
                ir.diskCacheStrategy(DiskCacheStrategy.NONE);
                ir.skipMemoryCache(true);
                ir.into(backgroundImage);
            } else {
                String uri = sp.getString("pref_key_chat_background", null);
                if (!TextUtils.isEmpty(uri)) {
                    Glide.with(getActivity()).load(new File(uri)).into(backgroundImage);
                } else {
                    if (ThemeHelper.getCurrentThemeId() == R.style.AppTheme_Black) {
                        DrawableTypeRequest ir = Glide.with(getActivity()).load(R.drawable.msg_background_dark);
                        ir.diskCacheStrategy(DiskCacheStrategy.NONE);
                        ir.into(backgroundImage);
                    } else {
                        DrawableTypeRequest ir = Glide.with(getActivity()).load(R.drawable.msg_background_light);
                        ir.diskCacheStrategy(DiskCacheStrategy.NONE);
                        ir.into(backgroundImage);
                    }
                }
            }
        }
    }

    private boolean isCurrentChat(long id) {
        // Only events for this peer belong to this screen.
        return id == peerId;
    }

    private boolean hasContent() {
        // True when there is text or at least one attachment; it decides between sending and
        // recording.
        String text = messageInput.getText().toString();
        List<Attachment> attachments = attachmentAdapter.getItems();
        return !TextUtils.isEmpty(text) || !attachments.isEmpty();
    }

    /**
     * Shared by typed messages, stickers and voice messages. An execute_errors array counts as a
     * failure even inside a successful response: the first error_msg is shown, and the button is
     * reset after the error animation.
     */
    private ApiRequest.ApiCallback sendCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onSuccess(ApiResponse response) {
            JSONObject obj = response.json.optJSONObject("response");
            JSONArray errors = response.json.optJSONArray("execute_errors");
            if (errors != null) {
                String error = errors.optJSONObject(0).optString("error_msg");
                Program.showToast(error);
                inputController.showErrorThen(new Runnable() {
                    @Override
                    public void run() {
                        updateSendButton();
                    }
                });
                return;
            }

            if (obj != null) {
                // The returned message is shown, cached for this peer and passed by id to
                // MessageReadStore.updateIn.
                Message msg = new Message(obj);
                messageAdapter.updateMessage(msg);
                CacheManager.getMessageCache().addMessage(peerId, msg);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm.findFirstVisibleItemPosition() <= 1) {
                    lm.scrollToPosition(0);
                }

                MessageReadStore.updateIn(peerId, msg.id);
            }

            // The input and the attachment strip are cleared only after the done animation
            // finishes.
            inputController.showDoneThen(new Runnable() {
                @Override
                public void run() {
                    messageInput.getText().clear();
                    attachmentAdapter.clearItems();
                    if (attachmentsList != null) {
                        attachmentsList.setVisibility(View.GONE);
                    }
                    updateSendButton();
                }
            });

            // In invisible mode the account is set offline after each successful send.
            if (Settings2.isInvisible()) {
                Session.accountMethods.setOffline().execute();
            }
        }

        @Override
        public void onError(ApiError error) {
            inputController.showError();
            super.onError(error);
        }
    };

    private void loadMessages(final DataFreshness freshness) {
        loadingMore = true;
        // NewData reloads from offset 0; OldData pages from the offset returned by
        // messageList.size(), so 200 asks for 100 messages starting at offset 200.
        int offset = (freshness == DataFreshness.NewData) ? 0 : messageList.size();

        sendRequest(Session.messageRequests.getHistory(offset, 100, peerId), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    lastSyncTime = System.currentTimeMillis();

                    JSONObject data = response.json.getJSONObject("response");
                    JSONArray items = data.getJSONArray("items");
                    if (items == null) {
                        return;
                    }

                    // On a fresh reload messageList.clear() and messageAdapter.notifyDataSetChanged() run before the page
                    // is applied, and queued messages from SendMessageService are merged back in.
                    if (freshness == DataFreshness.NewData) {
                        endReached = false;
                        messageList.clear();
                        messageAdapter.notifyDataSetChanged();

                        for (Message pending : SendMessageService.getMessagesForPeer(peerId)) {
                            messageAdapter.updateMessage(pending);
                        }
                    }

                    CacheManager.cacheResponse(data);
                    // The first conversation entry, when present, supplies in_read and out_read,
                    // which are stored for this peer.
                    JSONArray convs = data.optJSONArray("conversations");
                    if (convs != null) {
                        JSONObject obj = convs.optJSONObject(0);
                        if (obj != null) {
                            MessageReadStore.saveReadState(peerId, obj.optLong("in_read"), obj.optLong("out_read"));
                        }
                    }

                    // Tracks the highest incoming id in the page; with incoming ids 10 and 14 and
                    // an outgoing 15, messages up to 14 are marked read unless stay-unread is on.
                    long lastId = 0;
                    for (int i = 0; i < items.length(); i++) {
                        Message msg = new Message(items.getJSONObject(i));
                        if (!msg.out && msg.id > lastId) {
                            lastId = msg.id;
                        }

                        messageAdapter.updateMessage(msg);
                    }

                    if (lastId > 0 && !Settings2.isStayUnread()) {
                        Session.messageRequests.markAsRead(peerId, lastId).execute();
                    }

                    // Paging stops once the server's total count is at most messageList.size(); a
                    // count of 250 with size() returning 250 sets endReached, so onLoadMore makes no
                    // further request.
                    if (data.optInt("count") <= messageList.size()) {
                        endReached = true;
                    }

                    // Only a fresh reload writes the list back to the message cache.
                    if (freshness == DataFreshness.NewData) {
                        CacheManager.getMessageCache().saveDialog(peerId, messageList);
                    }
                    loadMissingSenders();
                    updateActionBar();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // loadingMore is released after success, after a JSON failure and in onError, so
                // paging can be tried again.
                loadingMore = false;
            }

            @Override
            public void onError(ApiError error) {
                loadingMore = false;
                super.onError(error);
            }
        });
    }

    private void sendTypingStatus() {
        long ts = System.currentTimeMillis();
        // At most one notice is sent per 5000 ms: keystrokes at 0, 3000 and 6000 ms send at 0 and
        // 6000 only. Because the stamp starts at 0, the first keystroke always sends.
        if (ts - lastTypingTime < 5000) {
            return;
        }

        lastTypingTime = ts;
        Session.messageRequests.setTypingActivity(peerId).execute();
    }

    private boolean startVoiceRecording() {
        // When Program.requestPermission returns false nothing is recorded, and sendMessage leaves
        // recording false.
        if (!Program.requestPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            return false;
        }

        // Any previous recorder and timer are released first, and the old file is deleted, so the
        // upload never picks up audio from an earlier recording.
        stopVoiceRecording();

        try {
            voiceFile = new File(Program.getAppContext().getFilesDir(), "voicemsg.3gp");
            if (voiceFile.exists()) {
                voiceFile.delete();
            }

            // MediaRecorder requires this order: the audio source before the output format, the
            // encoder and output file after the format, and prepare() before start(); another
            // order throws IllegalStateException. The recording is mono AAC at 22050 Hz in a 3GP
            // file.
            voiceRecorder = new MediaRecorder();
            voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            voiceRecorder.setAudioChannels(1);
            voiceRecorder.setAudioSamplingRate(22050);
            voiceRecorder.setOutputFile(voiceFile.getAbsolutePath());
            voiceRecorder.prepare();
            voiceRecorder.start();

            recordStartTime = System.currentTimeMillis();
            // Every 500 ms the elapsed whole seconds are posted to the UI thread through
            // cancelButton, since Timer runs its task on its own thread; 2700 ms elapsed shows 2.
            recordTimer = new Timer();
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelButton.post(new Runnable() {
                        @Override
                        public void run() {
                            long dt = System.currentTimeMillis() - recordStartTime;
                            inputController.updateVoiceTimer(dt / 1000);
                        }
                    });
                }
            }, 500, 500);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void stopVoiceRecording() {
        if (voiceRecorder != null) {
            try {
                // stop() throws a RuntimeException when too little audio was captured; the
                // exception is caught so release() and the timer cancel still run.
                voiceRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            voiceRecorder.release();
            voiceRecorder = null;
        }

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onPause() {
        // Clears the active dialog id that onResume set.
        LongPollService.activeDialogId = 0;
        super.onPause();
    }

    private void updateSendButton() {
        // With no content and no recording the input shows its cancel-button state, otherwise its
        // send-button state; the voice box is visible only while recording.
        if (!hasContent() && !recording) {
            inputController.showCancelButton();
        } else {
            inputController.showSendButton();
        }

        inputController.setVoiceBoxVisible(recording);
    }

    @Override
    public void onResume() {
        // Marks this peer as LongPollService's active dialog until onPause resets it to 0.
        LongPollService.activeDialogId = peerId;
        super.onResume();

        // mark as read
        if (messageList != null && !Settings2.isStayUnread()) {
            // On every resume the highest incoming id already in the list is marked read, unless
            // stay-unread is on.
            long lastId = 0;
            for (int i = 0; i < messageList.size(); i++) {
                Message msg = messageList.valueAt(i);
                if (!msg.out && msg.id > lastId) {
                    lastId = msg.id;
                }
            }

            if (lastId > 0) {
                Session.messageRequests.markAsRead(peerId, lastId).execute();
            }
        }

        // A picked album photo or document arrives through the static Program.cachedAttachment; it
        // is taken once and the slot is cleared, so it is added only once.
        if (hasPendingShare) {
            Attachment pending = Program.cachedAttachment;
            if (pending != null) {
                attachmentAdapter.addItem(pending);
                hasPendingShare = false;
                Program.cachedAttachment = null;
                attachmentsList.setVisibility(View.VISIBLE);
                updateSendButton();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection, the attachment draft as JSON stored through BundleCache, and the adapter
        // state are saved for onCreate to restore.
        outState.putLongArray("selected", Utils.toLongArray(selectedIds));
        outState.putString("attachments", BundleCache.putArray(AttachmentRenderer.toJsonArray(attachmentAdapter.getItems())));
        attachmentAdapter.saveState(outState);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // The "task" extra names the upload a broadcast is about: message_photo and wall_doc are
        // message attachments, chat_photo is the chat picture, and voice_message is the recording
        // from sendMessage.
        String task = intent.getStringExtra("task");
        switch (intent.getAction()) {
            case "polyglot.vk.chat.updated": {
                long chatId = intent.getLongExtra("chat_id", 0);
                if (peerId == chatId) {
                    loadChatInfo();
                }
                break;
            }

            case "polyglot.vk.upload.complete": {
                if ("message_photo".equals(task) || "wall_doc".equals(task)) {
                    onAttachmentUploaded(intent);
                    updateSendButton();
                } else if ("chat_photo".equals(task)) {
                    Program.toast(R.string.chat_photo_changed);
                } else if ("voice_message".equals(task)) {
                    onVoiceUploaded(intent);
                }

                break;
            }

            case "polyglot.vk.upload.error": {
                if ("message_photo".equals(task) || "wall_doc".equals(task)) {
                    long id = intent.getLongExtra("id", 0);
                    // A failed attachment upload passes its upload id to
                    // messageAdapter.resetMessage.
                    messageAdapter.resetMessage(id);
                    updateSendButton();
                } else if ("chat_photo".equals(task)) {
                    Program.toast(R.string.chat_photo_changing_error);
                } else if ("voice_message".equals(task)) {
                    onVoiceUploadFailed(intent);
                }
                break;
            }

            case "polyglot.vk.upload.progress": {
                // Only attachment uploads report progress to the adapter; the percent is 0 when
                // the extra is missing.
                if (!"message_photo".equals(task) && !"wall_doc".equals(task)) {
                    return;
                }

                long id = intent.getLongExtra("id", 0);
                long percent = intent.getLongExtra("percent", 0);
                messageAdapter.setProgress(id, percent);
                break;
            }
        }
    }

    @Override
    public boolean isSelectionMode() {
        // Playing audio is stopped on every call. When there is a selection, each selected id is
        // mapped through messageList.indexOfKey and reversePosition to a position passed to notifyItemChanged(), then the
        // selection ends; true is returned only in that case.
        AudioPlayer.stop();
        if (selectedIds.isEmpty()) {
            return false;
        }

        for (long id :  selectedIds) {
            int n = messageList.indexOfKey(id);
            n = messageAdapter.reversePosition(n);
            messageAdapter.notifyItemChanged(n);
        }

        selectedIds.clear();
        updateMenu();
        return true;
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // The adapter position is converted with reversePosition before indexing messageList;
        // pending messages from SendMessageService cannot be selected.
        int itemPosition = messageAdapter.reversePosition(position);
        Message msg = messageList.valueAt(itemPosition);
        if (msg instanceof SendMessageService.PendingMessage) {
            return;
        }

        if (selectedIds.contains(msg.id)) {
            // Long.valueOf makes this call remove(Object), so the id is removed by value and not
            // used as an index.
            selectedIds.remove(Long.valueOf(msg.id));
        } else {
            selectedIds.add(msg.id);
        }

        messageAdapter.notifyItemChanged(position);
        updateMenu();
    }

    @Override
    public void onLoadMore() {
        // Ignored while a history request is running or once the end has been reached.
        if (loadingMore || endReached) {
            return;
        }

        loadMessages(DataFreshness.OldData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAttachmentDeleted(AttachmentDeletedEvent e) {
        updateSendButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageAdded(MessageAddedEvent e) {
        // Only events for this chat are used, and only when the message is already in the cache;
        // it is marked read at once only while the fragment is resumed and stay-unread is off.
        if (!isCurrentChat(e.peerId)) {
            return;
        }

        Message msg = CacheManager.getMessageCache().getMessage(e.peerId, e.messageId);
        if (msg == null) {
            return;
        }

        messageAdapter.updateMessage(msg);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager.findFirstVisibleItemPosition() <= 1) {
            layoutManager.scrollToPosition(0);
        }

        if (isResumed() && !Settings2.isStayUnread()) {
            Session.messageRequests.markAsRead(e.peerId, e.messageId).execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageDeleted(MessageDeletedEvent e) {
        messageAdapter.removeMessage(e.messageId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageRead(MessageReadEvent e) {
        if (!isCurrentChat(e.peerId))
            return;

        messageAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserTyping(UserTypingEvent e) {
        // Typing counts for the direct peer, or for a chat whose id plus 2000000000 equals peerId,
        // so chatId 5 matches peerId 2000000005; an uncached user shows an empty name.
        if (e.userId != peerId && e.chatId + 2000000000L != peerId) {
            return;
        }

        if (e.typing) {
            User user = CacheManager.getUserCache().getUser(e.userId);
            typingText.setText(getString(R.string.user_typing, user == null ? "" : user.firstName));
            ViewAnimator2.show(typingText);
        } else {
            ViewAnimator2.hide(typingText);
        }
    }

    private void changeChatTitle(final String title) {
        // The local chatInfo is updated and the action bar redrawn only after the server accepts
        // the new title.
        sendRequest(Session.messageRequests.editChat(peerId, title), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (chatInfo != null) {
                    chatInfo.title = title;
                }

                updateActionBar();
            }
        });
    }

    @Override
    public boolean isTouchEnabled() {
        // Child touch handling is off while any message is selected.
        return selectedIds.isEmpty();
    }

    @Override
    public void onChildTouched(int position) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Icons are tinted white and the items are kept for updateMenu, which runs right away to
        // set their visibility.
        inflater.inflate(R.menu.messages, menu);
        this.attachItem = menu.findItem(R.id.attach);
        this.attachItem.setIcon(StatusIcons.getTintedIcon(R.drawable.attach, Color.WHITE));
        this.copyItem = menu.findItem(R.id.copyToClipboard);

        this.membersItem = menu.findItem(R.id.members);
        this.titleItem = menu.findItem(R.id.title);
        this.photoItem = menu.findItem(R.id.photo);

        this.resendItem = menu.findItem(R.id.resend);
        this.resendItem.setIcon(StatusIcons.getTintedIcon(R.drawable.send_24, Color.WHITE));
        this.deleteItem = menu.findItem(R.id.delete);
        this.deleteItem.setIcon(StatusIcons.getTintedIcon(R.drawable.delete, Color.WHITE));

        this.notifyItem = menu.findItem(R.id.notify);
        this.leaveItem = menu.findItem(R.id.leave);

        this.profileItem = menu.findItem(R.id.profile);
        this.backgroundItem = menu.findItem(R.id.background);
        updateMenu();
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // In selection mode a tap toggles the message like a long press. Otherwise, with
        // stay-unread on, tapping an incoming message newer than the stored in-read id marks
        // messages up to it as read.
        if (selectedIds.isEmpty()) {
            if (Settings2.isStayUnread()) {
                Message msg = messageList.valueAt(messageAdapter.reversePosition(position));
                if (!msg.out && msg.id > MessageReadStore.getIn(peerId)) {
                    Session.messageRequests.markAsRead(peerId, msg.id).execute();
                }
            }
        } else {
            onItemLongClick(parent, view, position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item here only ends selection mode.
            case android.R.id.home: {
                selectedIds.clear();
                updateMenu();
                break;
            }

            case R.id.attachPhotoFromGallery: {
                // The plain attach actions clear both picking flags, so onActivityResult adds the result as an
                // attachment.
                pickingChatPhoto = false;
                pickingBackground = false;
                AttachmentPicker.openImageChooser(this, true);
                break;
            }

            case R.id.attachPhotoFromCamera: {
                pickingChatPhoto = false;
                pickingBackground = false;
                cameraFile = AttachmentPicker.openCamera(this);
                break;
            }

            case R.id.attachPhotoFromAlbum: {
                openAlbumPicker();
                break;
            }

            case R.id.attachSticker: {
                openStickers();
                break;
            }

            case R.id.notify: {
                // Toggles do-not-disturb for this peer; updateMenu then swaps the item title.
                LongPollService.setDndEnabled(peerId, !LongPollService.isDndEnabled(peerId));
                updateMenu();
                break;
            }

            case R.id.dialogAttachments: {
                Navigator.openDialogAttachments(peerId);
                break;
            }

            case R.id.attachDocFromMyDocs: {
                openDocuments();
                break;
            }

            case R.id.profile: {
                // Positive peers open a user profile, all others a group.
                if (peerId > 0) {
                    Navigator.openUser(peerId, false);
                } else {
                    Navigator.openGroup(peerId);
                }
                break;
            }

            case R.id.members: {
                Navigator.openChatMembers(peerId);
                break;
            }

            case R.id.title: {
                showChatTitleDialog();
                break;
            }

            case R.id.background: {
                pickingBackground = true;
                AttachmentPicker.openImagePicker(this);
                break;
            }

            case R.id.photo: {
                showChatPhotoDialog();
                break;
            }

            case R.id.leave: {
                // Removes the signed-in user from the chat without a confirmation step.
                Session.messageRequests.removeChatUser(peerId, Session.getUserId()).execute();
                break;
            }

            case R.id.attachDocFromGallery: {
                AttachmentPicker.openDocumentPicker(this);
                break;
            }

            case R.id.resend: {
                resendSelected();
                break;
            }

            case R.id.delete: {
                confirmDeleteMessages();
                break;
            }

            case R.id.copyToClipboard: {
                copySelectedMessages();
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    private void updateMenu() {
        // Does nothing before an activity is attached; each item is null-checked because onCreateOptionsMenu may
        // not have run yet.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (attachItem != null) {
            attachItem.setVisible(selectedIds.isEmpty());
        }

        if (copyItem != null) {
            copyItem.setVisible(!selectedIds.isEmpty());
        }

        if (profileItem != null) {
            profileItem.setVisible(selectedIds.isEmpty() && peerId < 2000000000L);
        }

        if (backgroundItem != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
            // The background item is shown only when the background preference is on, read here
            // with a default of true.
            backgroundItem.setVisible(sp.getBoolean("pref_key_chat_use_background", true));
        }

        // belongs is true only when chatInfo lists the signed-in user; it gates the members,
        // title, photo and leave items.
        boolean belongs = false;
        if (chatInfo != null && chatInfo.users != null) {
            for (User user :  chatInfo.users) {
                if (user.id == Session.getUserId()) {
                    belongs = true;
                    break;
                }
            }
        }

        if (membersItem != null) {
            membersItem.setVisible(selectedIds.isEmpty() && belongs);
        }

        if (titleItem != null) {
            titleItem.setVisible(selectedIds.isEmpty() && belongs);
        }

        if (photoItem != null) {
            photoItem.setVisible(selectedIds.isEmpty() && belongs);
        }

        if (leaveItem != null) {
            leaveItem.setVisible(selectedIds.isEmpty() && belongs);
        }

        if (resendItem != null) {
            resendItem.setVisible(!selectedIds.isEmpty());
        }

        if (deleteItem != null) {
            deleteItem.setVisible(!selectedIds.isEmpty());
        }

        if (notifyItem != null) {
            notifyItem.setVisible(selectedIds.isEmpty());
            notifyItem.setTitle(LongPollService.isDndEnabled(peerId) ? R.string.action_notifications_on : R.string.action_notifications_off);
        }

        // INVISIBLE rather than GONE keeps the send box's space during selection, so the list
        // keeps its size.
        sendBox.setVisibility(selectedIds.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        activity.animateBackArrow(!selectedIds.isEmpty());
        updateActionBar();
        updateSendButton();
    }

    private void updateActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        ThemeHelper.applyActionBarBackground(activity);

        // In selection mode the title shows the selected count and the subtitle is cleared.
        if (!selectedIds.isEmpty()) {
            activity.getSupportActionBar().setTitle(getString(R.string.title_selected, selectedIds.size()));
            activity.getSupportActionBar().setSubtitle(null);
            return;
        }

        // Below 2000000000 the peer is shown as a user when positive and as a group otherwise,
        // each only if already cached; nothing changes while uncached, and loadMessages calls this
        // again after caching its response.
        if (peerId < 2000000000) {
            if (peerId > 0) {
                User user = CacheManager.getUserCache().getUser(peerId);
                if (user != null) {
                    activity.getSupportActionBar().setTitle(user.getFullName());
                    // The status icon is an ImageSpan set over a single space, sized 14 dp square,
                    // followed by another space and the online status text.
                    SpannableStringBuilder string = new SpannableStringBuilder();
                    Drawable icon = StatusIcons.getUserStatusIcon(user, Color.WHITE);
                    if (icon != null) {
                        string.append(' ');
                        icon.setBounds(0, 0, Program.dpToPx(14), Program.dpToPx(14));
                        string.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        string.append(' ');
                    }
                    string.append(user.getOnlineStatus());
                    activity.getSupportActionBar().setSubtitle(string);
                }
            } else {
                Group group = CacheManager.getGroupCache().getGroup(peerId);
                if (group != null) {
                    activity.getSupportActionBar().setTitle(group.name);
                    activity.getSupportActionBar().setSubtitle((CharSequence)null) ;
                }
            }
        } else if (chatInfo != null) {
            // For other peers, the chat title becomes the subtitle once chatInfo has loaded.
            activity.getSupportActionBar().setTitle(R.string.title_chat);
            activity.getSupportActionBar().setSubtitle(chatInfo.title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 6709 with RESULT_OK, the file chat.jpg, the same path the crop below
        // writes to, is uploaded as chat_photo with peerId as chat_id.
        if (requestCode == 6709 && resultCode == Activity.RESULT_OK) {
            File f = new File(Environment.getExternalStorageDirectory(), "chat.jpg");
            AttachmentPicker.startUploadWithNewId("chat_photo", Uri.fromFile(f), "photo", "chat_id", peerId);
            return;
        }

        // Results are resolved with cameraFile for camera captures; a null list sends the result
        // on to super.
        List<Uri> uris = AttachmentPicker.getPickedUris(requestCode, resultCode, data, cameraFile);
        if (uris != null) {
            String task = AttachmentPicker.getUploadTask(requestCode);
            switch (requestCode) {
                case 32769:
                case 32770: {
                    // For request codes 32769 and 32770 the picking flags choose the target:
                    // cropping for the chat photo, saving a background, or adding attachments.
                    if (pickingChatPhoto) {
                        pickingChatPhoto = false;
                        File f = new File(Environment.getExternalStorageDirectory(), "chat.jpg");
                        Crop cr = Crop.of(uris.get(0), Uri.fromFile(f));
                        cr.asSquare();
                        // what Crop.start does for a support-library fragment, for this androidx one
                        startActivityForResult(cr.getIntent(getActivity()), Crop.REQUEST_CROP);
                    }  else if (pickingBackground) {
                        pickingBackground = false;
                        File dir = new File(Program.getAppContext().getFilesDir(), "chat_backgrounds");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }


                        File sd = new File(dir, Long.toString(peerId) + ".jpg");
                        // The picked image is scaled with a limit of 1280, saved as <peerId>.jpg
                        // in chat_backgrounds (the file onActivityCreated looks for first), and shown at once if
                        // saving succeeds.
                        if (ImageTransforms.saveBitmapAsJpeg(ImageTransforms.loadScaledBitmap(data.getData(), 1280), sd.getAbsolutePath())) {
                            DrawableTypeRequest ir = Glide.with(getActivity()).load(sd);
                            ir.diskCacheStrategy(DiskCacheStrategy.NONE);
                            ir.skipMemoryCache(true);
                            ir.into(backgroundImage);
                        }
                    } else {
                        for (Uri u : uris) {
                            long id = UploadService.nextId();
                            inputController.addAttachment(u, task, id);
                        }

                        updateSendButton();
                    }
                    break;
                }

                // Request code 32771 always adds the picked files as attachments under the task
                // from getUploadTask.
                case 32771: {
                    for (Uri u : uris) {
                        long id = UploadService.nextId();
                        inputController.addAttachment(u, task, id);
                    }

                    updateSendButton();
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
