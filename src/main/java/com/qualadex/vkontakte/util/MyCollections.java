/*
 * Keeps the current user's list of Collection items in the file cache under a per-user key, and
 * mirrors each change into Session.storage under col_ and the id. Every change reloads the whole
 * list, edits it, stores it back and sends the collections intent.
 */
package com.qualadex.vkontakte.util;

import android.content.Intent;

import java.util.List;
import java.util.Locale;

import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Collection;

public class MyCollections {

    /**
     * Replaces the item with the same id or appends it. For example, id 42 is written to storage
     * as col_42, and Locale.ENGLISH keeps those digits ASCII whatever the device locale.
     */
    public static void save(Collection collection) {
        List<Collection> items = loadCollections();
        int pos = Utils.indexOfById(items, collection.id);
        if (pos == -1) {
            items.add(collection);
        } else {
            items.set(pos, collection);
        }
        storeCollections(items);
        IntentBroadcaster.sendBroadcast(new Intent("polyglot.vk.collections.my"));
        Session.storage.setStorageValue(String.format(Locale.ENGLISH, "col_%d", collection.id), collection.json.toString(), false).execute();
    }


    public static void removeCollection(Collection collection) {
        List<Collection> items = loadCollections();
        int pos = Utils.removeById(items, collection.id);
        // A result of -1 is taken as no match, so nothing is stored, sent or cleared.
        if (pos == -1) {
            return;
        }
        storeCollections(items);
        IntentBroadcaster.sendBroadcast(new Intent("polyglot.vk.collections.my"));
        Session.storage.setStorageValue(String.format(Locale.ENGLISH, "col_%d", collection.id), null, false).execute();
    }


    public static Collection getCollection(long id) {
        List<Collection> items = loadCollections();
        return Utils.findById(items, id);
    }


    private static String storageKey() {
        return "my_collections" + Session.getUserId();
    }


    public static List<Collection> loadCollections() {
        return CacheManager.getFileStorage().readList(storageKey(), Collection.class);
    }


    public static void storeCollections(List<Collection> items) {
        CacheManager.getFileStorage().writeList(storageKey(), items);
    }
}
