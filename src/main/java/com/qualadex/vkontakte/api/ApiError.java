package com.qualadex.vkontakte.api;

import org.json.JSONObject;

/**
 * Why a request failed. An error the API answered with has errorCode API_ERROR and carries the
 * API's own error, with its code, in apiError; REQUEST_FAILED means no usable answer came (network,
 * HTTP status or unreadable JSON).
 */
public class ApiError {
    public static final int API_ERROR = -101;
    public static final int REQUEST_FAILED = -105;

    public static final int CODE_AUTHORIZATION_FAILED = 5;
    public static final int CODE_CAPTCHA_NEEDED = 14;
    public static final int CODE_VALIDATION_REQUIRED = 17;

    public ApiRequest request;
    public int errorCode;
    public String errorMessage;
    public ApiError apiError;
    public String captchaSid;
    public String captchaUrl;
    public String redirectUri;
    /**
     * Set while a captcha dialog or a validation page shows this error: the answer repeats the
     * request, a cancel hands the error on to the request's callback.
     */
    public CaptchaListener listener;

    public interface CaptchaListener {
        void submit(String answer);

        void cancel();
    }

    public ApiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Reads the API's {"error_code", "error_msg", "captcha_sid", "captcha_img", "redirect_uri"} object into an
     * API_ERROR that holds it.
     */
    static ApiError fromJson(ApiRequest request, JSONObject json) {
        ApiError inner = new ApiError(json.optInt("error_code"), json.optString("error_msg"));
        inner.request = request;
        inner.captchaSid = json.optString("captcha_sid", null);
        inner.captchaUrl = json.optString("captcha_img", null);
        inner.redirectUri = json.optString("redirect_uri", null);
        ApiError error = new ApiError(API_ERROR, inner.errorMessage);
        error.request = request;
        error.apiError = inner;
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void submitCaptcha(String answer) {
        listener.submit(answer);
    }
}
