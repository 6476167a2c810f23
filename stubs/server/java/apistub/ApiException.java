/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * An API error: its code and message, answered as {"error": {"error_code", "error_msg", "request_params"}}
 * with what more it holds (a captcha's sid and picture, a validation's page).
 */
package apistub;

import org.json.JSONObject;

final class ApiException extends Exception {
    final int code;
    final JSONObject more = new JSONObject();

    ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** error 100, the API's answer to a missing or wrong parameter */
    static ApiException param(String what) {
        return new ApiException(100, "One of the parameters specified was missing or invalid: " + what);
    }
}
