/*
 * Queues document and photo downloads with the system DownloadManager into folders under the
 * public Downloads directory. Both entry points check the storage permission on versions before Q,
 * build a relative path and pass it to enqueueDownload. If the manager rejects the request, a
 * dialog leads the user to system settings.
 */
package app.attachments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.core.Session;
import app.vk.model.Document;
import app.vk.model.Photo;

public class DownloadHelper {

        public static void downloadDoc(Activity act, Document doc) {
            // Before Android Q, writing to the public directory needs WRITE_EXTERNAL_STORAGE;
            // without it nothing is queued.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (!Program.checkPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            }

            Uri uri = Uri.parse(doc.url);

            // Each run of characters other than word characters, dots and spaces becomes one
            // space, so "a/b?.pdf" turns into "a b .pdf". If nothing is left, the URL's last path
            // segment is used.
            String title = doc.title.replaceAll("[^\\w. ]+"," ").trim();
            if (TextUtils.isEmpty(title)) {
                title = uri.getLastPathSegment();
            }

            // The check looks for a dot and the extension in any case, and the appended extension
            // is lowercased, so title "notes" with ext "pdf" gives "notes.pdf".
            if (!title.toLowerCase().endsWith("." + doc.ext.toLowerCase())) {
                title += "." + doc.ext.toLowerCase();
            }

            String path = "SampleClient/docs/" + title;

            enqueueDownload(uri, path);
        }

        public static void downloadPhoto(Activity act, Photo photo) {
            downloadPhotoTo(act, photo, null);
        }

        public static void downloadPhotoTo(Activity act, Photo photo, String targetFolder) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (!Program.checkPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            }

            String path;
            if (!TextUtils.isEmpty(targetFolder)) {
                // Each run of characters other than word characters and dots becomes one
                // underscore, so "My Album!" gives the subfolder "My_Album_".
                path = "SampleClient/photos/" + targetFolder.replaceAll("[^\\w.]+","_");
            } else {
                path = "SampleClient/photos";
            }

            Uri uri = Uri.parse(photo.getUrlForSizeType(Photo.PhotoSizeType.photo_2560));

            // The file name is the last segment of the 2560 size URL.
            path += "/" + uri.getLastPathSegment();

            enqueueDownload(uri, path);
        }

        private static void enqueueDownload(Uri uri, String path) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();

            DownloadManager manager = (DownloadManager) Program.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // An IllegalArgumentException from enqueue becomes a dialog whose OK button opens
            // settings; the download is not retried.
            try {
                manager.enqueue(request);
            } catch (IllegalArgumentException e) {
                AlertDialog.Builder b = new AlertDialog.Builder(Session.getCurrentActivity());
                b.setTitle(R.string.download_manager_title).setMessage(R.string.download_manager_message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DownloadHelper.openSettings();
                    }
                });
                b.show();
            }
        }

        /**
         * Tries the details screen of the downloads provider package, and falls back to the full
         * application list if no activity handles that intent.
         */
        static void openSettings() {
            try {
                openDownloadSettings();
            } catch (ActivityNotFoundException e) {
                openAppSettings();
            }
        }

        private static void openDownloadSettings() {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            Session.getCurrentActivity().startActivity(intent);
        }

        private static void openAppSettings() {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            Session.getCurrentActivity().startActivity(intent);
        }
}
