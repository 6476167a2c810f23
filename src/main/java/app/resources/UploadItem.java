/*
 * An attachment that stands in for a file being uploaded. It tracks state, progress and the
 * finished attachment that will replace it, and mirrors changes onto an UploadProgressView that it
 * holds only weakly, so a discarded view is not kept alive. toJson and fromJson2 round-trip the
 * item, storing the state by enum ordinal and the replacement under its own type key; once the
 * replacement is set, toAttachmentString defers to it.
 */
package app.resources;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import app.vk.model.Attachment;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.UploadProgressView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UploadItem extends Attachment {

	/**
	 * Saved items store these by ordinal, so reordering the constants changes what they read back
	 * as.
	 */
	public enum UploadState {
		Uploading,
		Uploaded,
		Done,
		Error
	}

	private WeakReference<UploadProgressView> progressViewRef;
	public Uri fileUri;
	public UploadState state;
	public long progress;
	public Attachment replacement;
	public String fileName;

	public static UploadItem create(Uri fileUri, long id, String fileName){
		JSONObject json = new JSONObject();

		try {
			json.put("id", id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new UploadItem(json, fileUri, fileName);
	}

	private UploadItem(JSONObject json, Uri fileUri, String fileName) {
		super(json);
		// A name of "file" maps to doc and "photo" maps to photo; any other name leaves the type
		// as Attachment set it.
		if ("file".equals(fileName))
			this.type = "doc";
		else if ("photo".equals(fileName))
			this.type = "photo";

		this.fileUri = fileUri;
		this.state = UploadState.Uploading;
		this.fileName = fileName;
	}

	private void hideProgress(View v){
		//try to hide progressview
		try {
			// Looks for R.id.progress among the view's siblings; any failure, such as a missing
			// parent, is printed and ignored.
			ViewGroup viewGroup = (ViewGroup) v.getParent();
			View progressHidable = viewGroup.findViewById(R.id.progress);
			if (progressHidable != null)
				progressHidable.setVisibility(View.INVISIBLE);
		}
		catch (Exception e){ e.printStackTrace(); }
	}

	public void attachProgressView(UploadProgressView v){
		progressViewRef = new WeakReference<>(v);
		// Replays the stored progress so that a newly bound view shows the current value.
		setProgress(progress);
	}

	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("type", "upload");
			json.put("uri", fileUri.toString());
			json.put("state", state.ordinal());
			json.put("progress", progress);
			if (replacement != null){
				JSONObject replaceJson = new JSONObject();
				replaceJson.put("type", replacement.type);
				// The replacement's JSON is nested under a key equal to its type, for example
				// {"type":"photo","photo":{...}}.
				replaceJson.put(replacement.type, replacement.json);
				json.put("forReplace", replaceJson);
			}
			json.put("name", fileName);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return json;
	}

	public void markUploaded(Attachment replacement, final Runnable onAnimationEnd){
		this.state = UploadState.Uploaded;
		this.replacement = replacement;

		// With no live view there is no animation to wait for, so the callback runs at once.
		if (progressViewRef == null) {
			if (onAnimationEnd != null)
				onAnimationEnd.run();
			return;
		}

		UploadProgressView v = progressViewRef.get();
		if (v == null) {
			if (onAnimationEnd != null)
				onAnimationEnd.run();
			return;
		}

		v.showUploaded();
		hideProgress(v);

		//left a little to user to see the effect for a 1.5 seconds
		if (onAnimationEnd != null)
			v.postDelayed(onAnimationEnd, 1500);
	}

	public void markError(){
		this.state = UploadState.Error;
		if (progressViewRef == null)
			return;

		UploadProgressView v = progressViewRef.get();
		if (v == null)
			return;
		v.showError();
		hideProgress(v);
	}

	public void setProgress(long progress){
		this.progress = progress;
		if (progressViewRef == null)
			return;

		UploadProgressView v = progressViewRef.get();
		if (v == null)
			return;

		v.setCurrentProgress((int)progress);
		hideProgress(v);
	}

	public static UploadItem fromJson2(JSONObject json){
		return new UploadItem(json);
	}

	private UploadItem(JSONObject json) {
		super(json);

		// some more for recreation
		this.fileUri = Uri.parse(json.optString("uri"));
		// A missing state reads as 0, which is Uploading.
		this.state = UploadState.values()[json.optInt("state")];
		this.progress = json.optLong("progress");
		JSONObject jsonReplace = json.optJSONObject("forReplace");
		if (jsonReplace != null) {
			// Reads back the {"type": ..., type: ...} shape that toJson writes.
			this.replacement = Attachment.fromJson(jsonReplace);
		}
		this.fileName = json.optString("name");
		if ("file".equals(fileName))
			this.type = "doc";
		else if ("photo".equals(fileName))
			this.type = "photo";
	}

	@Override
	public String toAttachmentString() {
		// Null until markUploaded has set a replacement.
		return replacement == null ? null : replacement.toAttachmentString();
	}
}
