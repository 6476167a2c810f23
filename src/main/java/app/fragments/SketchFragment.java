/*
 * Lets the user compose a sketch (a gradient or album-photo background, brush strokes, text and
 * stickers), render it to a JPEG, upload it as a wall photo for ownerId, and then create a wall
 * post carrying that photo. Toolbar clicks go through onClick to the EditorController or to
 * dialogs. The PhotoEditor brush dialog reports size, opacity and colour back through the
 * PhotoEditor.Listener methods at the end. The upload runs outside this fragment and reports
 * through broadcasts matched by uploadId; on completion the fragment posts to the wall and
 * navigates back. The uploading flag and the progress view's visibility together keep a second
 * send from starting while one is running.
 */
package app.fragments;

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

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.photoeditor.EditorController;
import com.qualadex.vkontakte.photoeditor.EditorItem;
import com.qualadex.vkontakte.photoeditor.EditorListener;
import com.qualadex.vkontakte.photoeditor.PhotoEditor;
import com.qualadex.vkontakte.photoeditor.PhotoEditorView;
import com.qualadex.vkontakte.photoeditor.TextEditorDialog;
import com.qualadex.vkontakte.ui.UploadProgressView;

import java.io.File;
import java.io.FileOutputStream;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import api.ApiError;
import api.ApiRequest;
import api.ApiResponse;
import api.Session;
import app.attachments.MediaPicker;
import app.attachments.PostHelper.PostSettingsDialog;
import app.attachments.StickerStore;
import app.events.WallUpdatedEvent;
import app.resources.Settings2;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Photo;

import org.json.JSONObject;

