package com.qualadex.vkontakte.error;

import com.qualadex.vkontakte.api.ApiError;

public class ApiException extends Exception {

    ApiError error;


    //region Constructors
    public ApiException(int errorCode, String errorMsg) {
        this(new ApiError(errorCode, errorMsg));
    }


    public ApiException(int errorCode, String errorMsg, Exception inner) {
        this(new ApiError(errorCode, errorMsg), inner);
    }

    public ApiException(ApiError error) {
        this(error, null);
    }


    /**
     * Every constructor ends here. The message comes from the ApiError, which must be non-null, and
     * inner may be null.
     */
    public ApiException(ApiError error, Exception inner) {
        super(error.getErrorMessage(), inner);
        this.error = error;
    }
    //endregion


    public ApiError getError() {
        return error;
    }
}
