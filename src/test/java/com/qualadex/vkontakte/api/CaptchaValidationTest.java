package com.qualadex.vkontakte.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;
import com.qualadex.vkontakte.util.Navigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apistub.Host;

/** Job 1: a call that the API answers with a captcha or a validation is answered by the user and repeated, here the profile's "add to favourites". */
public class CaptchaValidationTest extends SignedIn {
    /** Marks fave.addUser in the stand-in's list for the check and taps "add to favourites" on user 5's profile. */
    private void addToFavourites(String check) throws Exception {
        synchronized (stub.store()) {
            stub.store().put(check, new JSONArray().put("fave.addUser"));
        }
        Navigator.openUser(5, false);
        Host.followIntents(controller);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(Host.until(() -> toolbar.getMenu().findItem(R.id.fave) != null && toolbar.getMenu().findItem(R.id.fave).isVisible(), 3000));
        MenuItem fave = toolbar.getMenu().findItem(R.id.fave);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ; // the screens opened so far
        shown().onOptionsItemSelected(fave);
    }

    private boolean faved() {
        synchronized (stub.store()) {
            JSONArray faves = stub.store().optJSONArray("users").optJSONObject(0).optJSONArray("fave_users");
            return faves != null && faves.toString().contains("5");
        }
    }

    @Test
    public void aCaptchaIsAnsweredInItsDialogAndTheCallRepeated() throws Exception {
        addToFavourites("captcha_for");
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.captchaAnswer) != null, 3000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.until(() -> dialog.findViewById(ViewIds.imageView).getVisibility() == View.VISIBLE, 3000));
        assertFalse(faved());
        String key;
        synchronized (stub.store()) {
            JSONObject captchas = stub.store().getJSONObject("captchas");
            key = captchas.getString(captchas.keys().next());
        }
        ((EditText) dialog.findViewById(ViewIds.captchaAnswer)).setText(key);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.until(this::faved, 3000));
    }

    @Test
    public void aValidationPassesItsPageAndTheCallRepeats() throws Exception {
        addToFavourites("validation_for");
        assertTrue(Host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 3000));
        assertFalse(faved());
        assertTrue(Host.signIn(controller));
        assertTrue(Host.until(this::faved, 3000));
    }
}