public class SketchFragment extends BaseListFragment
        implements
        View.OnClickListener,
        PaletteFragment.ColorPickListener,
        PhotoEditor.Listener {

    private static String[] FONT_NAMES = new String[]{
            "Roboto",
            "Comfortaa",
            "Lobster",
            "Bad Script",
            "Marck Script",
            "Neucha",
            "Underdog",
            "Ruslan Display",
    };
    private View fontButton;
    private View stickerButton;
    private View settingsButton;
    /**
     * Wall owner the sketch is posted to. It is read from the "owner_id" argument and used both as
     * the upload's owner_id parameter and as the createPost target.
     */
    private long ownerId;
    /**
     * Id returned by MediaPicker.uploadFile; onIntentReceived ignores every broadcast whose "id"
     * extra differs from it.
     */
    private long uploadId;
    /**
     * Post settings chosen in PostSettingsDialog and passed to createPost. fromGroup and sign
     * survive recreation through saved state; fromGroupId does not.
     */
    private boolean fromGroup;
    private boolean sign;
    private long fromGroupId;
    private PhotoEditor photoEditor;
    /**
     * Set when the album picker is opened, so onResume knows to take the chosen photo from
     * Program.vkApi.
     */
    private boolean pickFromAlbum;
    private View sketchView;
    private EditorController editorController;
    private PhotoEditorView photoEditorView;
    private View sendButton;
    private View fadeView;
    private UploadProgressView uploadProgressView;
    private View albumsButton;
    private View paletteButton;
    private View brushButton;
    /**
     * True from the moment uploadSketch starts until the post request answers, an error broadcast
     * arrives, or saving the file fails.
     */
    private boolean uploading = false;

    @Override
    public void onActivityCreated(Bundle savedState) {
        // Starts loading sticker packs before the sticker dialog reads them through
        // StickerStore.getPacks.
        StickerStore.loadPacks();
        super.onActivityCreated(savedState);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            ThemeUtils.getActionBarDrawable(act);
            act.getSupportActionBar().setTitle(R.string.action_add_sketch);
            act.getSupportActionBar().setSubtitle(null);
            ((MainActivity) act).setBackNavigationMode(true);
        }
        // Safe here because onCreateView, which finds brushButton and builds editorController,
        // runs before onActivityCreated.
        updateBrushButton();
        IntentFilter filter = new IntentFilter();
        filter.addAction("polyglot.vk.upload.complete");
        filter.addAction("polyglot.vk.upload.error");
        filter.addAction("polyglot.vk.upload.progress");
        // Matching broadcasts are delivered to onIntentReceived.
        registerReceiver(filter);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // Broadcasts for other uploads are dropped, and so are those whose "name" is not "photo".
        if (uploadId != intent.getLongExtra("id", 0))
            return;
        if (!TextUtils.equals("photo", intent.getStringExtra("name")))
            return;
        switch (intent.getAction()) {
            case "polyglot.vk.upload.progress":
                // The percent value goes straight to the progress view.
                uploadProgressView.setCurrentProgress(intent.getLongExtra("percent", 0));
                break;
            case "polyglot.vk.upload.error":
                // Clearing the flag lets a later send schedule a new upload. The progress view
                // stays visible to show the error.
                uploading = false;
                uploadProgressView.showError();
                break;
            case "polyglot.vk.upload.complete": {
                onUploadComplete(intent);
                break;
            }
        }
    }

    /**
     * Builds a Photo from the "json" extra of the completion broadcast and creates a wall post
     * whose only attachment is that photo, using the current post settings. On success it hides
     * the progress view, goes offline when invisible mode is on, announces the wall change, and
     * navigates back. On an API error it hides the progress view and hands off to the default
     * error handling. A JSON parse failure is only logged.
     */
    private void onUploadComplete(Intent intent) {
        uploadProgressView.reset();
        try {
            Photo photo = new Photo(new JSONObject(intent.getStringExtra("json")));
            // Passing null as the second argument sends the post with no text, only the photo
            // attachment.
            addRequest(
                    Session.wall.createPost(
                            ownerId,
                            null,
                            photo.toAttachmentString(),
                            fromGroup,
                            sign,
                            fromGroupId
                    ),
                    new ApiRequest.ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            uploading = false;
                            uploadProgressView.setVisibility(View.INVISIBLE);
                            if (Settings2.isInvisibleEnabled())
                                Session.account.setOffline().start();
                            // Lets wall lists for this owner reload, so the new post appears after
                            // goBack.
                            WallUpdatedEvent.post(ownerId);
                            goBack();
                        }

                        @Override
                        public void onError(ApiError error) {
                            uploading = false;
                            uploadProgressView.setVisibility(View.INVISIBLE);
                            super.onError(error);
                        }
                    }
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Restores the post settings saved by onSaveInstanceState. Creates one PhotoEditor per
     * fragment instance and registers this fragment to receive its brush changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ownerId = getArguments().getLong("owner_id");
        if (savedInstanceState != null) {
            fromGroup = savedInstanceState.getBoolean("fromGroup");
            sign = savedInstanceState.getBoolean("sign");
        }
        photoEditor = new PhotoEditor();
        photoEditor.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Pushes content below the action bar by giving the container a top padding equal to
            // its height.
            container.setPadding(0, ThemeUtils.getActionBarHeight(), 0, 0);
        }
        View view = inflater.inflate(R.layout.fragment_sketch_2, container, false);
        sketchView = view.findViewById(R.id.sketch);
        photoEditorView = (PhotoEditorView) view.findViewById(R.id.photo_editor_view);
        // The controller wraps photoEditorView, and every editing action in this fragment goes
        // through it. The brush is enabled at build time.
        editorController = new EditorController.Builder(Program.getAppContext(), photoEditorView)
                .enableBrush(true)
                .build();
        // Only text taps are handled. The dialog opens prefilled with the tapped item's text,
        // colour and size, and its result is written back to that same target view.
        editorController.setEditorListener(new EditorListener() {
            @Override
            public void onTextTapped(final View target, String text, int colorCode, int textSize) {
                TextEditorDialog.editText((AppCompatActivity) getActivity(), text, colorCode, textSize)
                        .setCallback(new TextEditorDialog.Callback() {
                            @Override
                            public void onApply(String text, int colorCode, int textSize) {
                                editorController.updateText(target, text, colorCode, textSize);
                            }
                        });

            }

            @Override
            public void onItemSelected(EditorItem editorItem, int groupIndex) {

            }

            @Override
            public void onItemAdded(EditorItem editorItem) {

            }

            @Override
            public void onItemRemoved(EditorItem editorItem) {

            }

            @Override
            public void onZoomChanged(int newZoom) {

            }
        });
        uploadProgressView = (UploadProgressView) view.findViewById(R.id.progress);

        fadeView = view.findViewById(R.id.fade);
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
        // This button has its own listener, so it skips onClick and still works while the progress
        // view is visible.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOptions();
            }
        });
        return view;
    }

    /**
     * Opens the post settings dialog seeded with the current values and copies the saved values
     * back into the fields that onUploadComplete uses.
     */
    private void showSignOptions() {
        new PostSettingsDialog(ownerId) {
            @Override
            public void onSettingsSaved(boolean fromGroup, boolean signed, long fromId) {
                SketchFragment.this.fromGroup = fromGroup;
                SketchFragment.this.sign = signed;
                SketchFragment.this.fromGroupId = fromId;
            }
        }.showSettingsDialog(getActivity(), fromGroup, sign, fromGroupId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picked colours become the editor background gradient; any exception is only logged.
     */
    @Override
    public void onColorPicked(int[] color) {
        try {
            photoEditorView.setBackgroundGradient(color);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * When returning from the album picker, takes the object left in Program.vkApi, sets it as the
     * background photo, and clears it so it is used only once. The flag is cleared first, so a
     * later resume does nothing. The brush button is refreshed because the brush state may have
     * changed while another screen was shown.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (pickFromAlbum && Program.vkApi != null) {
                pickFromAlbum = false;
                Photo photo = (Photo) Program.vkApi;
                photoEditorView.setBackgroundPhoto(photo);
                Program.vkApi = null;
            }
            updateBrushButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromGroup", fromGroup);
        outState.putBoolean("sign", sign);
    }

    /**
     * Saves the sketch to a file and starts a "wall_photo" upload of it under field "photo" with
     * owner_id set to ownerId. It keeps the returned id for matching broadcasts. If the file
     * cannot be written, it clears the flag and returns without showing progress.
     */
    private void uploadSketch() {
        uploading = true;
        File f = saveSketchToFile();
        if (f == null) {
            uploading = false;
            return;
        }
        uploadProgressView.setVisibility(View.VISIBLE);
        uploadId = MediaPicker.uploadFile(
                "wall_photo",
                Uri.fromFile(f),
                "photo",
                "owner_id",
                ownerId
        );
    }

    /**
     * Enables the drawing cache of the whole sketch container, which holds the background plus the
     * editor layers. It compresses that bitmap as JPEG at quality 100 into sketch.jpg in the app's
     * files directory, so each send overwrites the previous file. The cache is turned off only
     * after compress has read the bitmap. Returns null if any step throws.
     */
    private File saveSketchToFile() {
        try {
            sketchView.setDrawingCacheEnabled(true);
            Bitmap bitmap = sketchView.getDrawingCache();
            File f = new File(Program.getAppContext().getFilesDir(), "sketch.jpg");
            FileOutputStream fos = new FileOutputStream(f);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            return f;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            sketchView.setDrawingCacheEnabled(false);
        }
        return null;
    }

    /**
     * Every action first turns the brush off, and b keeps its earlier state so the brush button
     * can toggle it. With the brush on, b is true and the toggle sets it to false, so it stays
     * off. With the brush off, b is false, the toggle turns it on, and the brush dialog opens.
     */
    @Override
    public void onClick(final View view) {
        // While an upload is running and its progress view is visible, all toolbar clicks except
        // settings are ignored.
        if (uploading && uploadProgressView.getVisibility() == View.VISIBLE)
            return;
        boolean b = editorController.isBrushEnabled();
        editorController.setBrushEnabled(false);
        if (view.equals(sendButton)) {
            // Flattening happens in the click, and the capture in uploadSketch runs 200 ms later
            // on the send button's handler.
            editorController.flatten();
            if (!uploading) {
                uploading = true;
                sendButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadSketch();
                    }
                }, 200);
            }
        } else if (view.equals(albumsButton)) {
            // Opens the current user's albums; onResume picks up the chosen photo when this
            // fragment comes back.
            pickFromAlbum = true;
            Navigator.openAlbums(Session.getUserId(), true, false);
        } else if (view.equals(paletteButton)) {
            // The palette dialog reports back through onColorPicked.
            PaletteFragment paletteDialog = new PaletteFragment();
            paletteDialog.setListener(this);
            paletteDialog.show(getFragmentManager(), "Palette");
        } else if (view.equals(brushButton)) {
            editorController.setBrushEnabled(!b);
            if (editorController.isBrushEnabled()) {
                // The brush dialog is shown only when the brush has just been turned on.
                photoEditor.show(getFragmentManager(), photoEditor.getTag());
            }
        } else if (view.equals(fontButton)) {
            TextEditorDialog.selectFont((AppCompatActivity) getActivity())
                    .setCallback(new TextEditorDialog.Callback() {
                        @Override
                        public void onApply(String text, int colorCode, int textSize) {
                            editorController.setTextStyle(text, colorCode, textSize);
                        }
                    });
        } else if (view.equals(stickerButton)) {
            // The picked sticker's local path is added to the editor as a new item.
            Navigator.showStickersDialog(this, new StickerStore.ProgressCallback() {
                @Override
                public void onProgress(long productId, long stickerId, String path) {
                    editorController.addSticker(path);
                }
            });
        }
        // Needed after every click because each branch may have left the brush off.
        updateBrushButton();
    }

    /**
     * Returns false so no floating button is shown, and also switches the activity out of
     * back-navigation mode as a side effect.
     */
    @Override
    public boolean isFabShown() {
        FragmentActivity activity = getActivity();
        if (activity != null)
            ((MainActivity) activity).setBackNavigationMode(false);
        return false;
    }

    /**
     * Shows the active background while the brush is enabled and the normal one otherwise.
     */
    private void updateBrushButton() {
        brushButton.setBackgroundResource(
                editorController.isBrushEnabled()
                        ? R.drawable.profile_menu_button_background_active
                        : R.drawable.profile_menu_button_background
        );
    }

    /**
     * The next three methods forward the brush dialog's changes to the editor controller.
     */
    @Override
    public void onBrushSizeChanged(int size) {
        editorController.setBrushSize(size);
    }

    @Override
    public void onBrushOpacityChanged(int opacity) {
        editorController.setOpacity(opacity);
    }

    @Override
    public void onBrushColorChanged(int colorCode) {
        editorController.setBrushColor(colorCode);
    }
}
