/*
 * Lets the user compose an image in a PhotoEditor, with a background photo or gradient, brush
 * strokes, text and stickers. It then renders the sketch view to a JPEG, uploads it through
 * AttachmentPicker and creates a wall post with the resulting photo. The upload reports back
 * through broadcasts matched against uploadId. Completion leads to onUploadFinished, which posts
 * with the fromGroup, sign and publishTime chosen in the settings dialog and then navigates back.
 * Picking a background from albums works across a navigation: awaitingBackground is set before
 * leaving and is consumed in onResume from Program.cachedAttachment.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.attachment.StickerStore;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.photoeditor.BrushDialog;
import com.qualadex.vkontakte.photoeditor.PhotoEditor;
import com.qualadex.vkontakte.photoeditor.PhotoEditorItem;
import com.qualadex.vkontakte.photoeditor.PhotoEditorListener;
import com.qualadex.vkontakte.photoeditor.PhotoEditorView;
import com.qualadex.vkontakte.photoeditor.TextDialogs;
import com.qualadex.vkontakte.ui.UploadProgressView;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class SketchFragment extends BaseListFragment implements View.OnClickListener,
        PaletteFragment.ColorPickListener, BrushDialog.BrushListener {
    private View sketchView;
    private PhotoEditorView photoEditorView;
    private PhotoEditor editor;
    private long ownerId;
    /**
     * Id returned by startUploadWithNewId; broadcasts carrying any other id are ignored.
     */
    private long uploadId;
    private boolean uploading = false;
    private boolean fromGroup, sign;
    /**
     * Set by the settings dialog callback, kept across state saves and read when the wall post is
     * created.
     */
    private long publishTime;

    private UploadProgressView uploadProgress;
    private View albumsButton, paletteButton, brushButton, fontButton, stickerButton;
    private View settingsButton, sendButton;
    /**
     * Set when albums are opened and cleared once a photo has been taken from
     * Program.cachedAttachment.
     */
    private boolean awaitingBackground;

    private BrushDialog brushDialog;


    /**
     * Captures whatever sketchView currently draws, selection outlines included, which is why
     * onClick clears the selection and waits before calling uploadSketch. Returns null on any
     * failure.
     */
    private File saveSketchToFile(){
        FileOutputStream stream = null;
        try {
            sketchView.setDrawingCacheEnabled(true);
            Bitmap bitmap = sketchView.getDrawingCache();

            // Fixed name in the app's files directory, so each send overwrites the previous
            // sketch.
            File file = new File(Program.getAppContext().getFilesDir(), "sketch.jpg");

            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // Turned off only after compress, so the cached bitmap stays valid while it is being
            // written.
            sketchView.setDrawingCacheEnabled(false);
            stream.flush();
            stream.close();
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
            sketchView.setDrawingCacheEnabled(false);
            if (stream != null) try { stream.close(); } catch (Exception ignored) {}
            return null;
        }
    }

    private void uploadSketch(){
        // Set before the file is written so a second delayed send scheduled from onClick is
        // skipped.
        if(uploading) return;
        uploading = true;

        File f = saveSketchToFile();
        if(f == null) {
            // Resets the flag when the capture fails, so the user can tap send again.
            uploading = false;
            return;
        }

        uploadProgress.setVisibility(View.VISIBLE);
        // The "photo" name passed here is what onBroadcastReceived checks before acting on a
        // broadcast.
        uploadId = AttachmentPicker.startUploadWithNewId("wall_photo", Uri.fromFile(f), "photo", "owner_id", ownerId);
    }

    private void showPublishDialog() {
        // The anonymous subclass writes the chosen options back into this fragment; they take
        // effect at post creation, not at upload.
        new PostBinder.PostSettingsDialog(ownerId) {
            @Override
            public void onSettingsSaved(boolean fromGroup, boolean sign, long publishTime) {
                SketchFragment.this.fromGroup = fromGroup;
                SketchFragment.this.sign = sign;
                SketchFragment.this.publishTime = publishTime;
            }
        }.showPostSettings(getActivity(), fromGroup, sign, publishTime);
    }

    private void onUploadFinished(Intent intent) {
        uploadProgress.startUploading();
        try{
                // The upload service's "json" extra becomes a Photo whose attachment string is
                // sent with the post; parse failures end in the catch below.
                Photo photo = new Photo(new JSONObject(intent.getStringExtra("json")));
                sendRequest(Session.wall.createPostWithOptions(
                        ownerId,
                        null,
                        photo.getAttachmentString(),
                        fromGroup, sign, publishTime
                ), new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse apiResponse) {
                        uploading = false;
                        uploadProgress.setVisibility(View.INVISIBLE);
                        // When the invisible setting is on, the account is set offline again right
                        // after posting.
                        if(Settings2.isInvisible()) Session.accountMethods.setOffline().execute();
                        // The draft kept for this owner is dropped only once the post succeeds.
                        DraftStore.clearWallDraft(ownerId);
                        goBack();
                    }

                    @Override
                    public void onError(ApiError error) {
                        uploading = false;
                        uploadProgress.setVisibility(View.INVISIBLE);
                        super.onError(error);
                    }
                });
        }catch (Exception e){
            e.printStackTrace();
            uploading = false;
            uploadProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void updateBrushState() {
        brushButton.setBackgroundResource(editor.isBrushDrawingMode() ? R.drawable.profile_menu_button_background_active : R.drawable.profile_menu_button_background);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // If the user came back without picking, cachedAttachment is still null and the flag
            // stays set for the next resume.
            if (awaitingBackground) {
                if (Program.cachedAttachment != null) {
                    awaitingBackground = false;
                    // The cast assumes the albums screen left a Photo in the shared slot; it is
                    // cleared right away so no other screen reuses it.
                    photoEditorView.setBackgroundPhoto((Photo) Program.cachedAttachment);
                    Program.cachedAttachment = null;
                }
            }
            updateBrushState();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromGroup", fromGroup);
        outState.putBoolean("sign", sign);
        outState.putLong("publishTime", publishTime);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // A broadcast without an id reads as 0 and is dropped unless uploadId is also 0.
        if(uploadId != intent.getLongExtra("id", 0)) return;
        if(!TextUtils.equals("photo", intent.getStringExtra("name"))) return;

        // Only the three actions registered in onActivityCreated arrive here; any other action
        // falls through the switch.
        switch (intent.getAction()){
            case "polyglot.vk.upload.complete":
                onUploadFinished(intent);
                break;
            case "polyglot.vk.upload.error":
                uploading = false;
                uploadProgress.showError();
                break;
            case "polyglot.vk.upload.progress":
                uploadProgress.setCurrentProgress(intent.getLongExtra("percent", 0));
                break;
        }
    }

    @Override
    public boolean isSelectionMode() {
        FragmentActivity activity = getActivity();
        if(activity != null) ((MainActivity) activity).setBackNavigationMode(false);
        return false;
    }

    @Override
    public void onColorPicked(int[] gradient) {
        try{
            photoEditorView.setBackgroundGradient(gradient);
        }catch (Exception x){
            x.printStackTrace();
        }
    }

    @Override
    public void setBrushSize(int size) {
        editor.setBrushSize(size);
    }

    @Override
    public void setBrushColor(int color) {
        editor.setBrushColor(color);
    }

    @Override
    public void onClick(View v) {
        // All buttons except settings are ignored while an upload runs and its progress view is
        // visible.
        if(uploading && uploadProgress.getVisibility() == View.VISIBLE) return;
        boolean isBrush = editor.isBrushDrawingMode();
        // Brush mode is switched off for every button. Only the brush button restores it, by
        // flipping the value saved just above. Example: brush on and the palette is tapped, so
        // brush ends off.
        editor.setBrushDrawingMode(false);
        if(v.equals(sendButton)){
            editor.clearSelection();
            // give the editor time to redraw without the selection before capturing it
            if(!uploading) sendButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadSketch();
                }
            }, 200);
        }else if(v.equals(albumsButton)){
            awaitingBackground = true;
            Navigator.openAlbums(Session.getUserId(), true, false);
        }else if(v.equals(paletteButton)) {
            PaletteFragment dialog = new PaletteFragment();
            dialog.setColorListener(this);
            dialog.show(getFragmentManager(), "Palette");
        }else if(v.equals(brushButton)) {
            // The brush dialog opens only when this tap turns brush mode on, not when it turns it
            // off.
            editor.setBrushDrawingMode(!isBrush);
            if (editor.isBrushDrawingMode()) brushDialog.show(getFragmentManager(), brushDialog.getTag());
        }else if(v.equals(fontButton)) {
            TextDialogs.forNewText((AppCompatActivity)getActivity())
                    .setOnTextEnteredListener(new TextDialogs.OnTextEnteredListener() {
                        @Override
                        public void onTextEntered(String text, int color, int background) {
                            editor.addText(text, color, background);
                        }
                    });
        }else if(v.equals(stickerButton)) {
            Navigator.showStickerPicker(this, new StickerStore.ProgressCallback() {
                @Override
                public void onProgress(long packId, long stickerId, String url) {
                    editor.addSticker(url);
                }
            });
        }
        // Updates the brush button's background to match the final mode after any button.
        updateBrushState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sticker packs start loading before the view is set up, ahead of any sticker picker use.
        StickerStore.loadPacks();
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity != null){
            ThemeHelper.applyActionBarBackground(activity);
            activity.getSupportActionBar().setTitle(R.string.action_add_sketch);
            activity.getSupportActionBar().setSubtitle(null);
            ((MainActivity)activity).setBackNavigationMode(true);
        }
        updateBrushState();

        // Upload broadcasts are received only after this registration; onBroadcastReceived then
        // filters them by id and name.
        IntentFilter i = new IntentFilter();
        i.addAction("polyglot.vk.upload.complete");
        i.addAction("polyglot.vk.upload.error");
        i.addAction("polyglot.vk.upload.progress");
        registerBroadcast(i);
    }

    @Override
    public void setBrushOpacity(int opacity) {
        editor.setBrushOpacity(opacity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // ownerId serves as the upload owner_id, the post target, the settings dialog owner and
        // the draft key.
        ownerId = getArguments().getLong("owner_id");
        // fromGroup, sign and publishTime are restored here, matching what onSaveInstanceState
        // writes.
        if(savedInstanceState != null) {
            fromGroup = savedInstanceState.getBoolean("fromGroup");
            sign = savedInstanceState.getBoolean("sign");
            publishTime = savedInstanceState.getLong("publishTime");
        }
        // One dialog is created per fragment and reused for every brush toggle; its callbacks
        // forward size, colour and opacity to the editor.
        brushDialog = new BrushDialog();
        brushDialog.setBrushListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The top padding keeps the content below the action bar.
        if(container != null) container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
        View view = inflater.inflate(R.layout.fragment_sketch_2, container, false);

        // sketchView is what saveSketchToFile captures; photoEditorView is the surface the editor
        // draws on.
        sketchView = view.findViewById(R.id.sketch);
        photoEditorView = (PhotoEditorView)view.findViewById(R.id.photo_editor_view);
        PhotoEditor.PhotoEditorBuilder b = new PhotoEditor.PhotoEditorBuilder(Program.getAppContext(), photoEditorView);
        b.setTextScalable(true);
        editor = b.build();
        editor.setListener(new PhotoEditorListener() {
            @Override
            public void onStartViewChange(PhotoEditorItem item) {

            }

            @Override
            public void onStopViewChange(PhotoEditorItem item) {

            }

            @Override
            public void onEditText(final View editorText, String text, int color, int bgColor) {
                // Opens a text dialog prefilled with the tapped item's text and colours; the
                // result replaces that same view rather than adding a new one.
                TextDialogs.forEditText((AppCompatActivity)getActivity(), text, color, bgColor)
                    .setOnTextEnteredListener(new TextDialogs.OnTextEnteredListener() {
                        @Override
                        public void onTextEntered(String text, int color, int background) {
                            editor.editText(editorText, text, color, background);
                        }
                    });
            }

            @Override
            public void onViewAdded(int viewCount) {

            }

            @Override
            public void onViewRemoved(PhotoEditorItem item, int viewCount) {

            }
        });

        uploadProgress = (UploadProgressView)view.findViewById(R.id.progress);
        View fade = view.findViewById(R.id.fade);
        albumsButton = view.findViewById(R.id.albums);
        paletteButton = view.findViewById(R.id.palette);
        brushButton = view.findViewById(R.id.brush);
        fontButton = view.findViewById(R.id.font);
        stickerButton = view.findViewById(R.id.sticker);
        settingsButton = view.findViewById(R.id.settings);
        sendButton = view.findViewById(R.id.send);

        sendButton.setOnClickListener(this);
        albumsButton.setOnClickListener(this);
        paletteButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        // Settings has its own listener, so it skips onClick's progress check and brush-mode reset
        // and can be used during an upload.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPublishDialog();
            }
        });

        return view;
    }
}
