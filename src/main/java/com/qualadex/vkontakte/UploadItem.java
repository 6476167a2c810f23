/*
 * Placeholder attachment for a file being uploaded, later swapped for the uploaded attachment.
 * create starts a new item in the Uploading state, and toJson and fromJson persist and restore it
 * together with its replacement. A progress view is attached through bindView as a weak reference.
 * setProgress, onUploaded and onError update the state, and they update the view only while it is
 * still alive.
 */
package com.qualadex.vkontakte;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.ui.UploadProgressView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UploadItem extends Attachment {


    /**
     * Upload kind. "file" makes the attachment type doc and "photo" makes it photo; any other
     * value leaves type as the superclass set it.
     */
    public String name;
    public UploadState state;
    public long progress;
    public Uri uri;

    /**
     * Persisted by ordinal and restored by index, so reordering or inserting constants changes the
     * meaning of stored items.
     */
    public enum UploadState {
        Uploading,
        Uploaded,
        Done,
        Error
    }

    /**
     * Attachment produced by the finished upload. getAttachmentString delegates to it and returns
     * null until it is set.
     */
    public Attachment replacement;

    private WeakReference<UploadProgressView> viewRef;

    public static UploadItem fromJson(JSONObject data){
        return new UploadItem(data);
    }

    private UploadItem(JSONObject data) {
        super(data);
        uri = Uri.parse(data.optString("uri"));
        // A missing state reads as 0, which is Uploading.
        state = UploadItem.UploadState.values()[data.optInt("state")];
        progress = data.optLong("progress");
        JSONObject forReplace = data.optJSONObject("forReplace");
        if(forReplace != null)
            replacement = parseAttachment(forReplace);
        name = data.optString("name");
        if("file".equals(name))
            type = "doc";
        else if("photo".equals(name))
            type = "photo";
    }

    private UploadItem(JSONObject data, Uri uri, String name) {
        super(data);
        if("file".equals(name))
            type = "doc";
        else if("photo".equals(name))
            type = "photo";
        this.uri = uri;
        state = UploadState.Uploading;
        this.name = name;
    }

    /**
     * The id is the only field in the JSON handed to the superclass; uri and name are kept only in
     * fields.
     */
    public static UploadItem create(Uri uri, long id, String name) {
        JSONObject attObject = new JSONObject();
        try {
            attObject.put("id", id);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return new UploadItem(attObject, uri, name);
    }

    /**
     * Looks up R.id.progress under the parent of the given view and makes it invisible. A missing
     * parent or any other exception is caught and printed.
     */
    private void hideProgress(View itemView) {
        try {
            ViewGroup parent = (ViewGroup) itemView.getParent();
            View view = parent.findViewById(R.id.progress);
            if(view != null){
                view.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public String getAttachmentString() {
        if(replacement == null)
            return null;
        return replacement.getAttachmentString();
    }

    /**
     * Replays the stored progress, so a newly bound view shows the current value at once.
     */
    public void bindView(UploadProgressView view) {
        viewRef = new WeakReference<>(view);
        setProgress(progress);
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", "upload");
            json.put("uri", uri.toString());
            json.put("state", state.ordinal());
            json.put("progress", progress);
            if(replacement != null){
                JSONObject forReplace = new JSONObject();
                forReplace.put("type", replacement.type);
                // Stored as {"type": t, t: json}, for example type photo under key photo. This is
                // the object the restoring constructor passes to parseAttachment.
                forReplace.put(replacement.type, replacement.json);
                json.put("forReplace", forReplace);
            }
            json.put("name", name);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Without a live view, the callback runs at once. With one, startUploading is called, the
     * progress indicator is hidden, and the callback is posted on the view to run after 1500 ms.
     */
    public void onUploaded(Attachment attachment, Runnable callback){
        this.state = UploadState.Uploaded;
        this.replacement = attachment;
        if(viewRef == null){
            if(callback != null)
                callback.run();
            return;
        }
        final UploadProgressView view = viewRef.get();
        if(view == null){
            if(callback != null)
                callback.run();
            return;
        }
        view.startUploading();
        hideProgress(view);
        if(callback != null)
            view.postDelayed(callback, 1500);
    }

    public void onError() {
        this.state = UploadState.Error;
        if(viewRef == null)
            return;
        final UploadProgressView view = viewRef.get();
        if(view == null)
            return;
        view.showError();
        hideProgress(view);
    }

    public void setProgress(long progress) {
        this.progress = progress;
        if(viewRef == null)
            return;
        final UploadProgressView view = viewRef.get();
        if(view == null)
            return;
        // Progress is narrowed to int for the view.
        view.setCurrentProgress((int) progress);
        hideProgress(view);
    }
}
