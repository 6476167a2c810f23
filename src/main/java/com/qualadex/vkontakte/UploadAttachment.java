/*
 * An Attachment that tracks one local file upload: its source Uri, a state, a progress value and,
 * once uploaded, the attachment passed to markUploaded as its replacement. New uploads come from
 * create, are saved by toJson and are rebuilt by fromSavedJson, so these must keep the same keys.
 * A progress view can be attached weakly. Each state or progress change updates that view if it
 * still exists, and otherwise changes only the fields.
 */
package com.qualadex.vkontakte;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.qualadex.vkontakte.network.model.Attachment;
import com.qualadex.vkontakte.ui.UploadProgressView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UploadAttachment extends Attachment {

    /**
     * The name "file" maps to type doc and "photo" maps to photo. Any other name keeps the type
     * Attachment read from the JSON.
     */
    private UploadAttachment(JSONObject o, Uri uri, String name) {
        super(o);

        if ("file".equals(name))
            type = "doc";
        else if ("photo".equals(name))
            type = "photo";
        this.uri = uri;
        this.state = UploadState.Uploading;
        this.name = name;
    }

    public static UploadAttachment create(Uri uri, long id, String name) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new UploadAttachment(o, uri, name);
    }

    public static UploadAttachment fromSavedJson(JSONObject o) {
        return new UploadAttachment(o);
    }

    /**
     * toJson stores the ordinal and the restoring constructor indexes values() with it, so
     * reordering these constants changes the meaning of saved uploads.
     */
    public enum UploadState {
        Uploading, Uploaded, Done, Error
    }

    private UploadAttachment(JSONObject o) {
        super(o);

        uri = Uri.parse(o.optString("uri"));
        state = UploadState.values()[o.optInt("state")];
        progress = o.optLong("progress");
        // The replacement is saved as {"type": t, t: json}, the shape that is passed back to
        // Attachment.fromJson.
        final JSONObject jsonObject = o.optJSONObject("forReplace");
        if (jsonObject != null)
            replacement = Attachment.fromJson(jsonObject);
        name = o.optString("name");
        if ("file".equals(name))
            type = "doc";
        else if ("photo".equals(name))
            type = "photo";
    }

    public UploadState state;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", "upload");
            json.put("uri", uri.toString());
            json.put("state", state.ordinal());
            json.put("progress", progress);
            if (replacement != null) {
                final JSONObject j = new JSONObject();
                j.put("type", replacement.type);
                j.put(replacement.type, replacement.json);
                json.put("forReplace", j);
            }
            json.put("name", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public Uri uri;
    public Attachment replacement;
    public long progress;

    public void markFailed() {
        state = UploadState.Error;
        if (viewRef == null)
            return;
        UploadProgressView v = viewRef.get();
        if (v == null)
            return;
        v.showError();
        hideProgressView(v);
    }

    public String name;

    @Override
    public String getReference() {
        return replacement == null ? null : replacement.getReference();
    }

    /**
     * Weak, so the attachment never keeps a discarded view alive. A cleared reference just skips
     * the UI update.
     */
    private WeakReference<UploadProgressView> viewRef;

    /**
     * Replays the stored progress at once, so a view bound after the upload began shows the
     * current value.
     */
    public void attachView(UploadProgressView view) {
        viewRef = new WeakReference<>(view);
        setProgress(progress);
    }

    public void setProgress(long progress) {
        this.progress = progress;
        if (viewRef == null)
            return;
        UploadProgressView v = viewRef.get();
        if (v == null)
            return;
        v.setCurrentProgress((int) progress);
        hideProgressView(v);
    }

    /**
     * The callback runs at once when no live view is attached. Otherwise it runs 1500 ms later
     * through the view's postDelayed, after the uploaded state has been shown.
     */
    public void markUploaded(Attachment attachment, Runnable callback) {
        state = UploadState.Uploaded;
        this.replacement = attachment;
        if (viewRef == null) {
            if (callback != null)
                callback.run();
            return;
        }
        UploadProgressView v = viewRef.get();
        if (v == null) {
            if (callback != null)
                callback.run();
            return;
        }
        v.showUploaded();
        hideProgressView(v);
        if (callback != null)
            v.postDelayed(callback, 1500);
    }

    // hides the sibling progress indicator next to the given view
    private void hideProgressView(View v) {
        // Expects the parent to be a ViewGroup containing R.id.progress. A missing parent or a
        // failed cast is only logged.
        try {
            final View r = ((ViewGroup) v.getParent()).findViewById(R.id.progress);
            if (r != null)
                r.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
