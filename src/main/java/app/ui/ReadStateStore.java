/*
 * Keeps per-conversation read counters in a SharedPreferences file named per user. Each
 * conversation id maps to a JSON string with in and out fields. Every setter loads the JSON, edits
 * it and writes it back.
 */
package app.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qualadex.vkontakte.Program;

import org.json.JSONObject;

import app.core.Session;

public class ReadStateStore {

    private static JSONObject loadState(long conversationId) {
        JSONObject dialog;
        try {
            String s = prefs().getString(Long.toString(conversationId), null);
            // A missing, empty or unparsable value starts from an empty object, so the getters
            // then read 0.
            if (TextUtils.isEmpty(s)) {
                dialog = new JSONObject();
            } else {
                dialog = new JSONObject(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dialog = new JSONObject();
        }
        return dialog;
    }


    /**
     * Overwrites both counters, even with lower values.
     */
    public static void setReadState(long id, long inCount, long outCount)
    {
        try {
            JSONObject dialog = loadState(id);
            dialog.put("in", inCount);
            dialog.put("out", outCount);
            saveState(id, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setInCount(long id, long count)
    {
        try {
            JSONObject dialog = loadState(id);
            long inCount = dialog.optLong("in");
            // The counter only rises: with 5 stored, a count of 3 keeps 5 and 7 stores 7. The
            // state is rewritten either way.
            if (inCount < count) {
                dialog.put("in", count);
            }
            saveState(id, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setOutCount(long id, long count)
    {
        try {
            JSONObject dialog = loadState(id);
            long outCount = dialog.optLong("out");
            if (outCount < count) {
                dialog.put("out", count);
            }
            saveState(id, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static long getInCount(long id) {
        return loadState(id).optLong("in");
    }

    public static long getOutCount(long id) {
        return loadState(id).optLong("out");
    }


    private static SharedPreferences prefs() {
        return Program.getAppContext().getSharedPreferences("msg_read_" + Session.getUserId(), android.content.Context.MODE_PRIVATE);
    }


    private static void saveState(long id, JSONObject state) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate get sees the new value.
        prefs().edit().putString(Long.toString(id), state.toString()).apply();
    }

}
