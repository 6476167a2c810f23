package com.qualadex.vkontakte.error;

public class ApiException extends Exception {

    VkError error;


    //region Constructors
    public ApiException(int errorCode, String errorMsg) {
        this(new VkError(errorCode, errorMsg));
    }


    public ApiException(int errorCode, String errorMsg, Exception inner) {
        this(new VkError(errorCode, errorMsg), inner);
    }

    public ApiException(VkError error) {
        this(error, null);
    }


    /**
     * Every constructor ends here. The message comes from the VkError, which must be non-null, and
     * inner may be null.
     */
    public ApiException(VkError error, Exception inner) {
        super(error.getErrorMessage(), inner);
        this.error = error;
    }
    //endregion


    public VkError getError() {
        return error;
    }
}
