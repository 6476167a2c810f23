/*
 * Shows one conversation's history in a reversed list, with a composer that sends text,
 * attachments, stickers or a recorded voice note to the peer read from the "user_id" argument.
 * onCreate seeds the list from the message cache and from outgoing tasks still queued in
 * SendMessageService. onActivityCreated wires both recycler views, requests a fresh page when the
 * last load is older than five minutes, and registers for upload and chat-update broadcasts. Send
 * responses, upload broadcasts and bus events all end in messageAdapter updates on the shared
 * messageList, after which updateSendButton recomputes the composer state. A non-empty selectedIds
 * switches the screen into a selection mode, and updateMenu applies that mode to the menu items,
 * the title and the send box.
 */
package app.fragments;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.services.LongPollService;
import com.qualadex.vkontakte.services.SendMessageService;
import com.qualadex.vkontakte.services.UploadService;
import com.soundcloud.android.crop.Crop;

import app.adapter.AttachmentsAdapter;
import app.adapter.MessageAdapter;
import app.attachments.AttachmentViews;
import app.attachments.AudioPlayer;
import app.attachments.LinkParser;
import app.attachments.MediaPicker;
import app.attachments.MessageInputPanel;
import app.attachments.RecyclerScrollHelper;
import app.attachments.StickerStore;
import app.cache.CacheManager;
import app.resources.ForwardedMessages;
import app.resources.Settings2;
import app.ui.BundleParamCache;
import app.ui.DataAge;
import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.Navigator;
import app.ui.ReadStateStore;
import app.ui.ThemeUtils;
import app.ui.ViewVisibility;
import app.vk.model.Attachment;
import app.vk.model.Chat;
import app.vk.model.Document;
import app.vk.model.Group2;
import app.vk.model.Message;
import app.vk.model.Photo;
import app.vk.model.Post2;
import app.vk.model.User;
import api.requests.MessagesRequests;
import app.api.ApiError;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.api.CounterFormatter;
import app.api.Session;
import app.collections.IndexMap;
import app.images.ImageLoader;
import app.imagecache.DiskCacheStrategy;
import app.events.AttachmentDeletedEvent;
import app.events.MessageAddedEvent;
import app.events.MessageDeletedEvent;
import app.events.MessageReadEvent;
import app.events.UserTypingEvent;
import app.bus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a conversation history and composer for a peer.
 */
