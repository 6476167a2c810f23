/*
 * Base for parsed API models: it keeps the source JSON, reads the numeric id and offers
 * null-tolerant readers plus helpers for building lists of models and attachments. Each subclass
 * calls super(json) first and then runs its own private readId for its extra fields.
 */
package app.vk.model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiObject {
    public long id;
    public JSONObject json;
    public Object tag;

    public ApiObject(JSONObject json) {
        this.json = json;
        readId(json);
    }

    /**
     * Builds each element through the public constructor that takes a JSONObject, found by
     * reflection. A null or empty array returns null, not an empty list, and any exception from
     * any element makes the whole result null.
     */
    public static <T extends ApiObject> List<T> parseList(JSONArray a, Class<T> clazz) {
        if (a == null || a.length() == 0) {
            return null;
        }

        try {
            List<T> list = new ArrayList<>(a.length());
            Constructor<T> c = clazz.getConstructor(JSONObject.class);

            for (int i = 0; i < a.length(); i++) {
                list.add(c.newInstance(a.optJSONObject(i)));
            }
            return list;
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when there is no attachments array. Entries that are not objects, and those for
     * which Attachment.fromJson returns null, are skipped.
     */
    protected static ArrayList<Attachment> parseAttachments(JSONObject json) {
        JSONArray a = json.optJSONArray("attachments");
        if (a == null) {
            return null;
        }
        ArrayList<Attachment> arrayList = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            JSONObject object = a.optJSONObject(i);
            if (object != null) {
                Attachment attachment = Attachment.fromJson(object);
                if (attachment != null) {
                    arrayList.add(attachment);
                }
            }
        }
        return arrayList;
    }

    private void readId(JSONObject json) {
        if (json == null) {
            return;
        }
        id = json.optLong("id");
    }

    /**
     * True when the value is the integer 1 or the boolean true; for example 1 and true give true,
     * while 0, 2 and a missing key give false. A null object also gives false.
     */
    protected final boolean getBoolean(JSONObject json, String s) {
        return json != null && ((json.optInt(s) == 1) || json.optBoolean(s));
    }

    protected final int getInt(JSONObject json, String s) {
        if (json == null) {
            return 0;
        }
        return json.optInt(s);
    }

    protected final long getLong(JSONObject json, String s) {
        if (json == null) {
            return 0;
        }
        return json.optLong(s);
    }
}
