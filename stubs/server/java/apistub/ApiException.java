/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * An API error: its code and message, answered as {"error": {"error_code", "error_msg", "request_params"}}.
 */
package apistub;

final class ApiException extends Exception {
    final int code;

    ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** error 100, the API's answer to a missing or wrong parameter */
    static ApiException param(String what) {
        return new ApiException(100, "One of the parameters specified was missing or invalid: " + what);
    }
}
