package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiStub;
import apistub.Host;

/** What the conversation tests do as a person would: open, find rows, tap, long-press, menus, dialogs. */
final class ChatScreens {
    private ChatScreens() {
    }

    /** Delivers the screens the program opened and gives the one shown, waiting for its content. */
    static Fragment shown(ActivityController<? extends Activity> controller) throws Exception {
        Host.followIntents(controller);
        return ((AppCompatActivity) controller.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The toolbar's item, as the fragment put it in the menu. */
    static MenuItem item(Activity activity, int id) throws Exception {
        Host.idle(100);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The list's row that shows the text, waiting for the list to show it. */
    static View row(RecyclerView list, String text) throws Exception {
        View[] found = new View[1];
        Host.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (Host.texts(list.getChildAt(i)).toString().contains(text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        }, 5000);
        if (found[0] == null) throw new AssertionError(text + " not in " + Host.texts(list));
        return found[0];
    }

    /** A finger's tap on a view inside a row of the list. */
    static void tapOn(RecyclerView list, View view) throws Exception {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }

    /** A finger held on the row until the list takes it as a long press. */
    static void longPress(RecyclerView list, View row) throws Exception {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(800);
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() throws Exception {
        Host.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** The stored message from the user to the peer with the text, or null. */
    static JSONObject message(ApiStub stub, long from, long to, String text) throws Exception {
        synchronized (stub.store()) {
            JSONArray all = stub.store().getJSONArray("messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (m.optLong("from_id") == from && m.optLong("to") == to && m.optString("text").equals(text)) return m;
            }
            return null;
        }
    }
}
