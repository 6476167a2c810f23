package com.qualadex.vkontakte.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.qualadex.vkontakte.AppSettings;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.Request;
import com.qualadex.vkontakte.api.ApiResponse;

public class GcmRegistrationService extends IntentService {
    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking network call; IntentService runs it off the main thread, and failures are
            // swallowed below, leaving the old token in place.
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);

            // An empty token is neither stored nor sent, so the server keeps whatever it had
            // before.
            if (!TextUtils.isEmpty(token)) {
                getSharedPreferences("gcm", Context.MODE_PRIVATE)
                        .edit()
                        .putString("token", token)
                        .commit();

                // Runs after the token is saved locally, so the stored value does not depend on
                // server registration succeeding; registration errors are ignored.
                Session.accountMethods.registerDevice(token, AppSettings.getDeviceId())
                        .execute(new Request.Listener() {
                            @Override
                            public void onComplete(Response response) {
                                super.onComplete(response);
                            }

                            @Override
                            public void onError(ApiError error) {

                            }
                        }, false);
            }

        } catch (Exception e) {
        }
    }
}