public class ChatFragment extends BaseListFragment
        implements RecyclerScrollHelper.OnItemClickListener, RecyclerScrollHelper.OnLoadMoreListener,
        RecyclerScrollHelper.OnItemLongClickListener, RecyclerScrollHelper.OnTouchInterceptor {

    /**
     * Chat background image, loaded in onActivityCreated and replaced when a new background is
     * picked in onActivityResult.
     */
    private ImageView backgroundView;
    private MessageAdapter messageAdapter;
    private EditText messageText;
    private View sendBox;
    private View emptyView;

    /**
     * The cache's list for this peer, shared with messageAdapter through setMessages; adapter
     * positions are turned into indexes here with messageAdapter.reversePosition.
     */
    private IndexMap<Message> messageList;
    /**
     * Peer of this screen. Values of 2000000000 or more are treated as multi-user chats, positive
     * values below that as users, and values of zero or less as groups (see updateTitle and the
     * profile menu action).
     */
    private long peerId;
    private AttachmentsAdapter attachmentAdapter;
    /**
     * True while a history request is running; onLoadMore checks it so that only one page is
     * requested at a time.
     */
    private boolean loading;
    /**
     * Set once the server's total "count" is no larger than the loaded list, which stops further
     * older-page requests; a fresh load resets it.
     */
    private boolean allLoaded;
    private RecyclerView attachmentsList;
    private ViewAnimator sendSwitcher;
    /**
     * Ids of selected messages. The same list instance is passed to messageAdapter.setMessages, so
     * it is only ever changed in place (clear, add, remove) and never reassigned.
     */
    private List<Long> selectedIds = new ArrayList<>();
    private RecyclerScrollHelper selectionHelper;
    /**
     * Output file for a camera shot, created when the camera is launched and passed to
     * MediaPicker.getPickedUris when the result arrives.
     */
    private File cameraFile;
    /**
     * Time of the last history response; onActivityCreated compares it with five minutes. It
     * starts at zero, so a new fragment always loads.
     */
    private long lastUpdateTime;
    /**
     * Time the last typing signal was sent; used by sendTypingActivity to throttle.
     */
    private long lastTypingSent;
    /**
     * Recording start time; the timer task subtracts it to show elapsed seconds.
     */
    private long recordStartTime;
    private Timer recordTimer;
    private MediaRecorder recorder;
    /**
     * Always the same file, "voicemsg.3gp" in the app files directory, deleted and rewritten on
     * each recording.
     */
    private File voiceFile;
    /**
     * Id returned by MediaPicker.uploadFile for the current voice note; handleVoiceUploaded
     * ignores completion broadcasts that carry any other id.
     */
    private long voiceUploadId;
    private MessageInputPanel composer;

    /**
     * Set when a photo is picked for the chat picture, so onActivityResult crops and uploads it
     * instead of attaching it.
     */
    private boolean awaitingPhotoCrop;
    /**
     * Set when a photo is picked as the background, so onActivityResult saves it to this peer's
     * background file.
     */
    private boolean awaitingBackgroundPick;
    /**
     * Set before opening the document or album browser; onResume then takes Program.vkApi as a new
     * attachment.
     */
    private boolean pendingShare;
    private TextView typingView;
    private View cancelButton;
    /**
     * True between a successful startRecording and a stop or cancel; while set, the send button
     * acts as "stop and send".
     */
    private boolean recordingVoice = false;
    /**
     * Chat metadata from loadChatInfo; it stays null for peers that are not chats and until the
     * response arrives.
     */
    private Chat chatInfo;
    /**
     * Menu items are captured in onCreateOptionsMenu and are null before the menu is inflated,
     * which is why updateMenu checks each one.
     */
    private MenuItem attachItem;
    private MenuItem copyItem;
    private MenuItem membersItem;
    private MenuItem titleItem;
    private MenuItem photoItem;
    private MenuItem resendItem;
    private MenuItem deleteItem;
    private MenuItem notifyItem;
    private MenuItem leaveItem;
    private MenuItem profileItem;
    private MenuItem backgroundItem;

    /**
     * Callback invoked after sending a message.
     */
    private ApiRequest.ApiCallback responseCallback = new ApiRequest.ApiCallback() {
        // Shared by text, sticker and voice sends. An "execute_errors" array means the send
        // failed: the first error_msg is shown and the button is restored, but the draft is kept
        // so the user can retry.
        @Override
        public void onResponse(final ApiResponse response) {
            JSONArray errors = response.json.optJSONArray("execute_errors");
            if (errors != null) {
                // Only the first error is read.
                String message = errors.optJSONObject(0).optString("error_msg");
                Program.showToast(message);

                composer.showSuccess(new Runnable() {
                    @Override
                    public void run() {
                        updateSendButton();
                    }
                });
                return;
            }

            JSONObject responseValue = response.json.optJSONObject("response");
            if (responseValue != null) {
                // The server's copy replaces or inserts the message in the list and is also
                // written to the per-peer message cache.
                Message msg = new Message(responseValue);
                messageAdapter.updateMessage(msg);
                CacheManager.getMessageCache().putMessage(peerId, msg);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The layout is reversed, so position 0 is the newest message. Jumping to it only
                // when position 0 or 1 is already first visible avoids pulling a user away from
                // older history they are reading.
                if (layoutManager.findFirstVisibleItemPosition() <= 1) {
                    layoutManager.scrollToPosition(0);
                }
                // Stores the id of the message just sent through ReadStateStore.setInCount for
                // this peer.
                ReadStateStore.setInCount(peerId, msg.id);
            }

            composer.showDone(new Runnable() {
                @Override
                public void run() {
                    // The draft is cleared only after the composer's showDone finishes. Clearing
                    // the text fires the TextWatcher, which also calls updateSendButton and
                    // sendTypingActivity.
                    messageText.getText().clear();
                    attachmentAdapter.clearItems();
                    // Cleared attachments leave the strip hidden until something new is attached.
                    if (attachmentsList != null) {
                        attachmentsList.setVisibility(View.GONE);
                    }
                    updateSendButton();
                }
            });

            // With the invisible setting on, the account is set offline again after each send.
            if (Settings2.isInvisibleEnabled()) {
                Session.account.setOffline().execute();
            }
        }

        @Override
        public void onError(ApiError error) {
            // On failure the composer returns to normal and nothing is cleared.
            composer.showDone();
            super.onError(error);
        }
    };

    /**
     * Returns whether the composer currently contains draft content.
     */
    private boolean hasDraft() {
        // TextUtils.isEmpty only checks length, so text made only of spaces still counts as a
        // draft.
        String messageText = this.messageText.getText().toString();
        List<Attachment> attachments = attachmentAdapter.getItems();
        return !TextUtils.isEmpty(messageText) || !attachments.isEmpty();
    }

    /**
     * Checks whether an event targets the opened conversation.
     */
    private boolean isCurrentChat(long peerId) {
        return peerId == this.peerId;
    }

    /**
     * Opens the current user's documents for attaching.
     */
    private void pickDocument() {
        // The flag lets onResume collect the chosen document from Program.vkApi when this screen
        // comes back.
        pendingShare = true;
        Navigator.openDocs(Session.getUserId(), true);
    }

    /**
     * Opens the current user's photo albums for attaching.
     */
    private void pickPhoto() {
        // Same hand-off as pickDocument, through pendingShare and Program.vkApi.
        pendingShare = true;
        Navigator.openAlbums(Session.getUserId(), true, false);
    }

    /**
     * Cancels active voice recording.
     */
    private void cancelRecording() {
        // Does nothing when not recording. The partial file stays on disk but is not uploaded; the
        // next startRecording deletes it.
        if (recordingVoice) {
            stopRecording();
            recordingVoice = false;
            updateSendButton();
        }
    }

    /**
     * Opens photo source selection dialog for group photo update.
     */
    private void showPhotoSourceDialog() {
        // The dialog needs a live activity, so the method returns silently when there is none.
        Activity activity = Session.getActivity();
        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder((activity));
        builder.setTitle(R.string.action_change_photo);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
        adapter.add(activity.getString(R.string.upload_from_gallery));
        adapter.add(activity.getString(R.string.photo_from_camera));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item 0 is gallery and item 1 is camera, matching the order added above. Both set
                // awaitingPhotoCrop so the picked image becomes the chat picture.
                switch (which) {
                    case 0:
                        awaitingPhotoCrop = true;
                        MediaPicker.pickPhotoFromGallery(ChatFragment.this);
                        break;

                    case 1:
                        awaitingPhotoCrop = true;
                        cameraFile = MediaPicker.createCameraFile(ChatFragment.this);
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * Shows dialog for updating group chat title.
     */
    private void showTitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_change_title);
        // A null listener just dismisses the dialog on cancel.
        builder.setNegativeButton(R.string.action_cancel, null);

        AlertDialog dialog = builder.create();
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_create_chat, null);
        final TextView titleView = (TextView) view.findViewById(R.id.title);

        // Fills in the current title when chat info has loaded; otherwise the field starts empty.
        if (chatInfo != null)
            titleView.setText(chatInfo.title);

        dialog.setView(view);
        // The positive button is added after create(), so it is set on the dialog itself rather
        // than on the builder.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.action_change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = titleView.getText().toString();
                // An empty title is ignored and no request is sent.
                if (!TextUtils.isEmpty(title))
                    changeChatTitle(title);
            }
        });
        dialog.show();
    }

    /**
     * Handles a submit/stop click for text, attachments, and voice recording.
     */
    private void onSendClicked() {
        // While recording, this click stops the recorder. The note is uploaded only if the file
        // exists and has non-zero length; otherwise the button is simply restored.
        if (recordingVoice) {
            recordingVoice = false;
            stopRecording();
            if (voiceFile != null && voiceFile.exists() && voiceFile.length() > 0) {
                // Disabled so a second tap cannot start another send while the upload runs; the
                // result comes back as an upload broadcast.
                sendSwitcher.setEnabled(false);
                composer.showRecording();
                // The id is kept so onIntentReceived can match the completion broadcast for task
                // "voice_message".
                voiceUploadId = MediaPicker.uploadFile("voice_message", Uri.fromFile(voiceFile), "file");
            } else {
                updateSendButton();
            }
            return;
        }

        String text = messageText.getText().toString();
        List<Attachment> attachments = attachmentAdapter.getItems();

        // Three paths: an empty draft starts voice recording; a draft whose attachments have all
        // finished uploading is sent at once; otherwise the message is queued in
        // SendMessageService and the composer is cleared straight away.
        if (!hasDraft()) {
            // recordingVoice becomes true only if the recorder started. A missing microphone
            // permission or a recorder error leaves it false, and the button is refreshed either
            // way.
            if (startRecording()) {
                recordingVoice = true;
                composer.updateVoiceTimer(0);
            }

            updateSendButton();
        } else if (attachmentAdapter.hasNoUploads()) {
            sendSwitcher.setEnabled(false);
            composer.showRecording();

            // Forwarded-message text found among the attachments is sent as its own parameter,
            // separate from the joined attachment string.
            String fwd = AttachmentViews.findForwardedText(attachments);
            Session.messages.sendMessage(peerId, text, Attachment.joinAttachments(attachments), fwd).enqueue(responseCallback);
        } else {
            // The queued message appears in the list immediately, before its uploads finish; such
            // queued tasks cannot be selected (see onItemLongClick).
            Message msg = SendMessageService.enqueue(peerId, text, attachments);
            messageAdapter.updateMessage(msg);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager.findFirstVisibleItemPosition() <= 1) {
                layoutManager.scrollToPosition(0);
            }

            // On the queued path the composer is cleared right away instead of waiting for a
            // server response.
            this.messageText.getText().clear();
            attachmentAdapter.clearItems();
            attachmentsList.setVisibility(View.GONE);
            updateSendButton();
        }
    }

    /**
     * Sends a finished voice upload as a message.
     */
    private void handleVoiceUploaded(Intent intent) {
        try {
            // A missing extra reads as 0, which matches only if no voice upload id was ever
            // stored.
            long id = intent.getLongExtra("id", 0);
            if (id != voiceUploadId)
                return;

            String attName = intent.getStringExtra("name");
            // Only the "file" part of the voice upload is sent.
            if (!"file".equals(attName))
                return;

            String json = intent.getStringExtra("json");
            Document doc = new Document(new JSONObject(json));

            // Sent with no text and the uploaded document as the only attachment; the reply is
            // handled by responseCallback.
            addRequest(Session.messages.sendMessage(peerId, null, doc.toAttachmentString(), null), responseCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds media received from system share sheet to the composer.
     */
    private void handleShareIntent() {
        // Runs only when the arguments' "type" is "share". Both a single "uri" and a "uri_list"
        // are accepted, and each becomes a photo upload with a fresh UploadService id.
        try {
            Bundle arguments = getArguments();
            String type = arguments.getString("type");
            if (!"share".equals(type))
                return;

            Uri uri = arguments.getParcelable("uri");
            if (uri != null) {
                long id = UploadService.nextId();
                composer.addUploadingFile(uri, "photo", id);
            }

            ArrayList<Uri> uris = arguments.getParcelableArrayList("uri_list");
            if (uris != null) {
                for (Uri element : uris) {
                    long id = UploadService.nextId();
                    composer.addUploadingFile(element, "photo", id);
                }
            }

            // Clearing the type stops the same shared files from being added again if this method
            // runs again on these arguments.
            arguments.putString("type", null);
        } catch (Exception ex) {
            // Any failure, such as missing arguments, is logged and the share is dropped.
            ex.printStackTrace();
        }
    }

    /**
     * Loads missing user and group profiles of the owners of attached wall posts.
     */
    private void loadUserProfiles() {
        // Scans every loaded message for wall-post attachments whose owner is not cached yet.
        // Owners above zero are collected as users and the rest as groups; the lists are not
        // de-duplicated, so an owner seen in several posts is listed more than once.
        List<Long> userIds = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();

        for (int i = 0; i < messageList.size(); i++) {
            Message msg = messageList.getAt(i);
            List<Attachment> attachments = msg.attachments;
            if (attachments == null)
                continue;

            for (Attachment attachment : attachments) {
                if (attachment instanceof Post2) {
                    long ownerId = ((Post2) attachment).ownerId;
                    if (ownerId > 0) {
                        if (CacheManager.getUserCache2().get(ownerId) == null)
                            userIds.add(ownerId);
                    } else {
                        if (CacheManager.getGroupCache().get(ownerId) == null)
                            groupIds.add(ownerId);
                    }
                }
            }
        }

        if (userIds.isEmpty() && groupIds.isEmpty())
            return;

        // Builds one script so that both lookups go in a single execute request. For example,
        // users [5, 7] and group owner [-3] give "return {users : API.users.get(...),groups :
        // API.groups.getById(...).groups};", with the ids joined by CounterFormatter.joinIds.
        String code = "return {";
        if (!userIds.isEmpty()) {
            code += "users : API.users.get({user_ids:\"" + CounterFormatter.joinIds(userIds)
                    + "\", fields:\"photo_100,photo_200,status,online,sex,last_seen,common_count,online_mobile,online_app,is_friend\"})";

            // The comma is added only when both parts are present.
            if (!groupIds.isEmpty())
                code += ",";
        }

        if (!groupIds.isEmpty()) {
            List<Long> absGroupIds = new ArrayList<>(groupIds);
            // Group owners are stored as negative ids, so they are negated before they go into
            // group_ids; -3 becomes 3.
            for (int i = 0; i < absGroupIds.size(); i++) {
                absGroupIds.set(i, -absGroupIds.get(i));
            }
            code += "groups : API.groups.getById({group_ids:\"" + CounterFormatter.joinIds(absGroupIds)
                    + "\", fields:\"photo_100,photo_200,status,start_date,finish_date\"}).groups";
        }

        code += "};";
        addRequest(Session.execute(code), new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) throws JSONException {
                // Results go into the user and group caches, and the whole list is redrawn so post
                // headers can show their owners.
                JSONObject json = response.json.getJSONObject("response");

                JSONArray values = json.optJSONArray("users");
                if (values != null) {
                    for (int i = 0; i < values.length(); i++) {
                        User user = new User(values.getJSONObject(i));
                        CacheManager.getUserCache2().put(user);
                    }
                }

                values = json.optJSONArray("groups");
                if (values != null) {
                    for (int i = 0; i < values.length(); i++) {
                        Group2 group = new Group2(values.getJSONObject(i));
                        CacheManager.getGroupCache().put(group);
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

    /**
     * Loads chat metadata for group peers.
     */
    private void loadChatInfo() {
        // Fetches metadata for a multi-user chat. Storing it and calling updateMenu shows the
        // chat-management items once the current user is found among its members.
        addRequest(Session.messages.getChat(peerId), new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONObject json = response.json.getJSONObject("response");
                    if (json == null)
                        return;

                    chatInfo = new Chat(json);
                    updateMenu();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads message page by age mode.
     */
    private void loadMessages(final DataAge mode) {
        // NewData requests offset 0 and replaces the list; OldData requests the next 100 older
        // messages. For example, with 250 messages loaded, OldData asks for offset 250.
        loading = true;
        int offset = mode == DataAge.NewData ? 0 : messageList.size();

        addRequest(Session.messages.getHistory(offset, 100, peerId), new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    // Recorded before parsing, so a response that fails to parse still counts as a
                    // recent load.
                    lastUpdateTime = System.currentTimeMillis();

                    JSONObject json = response.json.getJSONObject("response");
                    JSONArray array = json.getJSONArray("items");
                    if (array == null)
                        return;

                    // A fresh page first empties the list, then adds back messages still queued in
                    // SendMessageService so pending sends are not lost on refresh.
                    if (mode == DataAge.NewData) {
                        allLoaded = false;
                        messageList.clear();
                        messageAdapter.notifyDataSetChanged();

                        List<SendMessageService.UploadTask> tasks = SendMessageService.findByPeer(peerId);
                        for (Message msg : tasks) {
                            messageAdapter.updateMessage(msg);
                        }
                    }

                    // Profiles and groups that come in the same response are cached before the
                    // messages are drawn.
                    CacheManager.loadProfilesAndGroups(json);

                    long maxMsgId = 0;
                    JSONArray conversations = json.optJSONArray("conversations");
                    if (conversations != null) {
                        JSONObject object = conversations.optJSONObject(0);
                        if (object != null) {
                            // Read pointers for both directions come from the first conversation
                            // object and are stored per peer.
                            long inRead = object.optLong("in_read");
                            long outRead = object.optLong("out_read");
                            ReadStateStore.setReadState(peerId, inRead, outRead);
                        }
                    }

                    // Each message is merged into the list while the highest incoming id is
                    // tracked; outgoing messages are not counted.
                    for (int i = 0; i < array.length(); i++) {
                        Message msg = new Message(array.getJSONObject(i));
                        if (!msg.outgoing) {
                            if (msg.id > maxMsgId)
                                maxMsgId = msg.id;
                        }
                        messageAdapter.updateMessage(msg);
                    }

                    // Marks everything up to the newest incoming message as read, unless the
                    // stay-unread setting is on.
                    if (maxMsgId > 0 && !Settings2.isStayUnreadEnabled()) {
                        Session.messages.markAsRead(peerId, maxMsgId).execute();
                    }

                    // Example: with count 120, the first page of 100 leaves allLoaded false; after
                    // the next page the list holds 120, 120 <= 120, so allLoaded becomes true.
                    int total = json.optInt("count");
                    if (total <= messageList.size())
                        allLoaded = true;

                    // Only a fresh first page is written back to the cache; older pages are not.
                    if (mode == DataAge.NewData) {
                        CacheManager.getMessageCache().putMessages(peerId, messageList);
                    }

                    loadUserProfiles();
                    updateTitle();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Cleared after handling so onLoadMore may request the next page.
                loading = false;
            }

            @Override
            public void onError(ApiError error) {
                // Also cleared on failure so scrolling can retry.
                loading = false;
                super.onError(error);
            }
        });
    }

    /**
     * Sends typing activity at most once per five seconds.
     */
    private void sendTypingActivity() {
        // Sends at most one typing signal every 5000 ms. For example, edits at 0 s, 3 s and 6 s
        // send signals at 0 s and 6 s only.
        long now = System.currentTimeMillis();
        if (now - lastTypingSent < 5000)
            return;

        lastTypingSent = now;
        Session.messages.setActivity(peerId).execute();
    }

    /**
     * Starts recording a voice message file.
     */
    private boolean startRecording() {
        // Without RECORD_AUDIO permission it returns false and the caller stays out of recording
        // mode.
        if (!Program.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO))
            return false;

        // Releases any earlier recorder and timer first, so only one recorder is ever held.
        stopRecording();

        try {
            File path = Program.getAppContext().getFilesDir();
            voiceFile = new File(path, "voicemsg.3gp");
            // The old file is deleted so a stale recording cannot be uploaded.
            if (voiceFile.exists())
                voiceFile.delete();

            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder and its
            // settings, then output file, then prepare and start. It records mono audio at 22050
            // Hz.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(22050);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            recordStartTime = System.currentTimeMillis();
            recordTimer = new Timer();
            // The timer runs on its own thread, so every 500 ms (first after 500 ms) it posts to
            // the UI thread through cancelButton to update the elapsed seconds. For example, at
            // 2.7 s the value is 2.
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelButton.post(new Runnable() {
                        @Override
                        public void run() {
                            long duration = (System.currentTimeMillis() - recordStartTime) / 1000;
                            composer.updateVoiceTimer(duration);
                        }
                    });
                }
            }, 500, 500);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops active audio recording resources.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                // stop() can throw, for example when nothing was captured. It is caught so that
                // release still runs and the field is cleared.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            recorder.release();
            recorder = null;
        }

        if (recordTimer != null) {
            // Cancelling the timer ends the elapsed-time updates.
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * Updates send button state for draft, recording, and disabled states.
     */
    private void updateSendButton() {
        // A draft or an active recording shows the send button; otherwise composer.showError is
        // used. The recording flag is always passed on afterwards.
        if (hasDraft() || recordingVoice) {
            composer.showSendButton();
        } else {
            composer.showError();
        }

        composer.setVoiceRecording(recordingVoice);
    }

    /**
     * Updates toolbar title and online status text.
     */
    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;

        ThemeUtils.getActionBarDrawable(activity);

        if (selectedIds.isEmpty()) {
            // Peers of 2000000000 or more show the chat title. Peers above zero show the user's
            // name plus an online icon and text. Peers of zero or less show the group name. The
            // title is set only when the cached entry exists; loadMessages calls this again after
            // caching profiles.
            if (peerId < 2000000000L) {
                if (peerId > 0) {
                    User user = CacheManager.getUserCache2().get(peerId);
                    if (user != null) {
                        activity.getSupportActionBar().setTitle(user.getFullName());

                        SpannableStringBuilder status = new SpannableStringBuilder();
                        Drawable iconDrawable = DrawableCache.getIconDrawable(user, Color.WHITE);
                        if (iconDrawable != null) {
                            // The leading space carries the ImageSpan, so the 14 dp icon replaces
                            // that character. The second space separates the icon from the online
                            // text.
                            status.append(' ');

                            int dimension = Program.dpToPx(14);
                            iconDrawable.setBounds(0, 0, dimension, dimension);
                            status.setSpan(new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE), 0, status.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            status.append(' ');
                        }

                        status.append(user.getOnlineText());
                        activity.getSupportActionBar().setSubtitle(status);
                    }
                } else {
                    Group2 group = CacheManager.getGroupCache().get(peerId);
                    if (group != null) {
                        activity.getSupportActionBar().setTitle(group.name);
                        activity.getSupportActionBar().setSubtitle(null);
                    }
                }
            } else {
                if (chatInfo != null) {
                    activity.getSupportActionBar().setTitle(R.string.title_chat);
                    activity.getSupportActionBar().setSubtitle(chatInfo.title);
                }
            }
        } else {
            // In selection mode the title shows the number of selected messages.
            activity.getSupportActionBar().setTitle(getString(R.string.title_selected, selectedIds.size()));
            activity.getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Updates menu item visibility for selection and chat mode.
     */
    private void updateMenu() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        // Selection hides the normal actions and shows copy, resend and delete instead.
        final boolean hasSelection = !selectedIds.isEmpty();

        if (attachItem != null)
            attachItem.setVisible(!hasSelection);

        if (copyItem != null) {
            copyItem.setVisible(hasSelection);
        }

        if (profileItem != null) {
            profileItem.setVisible(!hasSelection && peerId < 2000000000L);
        }

        if (backgroundItem != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
            // Shown unless chat backgrounds are turned off; the preference defaults to true.
            backgroundItem.setVisible(preferences.getBoolean("pref_key_chat_use_background", true));
        }

        // inChat is true only when the current user's id is in chatInfo.users, so the member,
        // title, photo and leave items stay hidden for peers that are not chats and until chat
        // info loads.
        boolean inChat = false;
        if (chatInfo != null) {
            List<User> users = chatInfo.users;
            if (users != null) {
                for (User user : users) {
                    if (user.id == Session.getUserId()) {
                        inChat = true;
                        break;
                    }
                }
            }
        }

        if (membersItem != null) {
            membersItem.setVisible(!hasSelection && inChat);
        }

        if (titleItem != null) {
            titleItem.setVisible(!hasSelection && inChat);
        }

        if (photoItem != null) {
            photoItem.setVisible(!hasSelection && inChat);
        }

        if (leaveItem != null) {
            leaveItem.setVisible(!hasSelection && inChat);
        }

        if (resendItem != null) {
            resendItem.setVisible(hasSelection);
        }

        if (deleteItem != null) {
            deleteItem.setVisible(hasSelection);
        }

        if (notifyItem != null) {
            notifyItem.setVisible(!hasSelection);
            // The title offers the opposite of the peer's current mute state.
            notifyItem.setTitle(LongPollService.isPeerMuted(peerId) ? R.string.action_notifications_on : R.string.action_notifications_off);
        }

        // INVISIBLE rather than GONE keeps the composer's space, so the list does not resize while
        // selecting.
        sendBox.setVisibility(hasSelection ? View.INVISIBLE : View.VISIBLE);
        // After menu and title, the title and send button are also refreshed so every selection
        // change updates them together.
        activity.animateDrawerIndicator(hasSelection);
        updateTitle();
        updateSendButton();
    }

    /**
     * Converts upload completion into a finished message attachment.
     */
    private void handleUploadComplete(Intent intent) {
        try {
            // A "photo" result becomes a Photo and a "file" result becomes a Document; any other
            // name passes null to updateAttachment. A missing id reads as 0.
            String json = intent.getStringExtra("json");
            String attName = intent.getStringExtra("name");
            long id = intent.getLongExtra("id", 0);

            Attachment attachment = null;
            if ("photo".equals(attName)) {
                attachment = new Photo(new JSONObject(json));
            } else if ("file".equals(attName)) {
                attachment = new Document(new JSONObject(json));
            }

            messageAdapter.updateAttachment(id, attachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Attachments restored in onCreate are shown again.
        if (attachmentAdapter.itemCount() != 0) {
            attachmentsList.setVisibility(View.VISIBLE);
        }

        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(Program.getAppContext());
        // Reversed layout: adapter position 0 sits at the bottom and holds the newest message.
        layoutManager.setReverseLayout(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(messageAdapter);

        // The helper passes clicks, long clicks, load-more and touch-intercept calls back to this
        // fragment, and shows emptyView when the list is empty.
        selectionHelper = new RecyclerScrollHelper(recyclerView, this);
        selectionHelper.setEmptyView(emptyView);

        layoutManager = new LinearLayoutManager(Program.getAppContext());
        // 0 is LinearLayoutManager.HORIZONTAL, so attachments lay out in one row.
        layoutManager.setOrientation(0);
        attachmentsList.setLayoutManager(layoutManager);
        attachmentsList.setAdapter(attachmentAdapter);

        // Loads only on a first creation and when the last response is more than five minutes old;
        // otherwise the cached list is shown as is.
        if (savedInstanceState == null && System.currentTimeMillis() - lastUpdateTime > 5 * 60 * 1000) {
            loadMessages(DataAge.NewData);
        }

        StickerStore.loadPacks();
        updateTitle();

        // Chat metadata is loaded only for peers above 2000000000.
        if (peerId > 2000000000L) {
            loadChatInfo();
        }

        // These broadcast actions are handled in onIntentReceived.
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.chat.updated");
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        registerReceiver(filter);

        if (savedInstanceState == null) {
            // Only on first creation; a recreated fragment gets its attachments back from the
            // saved state instead.
            handleShareIntent();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Program.getAppContext());
        if (!preferences.getBoolean("pref_key_chat_use_background", true))
            return;

        // Background order: this peer's own file, then the global background path from
        // preferences, then the theme default. The per-peer file skips both caches because the
        // same path is overwritten when a new background is chosen.
        File file = new File(Program.getAppContext().getFilesDir(), "chat_backgrounds/" + peerId + ".jpg");
        if (file.exists()) {
            ImageLoader.with(this).load(file).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(backgroundView);
        } else {
            String path = preferences.getString("pref_key_chat_background", null);
            if (!TextUtils.isEmpty(path)) {
                ImageLoader.with(this).load(new File(path)).into(backgroundView);
            } else {
                if (ThemeUtils.getThemeResId() == R.style.AppTheme_Black) {
                    ImageLoader.with(this).load(R.drawable.msg_background_dark).diskCacheStrategy(DiskCacheStrategy.NONE).into(backgroundView);
                } else {
                    ImageLoader.with(this).load(R.drawable.msg_background_light).diskCacheStrategy(DiskCacheStrategy.NONE).into(backgroundView);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With request code 6709 and RESULT_OK, the square crop written to chat.jpg in external
        // storage is uploaded as this chat's picture.
        if (requestCode == 6709 && resultCode == Activity.RESULT_OK) {
            Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "chat.jpg"));
            MediaPicker.uploadFile("chat_photo", uri, "photo", "chat_id", peerId);
        } else {
            // Any other result goes through MediaPicker.getPickedUris; a null result means it was
            // not a picker result, so it goes to the superclass.
            List<Uri> uris = MediaPicker.getPickedUris(requestCode, resultCode, intent, cameraFile);
            if (uris != null) {
                String attType = MediaPicker.getAttachmentType(requestCode);
                // For these two request codes the pending flags choose the outcome: crop for the
                // chat picture (first image only), save as background, or attach every picked
                // image. Each flag is cleared once used.
                if (requestCode == 32769 || requestCode == 32770) {
                    if (awaitingPhotoCrop) {
                        awaitingPhotoCrop = false;

                        // The crop writes to the same chat.jpg file that the 6709 branch uploads.
                        Uri dest = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "chat.jpg"));
                        Crop.of(uris.get(0), dest).asSquare().start(getActivity(), this);
                    } else if (awaitingBackgroundPick) {
                        awaitingBackgroundPick = false;

                        File dir = new File(Program.getAppContext().getFilesDir(), "chat_backgrounds");
                        if (!dir.exists())
                            dir.mkdirs();

                        File file = new File(dir, Long.toString(peerId) + ".jpg");
                        // The picked image is loaded through ImageHelper.loadScaledBitmap with
                        // 1280 and saved to this peer's background file; it is shown only if the
                        // save succeeds.
                        if (ImageHelper.saveBitmap(ImageHelper.loadScaledBitmap(intent.getData(), 1280), file.getAbsolutePath()))
                            ImageLoader.with(this).load(file).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(backgroundView);
                    } else {
                        for (Uri uri : uris) {
                            long id = UploadService.nextId();
                            composer.addUploadingFile(uri, attType, id);
                        }

                        updateSendButton();
                    }
                } else if (requestCode == 32771) {
                    // This request code always attaches, whatever the flags say.
                    for (Uri uri : uris) {
                        long id = UploadService.nextId();
                        composer.addUploadingFile(uri, attType, id);
                    }

                    updateSendButton();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // peerId is read before super.onCreate and needs the "user_id" argument; missing arguments
        // throw here.
        Bundle arguments = getArguments();
        peerId = arguments.getLong("user_id");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        attachmentAdapter = new AttachmentsAdapter();
        attachmentAdapter.setShowUploadProgress(false);

        // The list comes from the cache, so changes made through the adapter also change the
        // cached list.
        messageList = CacheManager.getMessageCache().getMessages(peerId);
        messageAdapter = new MessageAdapter(peerId);
        messageAdapter.setMessages(messageList, selectedIds);

        // Messages still queued for sending are merged in so they show up as pending.
        List<SendMessageService.UploadTask> tasks = SendMessageService.findByPeer(peerId);
        for (Message msg : tasks) {
            messageAdapter.updateMessage(msg);
        }

        // On recreation, the selection and the attachment strip come back from what
        // onSaveInstanceState stored; attachments travel as a BundleParamCache key.
        if (savedInstanceState != null) {
            selectedIds.clear();
            selectedIds.addAll(CounterFormatter.toLongList(savedInstanceState.getLongArray("selected")));

            attachmentAdapter.restoreState(savedInstanceState);

            JSONArray array = BundleParamCache.getJsonArray(savedInstanceState.getString("attachments"));
            attachmentAdapter.setItems(AttachmentViews.parseAttachments(array));
        } else {
            // On first creation, a "post", "post_ads", "message" or "photo" argument fills in one
            // attachment. The type is then cleared so it is not added again, and parse errors are
            // logged and ignored.
            try {
                String type = arguments.getString("type");
                if ("post".equals(type)) {
                    JSONObject object = new JSONObject(arguments.getString("objects"));
                    attachmentAdapter.addItem(new Post2(object));

                    arguments.putString("type", null);
                } else if ("post_ads".equals(type)) {
                    JSONObject object = new JSONObject(arguments.getString("objects"));
                    attachmentAdapter.addItem(new Post2(object, "wall_ads"));

                    arguments.putString("type", null);
                } else if ("message".equals(type)) {
                    String object = arguments.getString("objects");
                    attachmentAdapter.addItem(new ForwardedMessages(object));

                    arguments.putString("type", null);
                } else if ("photo".equals(type)) {
                    JSONObject object = new JSONObject(arguments.getString("objects"));
                    attachmentAdapter.addItem(new Photo(object));

                    arguments.putString("type", null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);

        attachItem = menu.findItem(R.id.attach);
        // Action icons are tinted white for the toolbar.
        attachItem.setIcon(DrawableCache.getTintedDrawable(2131230812, Color.WHITE));

        copyItem = menu.findItem(R.id.copyToClipboard);

        membersItem = menu.findItem(R.id.members);
        titleItem = menu.findItem(R.id.title);
        photoItem = menu.findItem(R.id.photo);

        resendItem = menu.findItem(R.id.resend);
        resendItem.setIcon(DrawableCache.getTintedDrawable(2131231848, Color.WHITE));
        deleteItem = menu.findItem(R.id.delete);
        deleteItem.setIcon(DrawableCache.getTintedDrawable(2131230870, Color.WHITE));
        notifyItem = menu.findItem(R.id.notify);
        leaveItem = menu.findItem(R.id.leave);

        profileItem = menu.findItem(R.id.profile);
        backgroundItem = menu.findItem(R.id.background);

        // Visibility is worked out right after inflation, since the items did not exist before.
        updateMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Top padding of the action bar's height keeps the content below the toolbar.
            container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);
        }

        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        emptyView = view.findViewById(R.id.emptyView);
        typingView = (TextView) view.findViewById(R.id.typing);
        backgroundView = (ImageView) view.findViewById(R.id.background);
        sendBox = view.findViewById(R.id.sendBox);
        attachmentsList = (RecyclerView) view.findViewById(R.id.attachments);
        messageText = (EditText) view.findViewById(R.id.text);
        sendSwitcher = (ViewAnimator) view.findViewById(R.id.send);
        cancelButton = view.findViewById(R.id.cancel);

        // The composer wraps the send box and the attachment strip; its show methods animate the
        // send button states.
        composer = new MessageInputPanel(sendBox, attachmentsList);

        sendSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRecording();
            }
        });

        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit may send a throttled typing signal and refreshes the send/record
                // button.
                sendTypingActivity();
                updateSendButton();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Frees the microphone and stops the timer if the fragment goes away while recording.
        stopRecording();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Close action mode
                selectedIds.clear();
                // updateMenu restores the normal title, items and send box.
                updateMenu();
                break;

            case R.id.background:
                awaitingBackgroundPick = true;
                MediaPicker.pickPhotoFromGallery(this);
                break;

            case R.id.copyToClipboard:
                // Copies the linkified text of the selected messages in selection order, joined by
                // CRLF.
                StringBuilder builder = new StringBuilder();
                for (long messageId : selectedIds) {
                    if (builder.length() > 0)
                        builder.append("\r\n");

                    Message message = messageList.getById(messageId);
                    builder.append(LinkParser.linkify(message.text).toString());
                }

                Program.copyToClipboard("messages", builder.toString());
                Program.showToastResource(R.string.text_copied);
                break;

            case R.id.delete:
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setTitle(R.string.question_title_delete_messages)
                        .setMessage(R.string.question_delete_messages)
                        .setIcon(android.R.drawable.ic_dialog_alert);

                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After confirmation the delete request runs and the selection is cleared
                        // right away.
                        Session.messages.deleteMessages(selectedIds).execute();
                        selectedIds.clear();
                        messageAdapter.notifyDataSetChanged();
                        updateMenu();
                    }
                });

                dlg.setNegativeButton(R.string.no, null).show();
                break;

            case R.id.dialogAttachments:
                Navigator.openDialogAttachments(peerId);
                break;

            case R.id.leave:
                // Removes the current user from this chat.
                Session.messages.removeChatUser(peerId, Session.getUserId()).execute();
                break;

            case R.id.members:
                Navigator.openChatMembers(peerId);
                break;

            case R.id.notify:
                // Flips the mute state; updateMenu then shows the new item title.
                LongPollService.setPeerMuted(peerId, !LongPollService.isPeerMuted(peerId));
                updateMenu();
                break;

            case R.id.photo:
                showPhotoSourceDialog();
                break;

            case R.id.profile:
                // Positive peers open a user profile; all others open a group.
                if (peerId > 0)
                    Navigator.openUser(peerId, false);
                else
                    Navigator.openGroup(peerId);
                break;

            case R.id.resend:
                forwardSelected();
                break;

            case R.id.title:
                showTitleDialog();
                break;

            case R.id.attachPhotoFromCamera:
                // Clearing both flags makes the camera or gallery result become an attachment, not
                // a chat picture or background.
                awaitingPhotoCrop = false;
                awaitingBackgroundPick = false;
                cameraFile = MediaPicker.createCameraFile(this);
                break;

            case R.id.attachPhotoFromGallery:
                awaitingPhotoCrop = false;
                awaitingBackgroundPick = false;
                MediaPicker.pickPhotosFromGallery(this, true);
                break;

            case R.id.attachDocFromGallery:
                MediaPicker.pickDocumentFromGallery(this);
                break;

            case R.id.attachDocFromMyDocs:
                pickDocument();
                break;

            case R.id.attachPhotoFromAlbum:
                pickPhoto();
                break;

            case R.id.attachSticker:
                attachSticker();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // Reset to 0 while paused, and set to this peer in onResume.
        LongPollService.currentPeerId = 0;

        super.onPause();
    }

    @Override
    public void onResume() {
        LongPollService.currentPeerId = peerId;
        super.onResume();

        // Marks everything up to the highest incoming id in the list as read on each resume,
        // unless stay-unread is on.
        if (messageList != null && !Settings2.isStayUnreadEnabled()) {
            // Mark as read
            long maxId = 0;
            for (int i = 0; i < messageList.size(); i++) {
                Message message = messageList.getAt(i);
                if (!message.outgoing && message.id > maxId)
                    maxId = message.id;
            }

            if (maxId > 0)
                Session.messages.markAsRead(peerId, maxId).execute();
        }

        // Takes the object left in Program.vkApi by the document or album picker exactly once: it
        // is added as an attachment and then both the flag and the field are cleared.
        if (pendingShare && Program.vkApi != null) {
            attachmentAdapter.addItem(Program.vkApi);

            pendingShare = false;
            Program.vkApi = null;
            attachmentsList.setVisibility(View.VISIBLE);

            updateSendButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selection and the serialized attachments, which onCreate reads back.
        outState.putLongArray("selected", CounterFormatter.toLongArray(selectedIds));
        outState.putString("attachments", BundleParamCache.putArray(AttachmentViews.toJsonArray(attachmentAdapter.getItems())));
        attachmentAdapter.saveState(outState);
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // reversePosition turns the adapter position into a messageList index.
        Message message = messageList.getAt(messageAdapter.reversePosition(position));
        // Queued sends are not selectable.
        if (message instanceof SendMessageService.UploadTask)
            return;

        // Long.valueOf makes remove(Object) drop the id by value; remove(long) would be taken as
        // an index.
        if (selectedIds.contains(message.id))
            selectedIds.remove(Long.valueOf(message.id));
        else
            selectedIds.add(message.id);

        messageAdapter.notifyItemChanged(position);
        updateMenu();
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // The "task" extra says what the upload was for; chat-photo and voice uploads share these
        // actions with attachment uploads.
        final String task = intent.getStringExtra("task");
        switch (intent.getAction()) {
            case "polyglot.vk.upload.complete":
                if ("message_photo".equals(task) || "wall_doc".equals(task)) {
                    handleUploadComplete(intent);
                    updateSendButton();
                } else if ("chat_photo".equals(task)) {
                    Program.showToastResource(R.string.chat_photo_changed);
                } else if ("voice_message".equals(task)) {
                    handleVoiceUploaded(intent);
                }
                break;

            case "polyglot.vk.upload.error":
                if ("message_photo".equals(task) || "wall_doc".equals(task)) {
                    long id = intent.getLongExtra("id", 0);
                    // A failed attachment upload is finished in the adapter by id, and the button
                    // is then refreshed.
                    messageAdapter.completeAttachment(id);
                    updateSendButton();
                } else if ("chat_photo".equals(task)) {
                    Program.showToastResource(R.string.chat_photo_changing_error);
                } else if ("voice_message".equals(task)) {
                    handleVoiceUploadError(intent);
                }
                break;

            case "polyglot.vk.upload.progress":
                if ("message_photo".equals(task) || "wall_doc".equals(task)) {
                    long id = intent.getLongExtra("id", 0);
                    long percent = intent.getLongExtra("percent", 0);
                    // Progress updates only attachment uploads, keyed by upload id.
                    messageAdapter.setAttachmentProgress(id, percent);
                }
                break;

            case "polyglot.vk.chat.updated":
                long chatId = intent.getLongExtra("chat_id", 0);
                // Other chats' updates are ignored.
                if (peerId == chatId) {
                    loadChatInfo();
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // Skipped while a page is loading or when everything has been loaded.
        if (!loading && !allLoaded)
            loadMessages(DataAge.OldData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageAdded(MessageAddedEvent event) {
        // The event carries only ids; the message itself is read from the cache, and the event is
        // dropped if it is not there.
        if (!isCurrentChat(event.peerId))
            return;

        Message msg = CacheManager.getMessageCache().getMessage(event.peerId, event.messageId);
        if (msg == null)
            return;

        messageAdapter.updateMessage(msg);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager.findFirstVisibleItemPosition() <= 1) {
            layoutManager.scrollToPosition(0);
        }

        // New messages are marked read only while this screen is active and stay-unread is off.
        if (isActive() && !Settings2.isStayUnreadEnabled()) {
            Session.messages.markAsRead(event.peerId, event.messageId).execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageDeleted(MessageDeletedEvent event) {
        // Removes by id without checking the peer.
        messageAdapter.removeMessage(event.messageId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageRead(MessageReadEvent event) {
        if (!isCurrentChat(event.peerId)) {
            return;
        }

        // Redraws every row so read marks update.
        messageAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserTyping(UserTypingEvent event) {
        // Accepts typing from the peer user, or from a chat whose id plus 2000000000 equals
        // peerId; for example, chat 15 matches peer 2000000015.
        if (event.userId != peerId && event.chatId + 2000000000L != peerId)
            return;

        if (event.typing) {
            User user = CacheManager.getUserCache2().get(event.userId);
            // Shows an empty name if the typing user is not cached.
            typingView.setText(getString(R.string.user_typing, user == null ? "" : user.firstName));
            ViewVisibility.setVisible(typingView);
        } else {
            ViewVisibility.setGone(typingView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAttachmentDeleted(AttachmentDeletedEvent event) {
        updateSendButton();
    }

    @Override
    public boolean isFabShown() {
        // Always stops audio playback. If messages are selected, it refreshes their rows, clears
        // the selection and returns true; otherwise it returns false.
        AudioPlayer.stop();

        if (!selectedIds.isEmpty()) {
            for (long id : selectedIds) {
                // Rows are looked up before the selection is cleared: indexOf gives the list index
                // and reversePosition maps it to the adapter position.
                messageAdapter.notifyItemChanged(messageAdapter.reversePosition(messageList.indexOf(id)));
            }

            selectedIds.clear();
            updateMenu();
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // With no selection, a tap only marks a message read, and only when stay-unread is on and
        // the message is incoming and newer than the stored read pointer. During selection, a tap
        // toggles the message just as a long press does.
        if (selectedIds.isEmpty()) {
            if (Settings2.isStayUnreadEnabled()) {
                Message message = messageList.getAt(messageAdapter.reversePosition(position));
                if (!message.outgoing && message.id > ReadStateStore.getInCount(peerId)) {
                    Session.messages.markAsRead(peerId, message.id).execute();
                }
            }
        } else
            onItemLongClick(parent, view, position);
    }

    @Override
    public boolean shouldIntercept() {
        // Touch interception applies only when nothing is selected.
        return selectedIds.isEmpty();
    }

    @Override
    public void onItemTouch(int position) {
    }

    /**
     * Renames the current chat.
     */
    private void changeChatTitle(final String title) {
        // The local title changes only after the server confirms; the toolbar is then refreshed.
        addRequest(MessagesRequests.editChat(peerId, title), new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (chatInfo != null)
                    chatInfo.title = title;
                updateTitle();
            }
        });
    }

    /**
     * Forwards selected messages to another peer.
     */
    private void forwardSelected() {
        // Selected ids are joined and passed to the share-to-dialogs screen; the selection is then
        // cleared and selection mode closed.
        Navigator.shareObjectsToDialogs("message", CounterFormatter.joinIds(selectedIds));
        selectedIds.clear();
        messageAdapter.notifyDataSetChanged();
        updateMenu();
    }

    /**
     * Opens sticker picker and sends selected sticker.
     */
    private void attachSticker() {
        Navigator.showStickersDialog(this, new StickerStore.ProgressCallback() {
            @Override
            public void onProgress(long packId, long stickerId, String imageUrl) {
                // Each sticker picked is sent right away through the shared send callback, with no
                // draft involved.
                addRequest(Session.messages.sendSticker(peerId, stickerId), responseCallback);
            }
        });
    }

    /**
     * Restores send button after a voice upload error.
     */
    private void handleVoiceUploadError(Intent intent) {
        // Restores the send button after a failed voice upload.
        composer.showSuccess(new Runnable() {
            @Override
            public void run() {
                updateSendButton();
            }
        });
    }
}
