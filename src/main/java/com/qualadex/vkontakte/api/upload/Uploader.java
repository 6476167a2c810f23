package com.qualadex.vkontakte.api.upload;

import android.net.Uri;
import android.text.TextUtils;

import com.qualadex.vkontakte.Program;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to an upload server as multipart/form-data, the way the API's upload_url
 * expects, and returns the server's answer, which the matching save method takes.
 */
public class Uploader {

    public interface ProgressCallback {
        /**
         * percent of the file sent, 0 to 100, reported each time it grows.
         */
        void onProgress(long percent);
    }

    /**
     * The file at src goes in the form field fieldName with fileName and mimeType. The file's
     * length, when the provider knows it, lets the body be streamed with progress by percent.
     */
    public static String upload(String url, String fieldName, String fileName, Uri src, String mimeType, ProgressCallback callback) throws IOException {
        String boundary = "----upload" + System.currentTimeMillis();
        if (TextUtils.isEmpty(mimeType))
            mimeType = "application/octet-stream";
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName.replace("\"", "") + "\"\r\n"
                + "Content-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        long fileSize = fileLength(src);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream file = Program.getAppContext().getContentResolver().openInputStream(src);
        if (file == null)
            throw new IOException("cannot read " + src);
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (fileSize >= 0)
                connection.setFixedLengthStreamingMode(head.length + fileSize + tail.length);
            else
                connection.setChunkedStreamingMode(0);

            OutputStream out = connection.getOutputStream();
            out.write(head);
            byte[] buffer = new byte[16384];
            long sent = 0;
            long reported = -1;
            int n;
            while ((n = file.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                if (fileSize > 0 && callback != null) {
                    long percent = Math.min(100, sent * 100 / fileSize);
                    if (percent != reported) {
                        reported = percent;
                        callback.onProgress(percent);
                    }
                }
            }
            out.write(tail);
            out.close();

            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                while ((n = in.read(buffer)) != -1)
                    body.write(buffer, 0, n);
                in.close();
            }
            if (code >= 400)
                throw new IOException("upload answered HTTP " + code + ": " + body.toString("UTF-8"));
            return body.toString("UTF-8");
        } finally {
            file.close();
            connection.disconnect();
        }
    }

    /**
     * -1 when the provider does not tell the length.
     */
    private static long fileLength(Uri src) {
        try {
            android.content.res.AssetFileDescriptor fd = Program.getAppContext().getContentResolver().openAssetFileDescriptor(src, "r");
            if (fd == null)
                return -1;
            long length = fd.getLength();
            fd.close();
            return length;
        } catch (Exception e) {
            return -1;
        }
    }
}
