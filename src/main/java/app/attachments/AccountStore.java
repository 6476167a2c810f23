/*
 * Static store of signed-in accounts, kept as a JSON array string in SharedPreferences. Every
 * public method reloads the full list, edits it and writes the whole list back, so no state is
 * held in memory between calls. The account at index 0 is the one treated as current.
 */
package app.attachments;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.cache.CacheManager;
import app.vk.AccessToken;
import app.vk.CounterFormatter;
import app.vk.model.AccessSession;

import com.qualadex.vkontakte.Program;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AccountStore {

    public static void saveAccount(long id, AccessToken data)
    {
        List<AccessSession> accounts = loadAccounts();
        boolean found = false;
        // The loop does not stop at a match, so every entry with this id gets the new token.
        for (AccessSession s : accounts) {
            if (s.id == id) {
                s.token = data;
                found = true;
            }
        }
        if (!found) {
            // New accounts are appended, so whichever account is at index 0 stays current.
            accounts.add(new AccessSession(id, data));
        }
        saveAccounts(accounts);
    }

    public static AccessSession getCurrent() {
        List<AccessSession> accounts = loadAccounts();
        if (accounts.isEmpty()) {
            // Null when no accounts are stored.
            return null;
        }
        return accounts.get(0);
    }

    public static List<Long> getIds() {
        List<AccessSession> accounts = loadAccounts();
        List<Long> result = new ArrayList<Long>();
        for (AccessSession s : accounts) {
            result.add(s.id);
        }
        return result;
    }


    public static AccessToken getAccountData(long id) {
        // Null when the lookup finds no session for the id.
        AccessSession a = CounterFormatter.findById(loadAccounts(), id);
        return a == null ? null : a.token;
    }


    @SuppressWarnings("unchecked")
    private static List<AccessSession> loadAccounts()
    {
        try {
            Context context = Program.getAppContext();
            SharedPreferences sp = context.getSharedPreferences("polyglot.accounts", 0);
            String json = sp.getString("accounts", null);
            // A stored array takes priority; the file cache is read only when the string is
            // missing or empty.
            if (!TextUtils.isEmpty(json)) {
                JSONArray arr = new JSONArray(json);
                List<AccessSession> accounts = new ArrayList<>();
                for (int i=0; i<arr.length(); i++) {
                    AccessSession s = new AccessSession(arr.optJSONObject(i));
                    accounts.add(s);
                }
                return accounts;
            }

            return CacheManager.getFileCache().getList("polyglot.accounts", AccessSession.class);
        }
        catch (Exception ex) {
            // Any failure, such as malformed JSON, is printed and falls through to an empty list.
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static void removeAccount(long id)
    {
        List<AccessSession> accounts = loadAccounts();
        List<AccessSession> updated = new ArrayList<AccessSession>();
        for (AccessSession s : accounts) {
            // Drops every entry with this id; an unknown id rewrites the list unchanged.
            if (s.id != id)
                updated.add(s);
        }
        saveAccounts(updated);
    }

    private static void saveAccounts(List<AccessSession> data) {
        try {
            JSONArray arr = new JSONArray();
            for (int i=0; i<data.size(); i++) {
                arr.put(data.get(i).json);
            }
            Context context = Program.getAppContext();
            context.getSharedPreferences("polyglot.accounts", 0)
                    .edit().putString("accounts", arr.toString()).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
