package com.qualadex.vkontakte.api.longpoll;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import com.qualadex.vkontakte.Settings2;

/**
 * One request to the long poll server that messages.getLongPollServer names. It waits up to 25
 * seconds for events and answers {"ts":..,"updates":[..]}, or {"failed":N} when the key or ts has
 * to be renewed.
 */
public class PollApi {
    /**
     * Attachments (2), the extended event set (8), pts in the answer (32) and the platform of
     * users coming online (64).
     */
    private static final int MODE = 2 | 8 | 32 | 64;
    private static final int VERSION = 3;
    private static final int WAIT_SECONDS = 25;

    /**
     * server is host and path without a scheme, as the API gives it, so the scheme of the API host
     * setting is used; a server given with its scheme is used as it is. Network and parse errors
     * are thrown.
     */
    public static JSONObject fetch(String server, String key, long ts) throws Exception {
        String base = server.contains("://") ? server
                : URI.create(Settings2.getApiHost()).getScheme() + "://" + server;
        String url = base + (base.contains("?") ? "&" : "?")
                + "act=a_check&key=" + URLEncoder.encode(key, "UTF-8")
                + "&ts=" + ts
                + "&wait=" + WAIT_SECONDS
                + "&mode=" + MODE
                + "&version=" + VERSION;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // the server holds the request for the wait time before it answers
            connection.setReadTimeout((WAIT_SECONDS + 15) * 1000);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("long poll answered HTTP " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                body.write(buffer, 0, n);
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
