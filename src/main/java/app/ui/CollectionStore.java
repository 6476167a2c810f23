/*
 * Keeps the current user's list of Collection2 items in the file cache under a per-user key, and
 * mirrors each change into Session.storage under col_ and the id. Every change reloads the whole
 * list, edits it, stores it back and sends the collections intent.
 */
package app.ui;

import android.content.Intent;

import java.util.List;
import java.util.Locale;

import app.core.ListUtils;
import app.core.Session;
import app.resources.IntentSender;
import app.vk.model.Collection2;

public class CollectionStore {

    /**
     * Replaces the item with the same id or appends it. For example, id 42 is written to storage
     * as col_42, and Locale.ENGLISH keeps those digits ASCII whatever the device locale.
     */
    public static void saveCollection(Collection2 collection) {
        List<Collection2> items = loadCollections();
        int pos = ListUtils.indexOfId(items, collection.id);
        if (pos == -1) {
            items.add(collection);
        } else {
            items.set(pos, collection);
        }
        storeCollections(items);
        IntentSender.send(new Intent("polyglot.vk.collections.my"));
        Session.storage.set(String.format(Locale.ENGLISH, "col_%d", collection.id), collection.json.toString(), false).execute();
    }


    public static void removeCollection(Collection2 collection) {
        List<Collection2> items = loadCollections();
        int pos = ListUtils.removeById(items, collection.id);
        // A result of -1 is taken as no match, so nothing is stored, sent or cleared.
        if (pos == -1) {
            return;
        }
        storeCollections(items);
        IntentSender.send(new Intent("polyglot.vk.collections.my"));
        Session.storage.set(String.format(Locale.ENGLISH, "col_%d", collection.id), null, false).execute();
    }


    public static Collection2 findCollection(long id) {
        List<Collection2> items = loadCollections();
        return ListUtils.findById(items, id);
    }


    private static String storageKey() {
        return "my_collections" + Session.getUserId();
    }


    public static List<Collection2> loadCollections() {
        return app.cache.CacheManager.getFileCache().loadList(storageKey(), Collection2.class);
    }


    public static void storeCollections(List<Collection2> items) {
        app.cache.CacheManager.getFileCache().saveList(storageKey(), items);
    }
}
