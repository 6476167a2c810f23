/*
 * Saves documents and photos into folders under external storage using the system DownloadManager,
 * after asking for write permission. Each download shows a notification while running and after it
 * completes. If the download manager rejects the request, a dialog offers to open its app
 * settings.
 */
package com.qualadex.vkontakte.attachment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.Photo;

import java.io.File;

public class DocActions {

    /**
     * Called from the dialog's OK button.
     */
    static void openDownloadSettings() {
        openDownloadProviderSettings();
    }
    /**
     * Builds the request with the destination file and media scanning allowed. Both the dialog and
     * the settings screen need Session's current activity.
     */
    private static void enqueueDownload(Uri uri, File dstFile) {
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setDestinationUri(Uri.fromFile(dstFile));
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.allowScanningByMediaScanner();

        DownloadManager dm = (DownloadManager)Program.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            dm.enqueue(req);
        } catch (IllegalArgumentException e) {
            // download manager is unavailable, offer to open its settings
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Session.getCurrentActivity());
            alertDialog.setTitle(R.string.download_manager_title);
            alertDialog.setMessage(R.string.download_manager_message);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDownloadSettings();
                        }
                    });
            alertDialog.show();
        }
    }
    public static void downloadDocument(Activity ctx, DocItem doc)
    {
        // Returns at once when Program.requestPermission reports the permission is not granted.
        if( !Program.requestPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            return;

        // make sure the directory exists
        File dir = new File(Environment.getExternalStorageDirectory(), "PolyglotVK/docs");
        if(!dir.exists()) dir.mkdirs();

        Uri uri = Uri.parse(doc.url);
        DownloadManager.Request req = new DownloadManager.Request(uri);

        // sanitize filename
        String filename = doc.title.replaceAll("[^\\w. ]+", " ").trim();
        if( TextUtils.isEmpty(filename) )
            filename = uri.getLastPathSegment();
        // The check looks for a dot and the extension in any case, so "report.PDF" with ext "pdf"
        // stays "report.PDF" and "notes" becomes "notes.pdf".
        if( !filename.toLowerCase().endsWith("." + doc.ext.toLowerCase()) )
            filename += "." + doc.ext.toLowerCase();
        File dst = new File(dir, filename );

        enqueueDownload(uri, dst);
    }

    public static void downloadPhoto(Activity ctx, Photo photo)
    {
        downloadPhotoToFolder(ctx, photo, null);
    }
    public static void downloadPhotoToFolder(Activity ctx, Photo photo, String folderName)
    {
        // Same permission gate as documents; photos go to a separate folder.
        if( !Program.requestPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            return;

        // make sure the directory exists
        File dir = new File(Environment.getExternalStorageDirectory(), "PolyglotVK/photos");
        if(!dir.exists()) dir.mkdirs();

        // create new directory if needed
        if( !TextUtils.isEmpty(folderName) )
        {
            // Each run of characters other than word characters and dots becomes "_", so "My
            // Trip!" becomes "My_Trip_".
            folderName = folderName.replaceAll("[^\\w.]+", "_");
            dir = new File(dir, folderName);
            if(!dir.exists()) dir.mkdirs();
        }

        // Downloads the 2560 size, named after the last segment of its URL path.
        Uri uri = Uri.parse(photo.getUrlForSize(Photo.PhotoQuality.photo_2560));
        String filename = uri.getLastPathSegment();
        File dst = new File(dir, filename);

        enqueueDownload(uri, dst);
    }


    /**
     * Opens the download provider's app details screen, or the app list if that screen cannot be
     * found.
     */
    private static void openDownloadProviderSettings() {
        try
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            Session.getCurrentActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            Session.getCurrentActivity().startActivity(intent);
        }
    }
}
