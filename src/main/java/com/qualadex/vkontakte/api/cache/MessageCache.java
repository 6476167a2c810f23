/*
 * Persists chat messages on disk per dialog: each dialog id is a DiskCache key whose value is a
 * Parcel holding a message count followed by that many message JSON strings. Each call reads the
 * whole dialog, changes it in a LongSparseArray keyed by message id, and writes it back. An
 * in-memory map from message id to peer id, rebuilt at construction by reading every stored
 * dialog, lets deleteMessage find a message's dialog from its id alone.
 */
package com.qualadex.vkontakte.api.cache;

import android.os.Parcel;

import androidx.collection.LongSparseArray;

import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.disk.DiskCache;
import com.qualadex.vkontakte.api.model.Message;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MessageCache {

    // Class for cache messages
    // Cache is stored on the disk

    // Cache holds only 100 newest messages for every dialog

    private DiskCache diskCache;
    /**
     * Maps message id to peerId; only loadIndex and addMessage add entries.
     */
    private HashMap<Long, Long> dialogIndex;

    public MessageCache() {
        loadIndex();
    }

    private void loadIndex() {
        try {
            // The directory name includes the session user id, so each account has its own message
            // store.
            diskCache = DiskCache.open(new File(Session.getContext().getCacheDir(), "messages" + Session.getUserId()), 1, 1, 8 * 1024 * 1024);
            dialogIndex = new HashMap<>();
            ArrayList<String> dialogs = new ArrayList<>(diskCache.getKeys());
            for (String dialogId : dialogs) {
                LongSparseArray<Message> dialog = readDialog(dialogId);
                if (dialog == null) continue;
                for (int i = 0 ; i < dialog.size(); i++) {
                    Message msg = dialog.valueAt(i);
                    dialogIndex.put(msg.id, msg.peerId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing key or any read or parse error yields an empty or partly
     * filled array, and messages flagged deleted are left out.
     */
    private LongSparseArray<Message> readDialog(String dialogId) {
        LongSparseArray<Message> dialog = new LongSparseArray<>();
        Parcel parcel = Parcel.obtain();
        try {
            DiskCache.Snapshot snapshot = diskCache.get(dialogId);
            if (snapshot == null) return dialog;
            InputStream stream = snapshot.getInputStream(0);
            int size = stream.available();
            byte[] temp = new byte[size];
            stream.read(temp);
            stream.close();
            // setDataPosition(0) rewinds after unmarshall, so readInt starts at the count written
            // by writeDialog.
            parcel.unmarshall(temp, 0, size);
            parcel.setDataPosition(0);
            int count = parcel.readInt();
            for (int i = 0; i < count; i++) {
                String json = parcel.readString();
                Message msg = new Message(new JSONObject(json));
                if (msg.deleted) continue;
                dialog.put(msg.id, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            parcel.recycle();
        }
        return dialog;
    }

    private void writeDialog(String dialogId, LongSparseArray<Message> dialog) {
        Parcel parcel = Parcel.obtain();
        try {
            // Must match the layout readDialog expects: the count first, then one JSON string per
            // message in ascending id order.
            parcel.writeInt(dialog.size());
            for (int i = 0; i < dialog.size(); i++) {
                Message message = dialog.valueAt(i);
                parcel.writeString(message.json.toString());
            }
            DiskCache.Editor editor = diskCache.edit(dialogId);
            // A null editor means nothing is written and the call returns quietly.
            if (editor != null) {
                OutputStream stream = editor.newOutputStream(0);
                stream.write(parcel.marshall());
                stream.flush();
                stream.close();
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            parcel.recycle();
        }
    }

    public void clearAll() {
        try {
            diskCache.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Message getMessage(long dialogId, long messageId) {
        try {
            LongSparseArray<Message> dialog = readDialog(Long.toString(dialogId));
            if (dialog == null) return null;
            return dialog.get(messageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public LongSparseArray<Message> getDialog(long dialogId) {
        return readDialog(Long.toString(dialogId));
    }

    public void addMessage(long dialogId, Message newMessage) {
        try {
            LongSparseArray<Message> dialog = readDialog(Long.toString(dialogId));
            if (dialog == null) {
                dialog = new LongSparseArray<>();
            }
            dialog.put(newMessage.id, newMessage);
            // LongSparseArray keeps keys ascending, so removeAt(0) drops the lowest message id;
            // with 100 stored and one new higher id, the 101 entries lose the lowest one.
            while (dialog.size() > 100) {
                dialog.removeAt(0);
            }
            writeDialog(Long.toString(dialogId), dialog);
            // Indexed by the message's own peerId, not the dialogId argument; deleteMessage later
            // reads the dialog stored under that peerId.
            dialogIndex.put(newMessage.id, newMessage.peerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteMessage(long messageId) {
        try {
            // Only messages seen by loadIndex or addMessage can be found; any other id returns
            // without change.
            Long dialogId = dialogIndex.get(messageId);
            if (dialogId == null) return;
            LongSparseArray<Message> dialog = readDialog(Long.toString(dialogId));
            if (dialog == null) return;
            Message message = dialog.get(messageId);
            if (message == null) return;
            dialog.remove(messageId);
            writeDialog(Long.toString(dialogId), dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored dialog with exactly the given messages, without trimming to 100 or
     * updating dialogIndex.
     */
    public void saveDialog(long dialogId, LongSparseArray<Message> dialog) {
        writeDialog(Long.toString(dialogId), dialog);
    }
}
