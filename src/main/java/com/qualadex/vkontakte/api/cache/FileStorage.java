/*
 * Reads and writes JSON files by name in the app's private files directory: lists of ApiObject are
 * saved as a JSON array of each item's json, and single objects as their JSON text. Every method
 * catches and logs its own exceptions, so readers return an empty result and writers return
 * silently on failure. clearFiles removes the whole files directory.
 */
package com.qualadex.vkontakte.api.cache;

import android.content.Context;
import android.text.TextUtils;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.ApiObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileStorage {

    /**
     * Depth-first: children are deleted before their directory, since File.delete only removes
     * empty directories, and the argument itself is deleted last.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child:fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public void clearFiles() {
        try {
            deleteRecursive(Session.getContext().getFilesDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element is passed to a public constructor of clazz taking a JSONObject, found by
     * reflection; if that constructor is missing or throws, the catch returns the items built so
     * far. An empty path or an absent file gives an empty list.
     */
    public <T extends ApiObject> List<T> readList(String path, Class<T> clazz) {
        List<T> out = new ArrayList<>();
        if (TextUtils.isEmpty(path)) {
            return out;
        }
        try {
            File file = Session.getContext().getFileStreamPath(path);
            if (file == null || !file.exists()) return out;
            FileInputStream stream = Session.getContext().openFileInput(path);
            byte [] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();

            JSONArray arr = new JSONArray(new String(buffer, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                T u = clazz.getConstructor(JSONObject.class).newInstance(obj);
                out.add(u);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Returns an empty JSONObject rather than null for an empty path, an absent file or unreadable
     * content.
     */
    public JSONObject readObject(String path) {
        JSONObject out = new JSONObject();
        if (TextUtils.isEmpty(path)) return out;
        try {

            File file = Session.getContext().getFileStreamPath(path);
            if (file == null || !file.exists()) return out;
            FileInputStream stream = Session.getContext().openFileInput(path);
            byte [] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();

            out = new JSONObject(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * MODE_PRIVATE replaces any existing file; for two items the content is "[{...},{...}]",
     * encoded as UTF-8.
     */
    public <T extends ApiObject> void writeList(String path, List<T> list) {
        if (TextUtils.isEmpty(path)) return;
        if (list == null) return;

        try {

            JSONArray arr = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                arr.put(list.get(i).json);
            }
            FileOutputStream stream = Session.getContext().openFileOutput(path, Context.MODE_PRIVATE);
            String data = arr.toString();
            stream.write(data.getBytes("UTF-8"));
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the toString form of obj as UTF-8, overwriting any earlier file of that name.
     */
    public <T extends ApiObject> void writeObject(String path, JSONObject obj) {
        if (TextUtils.isEmpty(path)) return;
        try {
            FileOutputStream stream = Session.getContext().openFileOutput(path, Context.MODE_PRIVATE);
            String data = obj.toString();
            stream.write(data.getBytes("UTF-8"));
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
