/*
 * Sends the device's current Firebase token, along with the notification settings JSON, to the
 * account's device registration call as JobIntentService work. enqueueRegistration does nothing
 * when logged out. onHandleWork waits for the instance id task and registers only when that task
 * succeeded.
 */
package com.qualadex.vkontakte.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;

import org.json.JSONException;

public class FcmRegistrationService extends JobIntentService {

    public static void enqueueRegistration() {
        if (!Session.isLoggedIn())
            return;

        // Every enqueue uses the same job id, as JobIntentService requires for one service class.
        JobIntentService.enqueueWork(Program.getAppContext(), FcmRegistrationService.class, R.id.fcm_registration_job_id, new Intent());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            final com.google.android.gms.tasks.Task<InstanceIdResult> idTask = FirebaseInstanceId.getInstance().getInstanceId();
            try {
                // Blocking is fine here because onHandleWork runs on a background thread. A failed
                // lookup shows up as ExecutionException, which is ignored, so the continuation
                // below sees an unsuccessful task and returns without registering. An
                // InterruptedException reaches the outer catch.
                com.google.android.gms.tasks.Tasks.await(idTask);
            } catch (java.util.concurrent.ExecutionException ignored) {
            }
            // The continuation is called directly on the finished task instead of being attached
            // to it, so registration starts on this worker thread.
            new com.google.android.gms.tasks.Continuation<InstanceIdResult, Object>() {
                @Override
                public Object then(@NonNull com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                    if (!task.isSuccessful())
                        return null;

                    String token = task.getResult().getToken();
                    // Both callbacks only defer to the base ApiCallback behaviour.
                    Session.accountMethods.registerDevice(token, Settings2.getNotifySettingsJson(), false).execute(new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(@NonNull ApiResponse response) throws JSONException {
                            super.onSuccess(response);
                        }

                        @Override
                        public void onError(@NonNull ApiError error) {
                            super.onError(error);
                        }
                    }, false);

                    return null;
                }
            }.then(idTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
