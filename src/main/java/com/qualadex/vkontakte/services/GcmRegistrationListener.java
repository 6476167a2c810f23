/*
 * API callback bound to a GcmRegistrationService; it ignores success and leaves errors to the base
 * ApiCallback handling.
 */
package com.qualadex.vkontakte.services;

import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiResponse;

class GcmRegistrationListener extends ApiCallback
{

    final GcmRegistrationService service;

    GcmRegistrationListener(GcmRegistrationService gcmregistrationservice)
    {
        service = gcmregistrationservice;
    }

    @Override
    public void onComplete(ApiResponse apiresponse)
    {
    }

    @Override
    public void onError(ApiError apierror)
    {
        super.onError(apierror);
    }
}
