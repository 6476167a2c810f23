/*
 * Runs each upload as a chain of IntentService passes that share one Intent. The first pass, with
 * no "phase" extra, asks the API for an upload URL that fits the task and restarts the service
 * with the same intent, now carrying "upload_url" and phase "upload". The second pass streams the
 * file to that URL and reports progress, then calls the matching save method in the same pass.
 * Outcomes go out as local broadcasts named "polyglot.vk.upload.complete",
 * "polyglot.vk.upload.error" and "polyglot.vk.upload.progress", keyed by the caller's id and task,
 * which SendMessageService.uploadFile listens for.
 */
package com.qualadex.vkontakte.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.upload.Uploader;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {

    /**
     * Ids start from the time of class loading in milliseconds and grow by one per nextId call.
     */
    private static long idCounter = System.currentTimeMillis();

    public UploadService() {
        super("polyglot.vk.upload");
    }

    /**
     * Characters other than word characters, dots and spaces become a space, and the MIME subtype
     * is added if the name lacks it: "my photo(1).jpeg" with image/jpeg gives "my photo 1 .jpeg",
     * and "scan" with image/png gives "scan.png". With no cursor or no rows, the URI's last path
     * segment is returned instead.
     */
    private String resolveFileName(Uri fileStreamUri, String mimeType) {
        Cursor cursor = getContentResolver().query(fileStreamUri, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                fileName = fileName.replaceAll("[^\\w. ]+", " ").trim();
                // Takes the text after the first slash, so "image/png" yields "png".
                String fileExt = mimeType.substring(mimeType.indexOf("/") + 1);
                if (!fileName.endsWith(fileExt))
                    fileName += "." + fileExt;
                return fileName;
            } finally {
                cursor.close();
            }
        }
        if (cursor != null)
            cursor.close();
        return fileStreamUri.getLastPathSegment();
    }

    public static long nextId() {
        return idCounter++;
    }

    /**
     * A task not listed in the switch leaves request null, and the method returns without any
     * broadcast.
     */
    private void requestUploadUrl(Intent intent) {
        String task = intent.getStringExtra("task");
        ApiRequest request = null;
        switch (task) {
            case "wall_photo":
                // A missing id extra is sent as 0.
                request = Session.photos.getWallUploadServer(intent.getLongExtra("owner_id", 0));
                break;
            case "message_photo":
                request = Session.photos.getMessagesUploadServer();
                break;
            case "chat_photo":
                request = Session.photos.getChatUploadServer(intent.getLongExtra("chat_id", 0));
                break;
            case "voice_message":
                request = Session.docs.getMessagesUploadServer("audio_message", intent.getLongExtra("peer_id", 0));
                break;
            case "album_photo":
                request = Session.photos.getUploadServer(intent.getLongExtra("album_id", 0), intent.getLongExtra("owner_id", 0));
                break;
            case "owner_photo":
                request = Session.photos.getOwnerPhotoUploadServer(intent.getLongExtra("owner_id", 0));
                break;
            case "wall_doc":
                request = Session.docs.getWallUploadServer(intent.getLongExtra("owner_id", 0));
                break;
        }
        if (request == null)
            return;

        request.execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) throws JSONException {
                JSONObject jResponse = response.json.getJSONObject("response");
                // The same intent is reused, so the original extras (id, task, src, name and the
                // rest) reach the upload pass together with the URL.
                intent.putExtra("upload_url", jResponse.optString("upload_url"));
                intent.putExtra("phase", "upload");
                Program.getAppContext().startService(intent);
            }

            @Override
            public void onError(ApiError error) {
                // This error broadcast carries only the id and task, not the other extras.
                super.onError(error);
                Intent result = new Intent("polyglot.vk.upload.error");
                result.putExtra("id", intent.getLongExtra("id", 0));
                result.putExtra("task", intent.getStringExtra("task"));
                IntentBroadcaster.sendBroadcast(result);
            }
        }, false);
    }

    /**
     * voice_message and wall_doc are both saved as documents under the file name resolved in the
     * upload pass.
     */
    private void saveUploadResult(final Intent intent) {
        String uploadResult = intent.getStringExtra("upload_result");
        String task = intent.getStringExtra("task");
        ApiRequest request = null;
        switch (task) {
            case "wall_photo":
                request = Session.photos.saveWallPhoto(intent.getLongExtra("owner_id", 0), uploadResult);
                break;
            case "message_photo":
                request = Session.photos.saveMessagesPhoto(uploadResult);
                break;
            case "chat_photo":
                request = Session.messageRequests.setChatPhoto(intent.getLongExtra("chat_id", 0), uploadResult);
                break;
            case "voice_message":
                request = Session.docs.saveDoc(uploadResult, intent.getStringExtra("file_name"));
                break;
            case "album_photo":
                request = Session.photos.savePhotos(intent.getLongExtra("album_id", 0), intent.getLongExtra("owner_id", 0), uploadResult);
                break;
            case "owner_photo":
                request = Session.photos.saveOwnerPhoto(intent.getLongExtra("owner_id", 0), uploadResult);
                break;
            case "wall_doc":
                request = Session.docs.saveDoc(uploadResult, intent.getStringExtra("file_name"));
                break;
        }
        if (request == null)
            return;

        request.execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) throws JSONException {
                Intent result = new Intent("polyglot.vk.upload.complete");
                // The complete broadcast copies every extra of the intent, including upload_result
                // and file_name.
                result.putExtras(intent.getExtras());
                // owner_photo and chat_photo broadcasts carry no "json"; for the other tasks the
                // first element of the response array is sent, which uploadFile parses.
                if (!"owner_photo".equals(intent.getStringExtra("task")) && !"chat_photo".equals(intent.getStringExtra("task")))
                    result.putExtra("json", response.json.optJSONArray("response").getJSONObject(0).toString());
                IntentBroadcaster.sendBroadcast(result);
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                Intent result = new Intent("polyglot.vk.upload.error");
                result.putExtras(intent.getExtras());
                IntentBroadcaster.sendBroadcast(result);
            }
        }, false);
    }

    private void performUpload(Intent intent) {
        // The "name" extra is passed to Uploader.upload as its second argument.
        String method = intent.getStringExtra("name");

        final Uri fileStreamUri = intent.getParcelableExtra("src");
        String uploadUrl = intent.getStringExtra("upload_url");
        try {
            String mimeType = getContentResolver().getType(fileStreamUri);
            String fileName = resolveFileName(fileStreamUri, mimeType);
            // Each progress step is broadcast with all of the intent's extras plus the percent.
            String uploadResult = Uploader.upload(uploadUrl, method, fileName, fileStreamUri, mimeType, new Uploader.ProgressCallback() {
                @Override
                public void onProgress(long percent) {
                    Intent result = new Intent("polyglot.vk.upload.progress");
                    result.putExtras(intent.getExtras());
                    result.putExtra("percent", percent);
                    IntentBroadcaster.sendBroadcast(result);
                }
            });

            // A response carrying a top-level "error" field counts as a failure.
            if (new JSONObject(uploadResult).has("error")) {
                Intent result = new Intent("polyglot.vk.upload.error");
                result.putExtra("id", intent.getLongExtra("id", 0));
                result.putExtra("task", intent.getStringExtra("task"));
                IntentBroadcaster.sendBroadcast(result);
            } else {
                // Stored on the intent so saveUploadResult can read them; the save request starts
                // in this pass rather than in a new service start.
                intent.putExtra("upload_result", uploadResult);
                intent.putExtra("file_name", fileName);
                saveUploadResult(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

            Intent result = new Intent("polyglot.vk.upload.error");
            result.putExtra("id", intent.getLongExtra("id", 0));
            result.putExtra("task", intent.getStringExtra("task"));
            IntentBroadcaster.sendBroadcast(result);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String phase = intent.getStringExtra("phase");
            // A missing phase marks the first pass and "upload" the second; any other phase value
            // is ignored.
            if (phase == null) {
                requestUploadUrl(intent);
            } else if (phase.equals("upload")) {
                performUpload(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
