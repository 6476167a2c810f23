/*
 * Queues outgoing chat messages and sends them one at a time from a background polling thread.
 * enqueue adds a PendingMessage to the shared static list and starts the service, whose worker
 * thread calls processNext every 50 ms. processNext takes the first message not marked failed as
 * currentMessage, uploads its unfinished photo and doc attachments through uploadFile, and sends
 * the message through the API once all uploads succeed. A confirmed message is cached and removed
 * from the queue, while a failed upload or send marks it failed until retry clears the flag. While
 * currentMessage is set, no other message is started.
 */
package com.qualadex.vkontakte.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.Message;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.events.DraftStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import bolts.Task;
import bolts.Continuation;
import bolts.TaskCompletionSource;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SendMessageService extends Service implements Runnable {

    /**
     * Static, so it is shared by every service instance and caller; the copy-on-write list lets
     * processNext and getMessagesForPeer iterate while other threads add or remove messages.
     */
    private static List<PendingMessage> pendingMessages = new CopyOnWriteArrayList<>();
    /**
     * The message being uploaded or sent; while it is non-null processNext returns at once, and it
     * is cleared in the send continuation's finally block or by cancelMessage.
     */
    private static PendingMessage currentMessage;
    private Thread workerThread;

    /**
     * A locally built outgoing message not yet confirmed by the server; a set failed flag keeps
     * processNext from picking it until retry clears it.
     */
    public static class PendingMessage extends Message {

        public boolean failed;

        PendingMessage() {
            // Starts from an empty JSON object, so its fields come from enqueue rather than from
            // parsing.
            super(new JSONObject());
        }

        /**
         * Matches on the upload id and returns null when attachments is null or no UploadItem
         * carries that id.
         */
        UploadItem findAttachment(long id) {
            if (attachments == null)
                return null;
            for (Attachment attach : attachments) {
                if (attach instanceof UploadItem && attach.id == id)
                    return (UploadItem) attach;
            }
            return null;
        }
    }

    /**
     * Includes failed messages, keeps queue order and returns an empty list, not null, when the
     * peer has none.
     */
    public static List<Message> getMessagesForPeer(long peerId) {
        List<Message> result = new ArrayList<>();
        for (PendingMessage item : pendingMessages) {
            if (item.peerId == peerId)
                result.add(item);

        }
        return result;
    }

    private void processNext() {
        if (currentMessage != null || pendingMessages.isEmpty())
            return;

        // Takes the first non-failed message in queue order; if every message is failed,
        // currentMessage stays null and the next check returns.
        for (PendingMessage item : pendingMessages) {
            if (!item.failed) {
                currentMessage = item;
                break;
            }
        }

        if (currentMessage == null)
            return;
        // Kept in a local so the send continuations act on this message even after currentMessage
        // is cleared or replaced.
        final PendingMessage sending = currentMessage;

        List<Task<UploadResult>> uploadTasks = new ArrayList<>();
        // Only UploadItems not yet Done are uploaded, so on retry the items that already finished
        // are skipped; other attachments go straight to the send.
        for (Attachment attach : currentMessage.attachments) {
            if (!(attach instanceof UploadItem))
                continue;
            UploadItem upload = (UploadItem) attach;
            if (upload.state == UploadItem.UploadState.Done)
                continue;
            if ("photo".equals(upload.type)) {
                // Photos use the "message_photo" upload task with "photo" as the file field name.
                Task<UploadResult> task = uploadFile(upload.id, "message_photo", upload.uri, "photo");
                uploadTasks.add(task);
                task.onSuccessTask(new Continuation<UploadResult, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<UploadResult> task) throws Exception {
                        UploadResult result = task.getResult();
                        // The attachment is found again by the id echoed back in the upload
                        // result, and it is handed the Photo parsed from the save response.
                        UploadItem upload = currentMessage.findAttachment(result.uploadId);
                        if (upload != null)
                            upload.onUploaded(new Photo(new JSONObject(result.responseJson)), null);
                        return null;
                    }
                });
                continue;
            }
            if ("doc".endsWith(upload.type)) {
                // Docs use the "wall_doc" task with "file" as the field name and pass the current
                // user's id as the owner_id option.
                Task<UploadResult> task = uploadFile(upload.id, "wall_doc", upload.uri, "file", "owner_id", Session.getUserId());
                uploadTasks.add(task);
                task.onSuccessTask(new Continuation<UploadResult, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<UploadResult> task) throws Exception {
                        UploadResult result = task.getResult();
                        UploadItem upload = currentMessage.findAttachment(result.uploadId);
                        if (upload != null)
                            upload.onUploaded(new DocItem(new JSONObject(result.responseJson)), null);
                        return null;
                    }
                });
            }
        }

        // With an empty task list whenAll completes at once, so a message with no pending uploads
        // goes straight to the send; if any upload fails, onSuccessTask skips the send and passes
        // the failure on.
        Task.whenAll(uploadTasks)
                .onSuccessTask(new Continuation<Void, Task<ApiResponse>>() {
                    @Override
                    public Task<ApiResponse> then(Task<Void> task) throws Exception {
                        List<Attachment> attachments = sending.attachments;
                        // All attachments are joined into one string for the request, and any
                        // forwarded text is taken from among them.
                        ApiRequest request = Session.messageRequests.sendMessage(
                                sending.peerId,
                                sending.text,
                                Attachment.joinAttachments(attachments),
                                AttachmentRenderer.findForwardedText(attachments)
                        );
                        return request.asTask();
                    }
                })
                .continueWith(new Continuation<ApiResponse, Void>() {
                    @Override
                    public Void then(Task<ApiResponse> task) throws Exception {
                        try {
                            if (task.isCompleted()) {
                                ApiResponse response = task.getResult();
                                if (response != null && !response.json.has("execute_errors")) {
                                    JSONObject jResponse = response.json.optJSONObject("response");
                                    if (jResponse != null) {
                                        Message message = new Message(jResponse);
                                        CacheManager.getMessageCache().addMessage(sending.peerId, message);
                                        // Removed from the queue only after the server confirms
                                        // it; the peer's draft entry for the new message id and
                                        // the entry under the temporary local id are then cleared.
                                        pendingMessages.remove(sending);
                                        DraftStore.removeForPeer(sending.peerId, message.id);
                                        DraftStore.remove(sending.id);
                                        return null;
                                    }
                                }
                            }
                            sending.failed = true;
                        } catch (Exception ex) {
                            // An exception here skips setting failed, so the message stays
                            // eligible and a later processNext picks it up again.
                            ex.printStackTrace();
                        } finally {
                            // Cleared while this message is still current so the worker can
                            // move on, on success, failure or exception alike.
                            if (currentMessage == sending)
                                currentMessage = null;
                        }
                        return null;
                    }
                });
    }

    /**
     * Clears failed and moves uploads in the Error state back to Uploading, then starts the
     * service so a worker thread is running to pick the message up.
     */
    public static void retry(PendingMessage message) {
        message.failed = false;
        for (Attachment item : message.attachments) {
            if (!(item instanceof UploadItem))
                continue;
            UploadItem upload = (UploadItem) item;
            if (upload.state == UploadItem.UploadState.Error) {
                upload.state = UploadItem.UploadState.Uploading;
            }
        }
        Program.getAppContext().startService(new Intent(Program.getAppContext(), SendMessageService.class));
    }

    /**
     * If the cancelled message is current, clearing currentMessage lets the next one start; its
     * running continuation clears currentMessage only if it still points to that message, so a
     * newer send is left alone.
     */
    public static void cancelMessage(PendingMessage message) {
        pendingMessages.remove(message);
        if (message == currentMessage)
            currentMessage = null;
    }

    public static PendingMessage enqueue(long peerId, String messageText, List<Attachment> attachments) {
        PendingMessage message = new PendingMessage();
        // The current time in milliseconds serves as a temporary local id, which DraftStore.remove
        // uses after a confirmed send.
        message.id = System.currentTimeMillis();
        message.date = TimeUtils.getServerTime();
        message.peerId = peerId;
        message.fromId = Session.getUserId();
        // Copied into a new list, so later changes to the caller's list do not alter the queued
        // message.
        message.attachments = new ArrayList<>(attachments);
        message.text = messageText;
        message.out = true;
        pendingMessages.add(message);
        Program.getAppContext().startService(new Intent(Program.getAppContext(), SendMessageService.class));
        return message;
    }

    /**
     * Pairs the upload id with the raw JSON carried by the completion broadcast.
     */
    private static class UploadResult {
        long uploadId;
        String responseJson;
    }

    /**
     * The receiver is registered before the upload starts, so no completion broadcast is missed;
     * it completes the returned task once, on a matching complete or error broadcast, and
     * unregisters itself at the same time.
     */
    public static Task<UploadResult> uploadFile(final long id, final String task, final Uri uri, final String fileName, final Object... options) {
        TaskCompletionSource<UploadResult> taskSource = new TaskCompletionSource<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other uploads are ignored; a missing id extra reads as 0.
                if (intent.getLongExtra("id", 0) != id)
                    return;
                String taskName = intent.getStringExtra("task");
                switch (intent.getAction()) {
                    case "polyglot.vk.upload.complete":
                        // Only the two task names this service starts are accepted; progress
                        // broadcasts pass the filter but fall through the switch.
                        if ("message_photo".equals(taskName) || "wall_doc".equals(taskName)) {
                            LocalBroadcastManager.getInstance(Program.getAppContext()).unregisterReceiver(this);
                            UploadResult result = new UploadResult();
                            result.responseJson = intent.getStringExtra("json");
                            intent.getStringExtra("name");
                            result.uploadId = intent.getLongExtra("id", 0);
                            taskSource.setResult(result);
                        }
                        break;
                    case "polyglot.vk.upload.error":
                        if ("message_photo".equals(taskName) || "wall_doc".equals(taskName)) {
                            LocalBroadcastManager.getInstance(Program.getAppContext()).unregisterReceiver(this);
                            taskSource.setError(new Exception("Upload error. id = " + id));
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        LocalBroadcastManager.getInstance(Program.getAppContext()).registerReceiver(receiver, filter);

        AttachmentPicker.startUpload(id, task, uri, fileName, options);

        return taskSource.getTask();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance runs one worker thread that polls the queue.
        workerThread = new Thread(this);
        workerThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
        if (workerThread != null) {
            // The interrupt wakes the thread from sleep, and the resulting InterruptedException
            // ends the loop.
            workerThread.interrupt();
            workerThread = null;
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Polls every 50 ms; processNext returns at once while a send is running or the
                // queue is empty.
                processNext();
                Thread.sleep(50);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        workerThread = null;
    }
}
