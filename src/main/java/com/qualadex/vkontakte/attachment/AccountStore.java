/*
 * Keeps the account list as a JSON array string under the key "accounts" in private shared
 * preferences, and reads the file-storage list of the same name only while that string is empty.
 * Every public method reloads the whole list, and the methods that change it rewrite the whole
 * array, so no state is held between calls.
 */
package com.qualadex.vkontakte.attachment;

import android.content.Context;
import android.text.TextUtils;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.api.AccessToken;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * provides access to user accounts stored in shared preferences
 */
public class AccountStore {
    /**
     * Replaces the token on every stored account whose id matches, or appends a new account at the
     * end when none matches, then writes the full list back.
     */
    public static void saveAccount(long uiid, AccessToken data)
    {
        List<Account> list = loadAccounts();

        boolean b = false;
        for(Account a:list)
        {
            if( a.id == uiid) {
                a.setToken(data);
                b = true;
            }
        }
        // The flag stays false only when no stored id matched, so an id already present is never
        // added twice here.
        if( !b ) list.add(new Account(uiid, data));

        saveAccounts(list);
    }

    public static Account getFirstAccount()
    {
        List<Account> list = loadAccounts();
        // Since saveAccount appends, this is the earliest account still stored; an empty list
        // gives null.
        return list.isEmpty()? null:list.get(0);
    }

    public static List<Long> getAccountIds()
    {
        List<Account> list = loadAccounts();
        List<Long> ids = new ArrayList<>();
        for(Account a: list)
            ids.add(a.id);

        return ids;
    }

    public static Account get(long uiid)
    {
        return Utils.findById(loadAccounts(), uiid);
    }

    public static AccessToken getAccountData(long uiid)
    {
        List<Account> list = loadAccounts();
        Account a = Utils.findById(list, uiid);

        return a == null? null: a.token;
    }

    /**
     * Reading or parsing failures are printed and turned into an empty list, so callers see "no
     * accounts" instead of an exception.
     */
    private static List<Account> loadAccounts()
    {
        try
        {
            Context ctx = Program.getAppContext();
            String data = ctx.getSharedPreferences("polyglot.accounts", Context.MODE_PRIVATE).getString("accounts", null);

            // Once saveAccounts has run, this branch is not taken again, even after the last
            // account is removed, because an empty list is stored as "[]", which is not an empty
            // string.
            if( TextUtils.isEmpty(data) )
                return CacheManager.getFileStorage().readList( "polyglot.accounts", Account.class );

            JSONArray array = new JSONArray(data);
            List<Account> list = new ArrayList<Account>();
            for(int i=0; i< array.length(); i++)
                list.add( new Account(array.optJSONObject(i)));
            return list;
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<Account>();
        }
    }

    /**
     * Keeps every account whose id differs; an unknown id rewrites the list unchanged.
     */
    public static void removeAccount(long uiid)
    {
        List<Account> list = loadAccounts();
        List<Account> list2 = new ArrayList<Account>();
        for(Account account:list)
            if(account.id != uiid) list2.add(account);

        saveAccounts(list2);
    }

    /**
     * Writes each account's json field in list order; commit() writes synchronously, so the next
     * loadAccounts sees the new array. An exception is only printed.
     */
    private static void saveAccounts(List<Account> list)
    {
        try {
            JSONArray array = new JSONArray();
            for(int i=0; i< list.size(); i++)
                array.put(list.get(i).json);

            Context ctx = Program.getAppContext();
            ctx.getSharedPreferences("polyglot.accounts", Context.MODE_PRIVATE).edit().putString("accounts", array.toString()).commit();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
