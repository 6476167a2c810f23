package com.qualadex.vkontakte.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.api.ui.CaptchaDialog;
import com.qualadex.vkontakte.error.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of an API method: its name and parameters go to <api host>/method/<name> with the
 * session's access token and the API version, on a background thread. The answer comes back to the
 * callback on the main thread, as an ApiResponse or an ApiError.
 */
public class ApiRequest {

    public enum HttpMethod {GET, POST}

    /**
     * What a request reports to. The request calls onSuccess or onFailure; by default onSuccess hands
     * on to onResponse and that to onComplete, and onFailure to onError, so a caller overrides the
     * one it names.
     */
    public static abstract class ApiCallback {
        public void onSuccess(ApiResponse response) throws JSONException {
            onResponse(response);
        }

        public void onResponse(ApiResponse response) throws JSONException {
            onComplete(response);
        }

        public void onComplete(ApiResponse response) throws JSONException {
        }

        public void onFailure(ApiError error) {
            onError(error);
        }

        public void onError(ApiError error) {
            Log.w("ApiRequest", (error.request != null ? error.request.method : "") + ": " + error.errorCode
                    + (error.apiError != null ? "/" + error.apiError.errorCode : "") + " " + error.getErrorMessage());
        }
    }

    private static final Executor executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final String method;
    public final ApiParams params;
    public final HttpMethod httpMethod;
    private volatile boolean cancelled;

    public ApiRequest(String method) {
        this(method, null);
    }

    public ApiRequest(String method, ApiParams params) {
        this(method, params, HttpMethod.GET);
    }

    public ApiRequest(String method, ApiParams params, HttpMethod httpMethod) {
        this.method = method;
        this.params = params != null ? params : new ApiParams();
        this.httpMethod = httpMethod;
    }

    /**
     * Sends the request and drops the answer.
     */
    public void execute() {
        execute(null);
    }

    public void execute(ApiCallback callback) {
        execute(callback, true);
    }

    /**
     * @param showDialogs whether a captcha or a validation the API asks for is shown to the user,
     *                    whose answer repeats the request; without it the error goes to the callback
     */
    public void execute(final ApiCallback callback, final boolean showDialogs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = send();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, callback, showDialogs);
                    }
                });
            }
        });
    }

    /**
     * The request as a bolts task: its result is the ApiResponse, a failure is an ApiException that
     * holds the ApiError.
     */
    public Task<ApiResponse> asTask() {
        final TaskCompletionSource<ApiResponse> source = new TaskCompletionSource<>();
        execute(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                source.setResult(response);
            }

            @Override
            public void onFailure(ApiError error) {
                source.setError(new ApiException(error));
            }
        }, false);
        return source.getTask();
    }

    /**
     * Sends the request on the calling thread, which must not be the main thread.
     */
    public ApiResponse executeSync() throws ApiException {
        Object result = send();
        if (result instanceof ApiError) {
            throw new ApiException((ApiError) result);
        }
        return (ApiResponse) result;
    }

    /**
     * A cancelled request still runs, but its callback is not called.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs on the background thread; returns an ApiResponse or an ApiError.
     */
    private Object send() {
        ApiParams all = new ApiParams();
        all.putAll(params);
        if (Session.getAccessToken() != null) {
            all.put("access_token", Session.getAccessToken());
        }
        all.put("v", Session.API_VERSION);
        String query = Utils.toEncodedQueryString(all);
        String url = Settings2.getApiHost() + "/method/" + method;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(httpMethod == HttpMethod.GET ? url + "?" + query : url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            if (httpMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            JSONObject json = new JSONObject(readText(connection.getInputStream()));
            JSONObject error = json.optJSONObject("error");
            return error != null ? ApiError.fromJson(this, error) : new ApiResponse(this, json);
        } catch (IOException | JSONException e) {
            ApiError error = new ApiError(ApiError.REQUEST_FAILED, e.toString());
            error.request = this;
            return error;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Runs on the main thread. A refused token tells the session's login listener; a captcha or a
     * validation, where dialogs are allowed and an activity is showing, is shown before the callback
     * hears of it: the captcha in its dialog, the validation's page in AuthActivity.
     */
    private void deliver(Object result, final ApiCallback callback, final boolean showDialogs) {
        if (cancelled) {
            return;
        }
        if (result instanceof ApiResponse) {
            if (callback != null) {
                try {
                    callback.onSuccess((ApiResponse) result);
                } catch (JSONException e) {
                    ApiError error = new ApiError(ApiError.REQUEST_FAILED, e.toString());
                    error.request = this;
                    callback.onFailure(error);
                }
            }
            return;
        }
        final ApiError error = (ApiError) result;
        if (error.apiError != null && error.apiError.errorCode == ApiError.CODE_AUTHORIZATION_FAILED) {
            Session.onTokenRefused();
        }
        if (error.apiError != null && showDialogs && Session.getCurrentActivity() != null
                && (error.apiError.errorCode == ApiError.CODE_CAPTCHA_NEEDED && error.apiError.captchaSid != null
                || error.apiError.errorCode == ApiError.CODE_VALIDATION_REQUIRED && error.apiError.redirectUri != null)) {
            final ApiError captcha = error.apiError;
            captcha.listener = new ApiError.CaptchaListener() {
                @Override
                public void submit(String answer) {
                    if (captcha.errorCode == ApiError.CODE_CAPTCHA_NEEDED) {
                        params.put("captcha_sid", captcha.captchaSid);
                        params.put("captcha_key", answer);
                    }
                    execute(callback, showDialogs);
                }

                @Override
                public void cancel() {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            };
            if (captcha.errorCode == ApiError.CODE_VALIDATION_REQUIRED)
                Session.startValidation(captcha);
            else
                new CaptchaDialog(captcha).show();
            return;
        }
        if (callback != null) {
            callback.onFailure(error);
        }
    }
}
