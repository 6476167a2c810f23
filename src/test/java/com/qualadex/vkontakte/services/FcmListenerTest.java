package com.qualadex.vkontakte.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.qualadex.vkontakte.R;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiStub;
import apistub.Host;

/** Push: a new token registers the device with the account, and a message push shows its notification and badge. */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerTest {
    private ApiStub stub;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        stub = ApiStub.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Host.startSignedIn(stub);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Runs the main looper alone (the long poll is not started here), until the condition holds. */
    private static boolean idleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Host.idle(50);
        return condition.getAsBoolean();
    }

    @Test
    public void tokenIsRegisteredAndMessagePushIsNotified() throws Exception {
        FcmListener listener = Robolectric.buildService(FcmListener.class).create().get();
        FirebaseInstanceId.setToken("push-token-1");
        listener.onNewToken("push-token-1");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(R.id.fcm_registration_job_id));
        // the job scheduler runs the registration job
        Robolectric.buildService(FcmRegistrationService.class).create().get().onHandleWork(new Intent());
        assertTrue(idleUntil(() -> "push-token-1".equals(stub.store().optJSONArray("users").optJSONObject(0)
                .optJSONObject("devices") == null ? null : stub.store().optJSONArray("users").optJSONObject(0)
                .optJSONObject("devices").optJSONObject("device-1").optString("token"))));

        LongPollServiceTest.sendAs(stub, 3, 1, "Pushed to Anna");
        JSONArray messages = stub.store().getJSONArray("messages");
        long id = messages.getJSONObject(messages.length() - 1).getLong("id");
        Map<String, String> data = new HashMap<>();
        data.put("type", "msg");
        data.put("context", "{\"sender_id\":3,\"msg_id\":" + id + "}");
        data.put("badge", "1");
        listener.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, LongPollService.messagesCount);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(1) != null));
        assertEquals("Pushed to Anna", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
    }
}
