package com.qualadex.vkontakte.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.qualadex.vkontakte.api.model.User;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import apistub.ApiStub;

/**
 * Calls through Session's method groups and ApiRequest to the API stand-in, answered on the main
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestTest {
    private ApiStub stub;
    private ApiResponse response;
    private ApiError error;
    private boolean tokenRefused;

    private final ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
        @Override
        public void onResponse(ApiResponse r) {
            response = r;
        }

        @Override
        public void onError(ApiError e) {
            error = e;
        }
    };

    @Before
    public void setUp() {
        stub = ApiStub.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_api_host", stub.url()).commit();
        Session.init(app, "friends");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** logs in with a token, as AuthActivity's result hands it over */
    private void logIn(String token) {
        Intent data = new Intent().putExtra("token-data", "access_token=" + token + "&expires_in=0&user_id=1");
        Session.handleActivityResult(null, Session.AUTH_REQUEST_CODE, Activity.RESULT_OK, data);
        Session.setLoginListener(new StepCallbacks() {
            public void onPrepare() { tokenRefused = true; }
            public void onComplete() { }
            public void onError() { }
        });
    }

    private void await() throws InterruptedException {
        for (int i = 0; i < 500 && response == null && error == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void usersGetIsParsedIntoUser() throws Exception {
        logIn(stub.token());
        Session.users.getUsers(Collections.singletonList(2L), "status").execute(callback);
        await();
        assertNotNull(String.valueOf(error), response);
        User user = new User(response.json.getJSONArray("response").getJSONObject(0));
        assertEquals(2, user.id);
        assertEquals("Boris", user.firstName);
        assertEquals("On the road", user.status);
    }

    @Test
    public void refusedTokenReachesTheCallbackAsApiErrorAndTheLoginListener() throws Exception {
        logIn("not-a-token");
        Session.users.getUser(2, null).execute(callback);
        await();
        assertNotNull(error);
        assertEquals(ApiError.API_ERROR, error.errorCode);
        assertEquals(ApiError.CODE_AUTHORIZATION_FAILED, error.apiError.errorCode);
        assertTrue(tokenRefused);
    }
}
