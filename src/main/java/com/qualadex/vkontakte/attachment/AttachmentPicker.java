/*
 * Builds and launches the Android intents for attaching a photo from the camera, a gallery image
 * or a document, then turns the activity result back into a list of URIs and hands uploads to
 * UploadService. Each picker tags its request with a fixed code (32769 photo, 32770 camera, 32771
 * document), and both getPickedUris and getUploadTask branch on the same codes. The camera path is
 * stateful: openCamera returns the file it asked the camera to write, and the caller must pass
 * that file back as tempFile when the result arrives.
 */
package com.qualadex.vkontakte.attachment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.services.UploadService;
import com.qualadex.vkontakte.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttachmentPicker {
    /**
     * Extras after name are read as key/value pairs, and only a String key followed by a Long
     * value is stored. For example ("peer", 5L, "x") stores peer=5, then stops because i=2 has no
     * partner, so the trailing "x" is dropped; ("peer", 5) is skipped because 5 is an Integer, not
     * a Long.
     */
    public static long startUpload(long id, String task, Uri src, String name, Object... args) {
        Intent intent = new Intent(Program.getAppContext(), UploadService.class);
        intent.putExtra("id", id);
        intent.putExtra("task", task);
        intent.putExtra("src", src);
        intent.putExtra("name", name);
        int i = 0;
        while (i + 1 < args.length) {
            if (args[i] != null && args[i + 1] != null && args[i] instanceof String && args[i + 1] instanceof Long) {
                intent.putExtra((String) args[i], (Long) args[i + 1]);
            }
            i = i + 2;
        }
        Program.getAppContext().startService(intent);
        return id;
    }

    public static long startUploadWithNewId(String task, Uri src, String name, Object... args) {
        // The id is drawn from UploadService so the returned value is the one carried by the
        // service intent.
        long id = UploadService.nextId();
        startUpload(id, task, src, name, args);
        return id;
    }

    public static File openCamera(Fragment fragment) {
        if (fragment == null) return null;
        // When Program.requestPermission reports false, nothing is launched and null tells the
        // caller there is no pending camera file.
        boolean b = Program.requestPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!b) return null;

        File file = createImageFile();
        if (file == null) return null;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Context context = Program.getAppContext();
        String applicationId = context.getPackageName();
        // The authority is the package name plus ".provider", so a FileProvider with exactly that
        // authority must be configured or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, applicationId + ".provider", file);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Every activity that can handle the capture intent is granted read and write access,
        // because whichever camera app the user picks has to write into this content URI.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // 32770: camera request
        fragment.startActivityForResult(cameraIntent, 32770);
        // The file is returned because camera results usually carry no data URI; getPickedUris
        // needs it as tempFile to build the result.
        return file;
    }

    public static void openDocumentPicker(Fragment fragment) {
        if (fragment == null) return;
        boolean b = Program.requestPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!b) return;

        Intent intent = FileUtils.createFilePickerIntent();

        // 32771: document request
        fragment.startActivityForResult(
                Intent.createChooser(intent, fragment.getString(R.string.action_doc_upload)),
                32771);
    }

    public static void openImagePicker(Fragment fragment) {
        openImageChooser(fragment, false);
    }

    public static void openImageChooser(Fragment fragment, boolean multiPick) {
        if (fragment == null) return;
        boolean b = Program.requestPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!b) return;

        // The chooser is built on GET_CONTENT, and the gallery PICK intent is offered alongside it
        // as an extra initial option.
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imageIntent.setType("image/*");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // Only the gallery intent gets EXTRA_ALLOW_MULTIPLE, so multiple images arrive as clip
        // data, which getPickedUris reads first.
        if (multiPick) galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooserIntent = Intent.createChooser(imageIntent, fragment.getString(R.string.action_photo_upload));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});

        // 32769: photo request
        fragment.startActivityForResult(chooserIntent, 32769);
    }

    public static List<Uri> getPickedUris(int requestCode, int resultCode, Intent data, File tempFile) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        // Clip data is checked before the request code, so any OK result carrying clip data
        // returns its URIs whatever code it came with.
        List<Uri> fromClipData = getClipDataUris(data);
        if (fromClipData != null) return fromClipData;

        Uri uri = null;
        if (requestCode == 32769
                || requestCode == 32771) {
            // photo or document picker
            if (data != null) {
                uri = data.getData();
            }
        } else if (requestCode == 32770) {
            // camera writes to the temp file
            if (tempFile != null) {
                uri = Uri.fromFile(tempFile);
            }
        } else {
            return null;
        }
        // A missing data URI or a null tempFile ends here with null rather than an empty list.
        if (uri == null) return null;
        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        return uris;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static List<Uri> getClipDataUris(Intent intent) {
        try {
            // ClipData on an Intent exists only from Jelly Bean on, so older devices get null and
            // fall back to the single data URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return null;
            if (intent == null) return null;
            ClipData clipData = intent.getClipData();
            if (clipData == null) return null;

            List<Uri> list = new ArrayList<>();
            // Each item's URI is added as returned, so the list has exactly one entry per clip
            // item.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                list.add(uri);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static File createImageFile() {
        // The timestamp uses yyyyMMdd_HHmmss, and createTempFile inserts a random part between the
        // "img_<timestamp>_" prefix and ".jpg", so two shots in the same second still get distinct
        // names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File file = null;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try {
            file = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            // If the Pictures directory cannot be used, a fixed camera.jpg in the external storage
            // root is used instead; each such fallback reuses the same path.
            file = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        }
        return file;
    }

    /**
     * Camera shots and picked images both upload as "photo", documents as "file", and any other
     * code yields null.
     */
    public static String getUploadTask(int requestCode) {
        switch (requestCode) {
            case 32769: // photo picker
            case 32770: // camera
                return "photo";
            case 32771: // document picker
                return "file";
            default:
                return null;
        }
    }
}
