package com.qualadex.vkontakte.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.qualadex.vkontakte.Program;

/**
 * Re-runs registration whenever the instance ID token changes, so the server always holds the
 * current push token.
 */
public class GcmIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Program.getContext().startService(new Intent(Program.getContext(), GcmRegistrationService.class));
    }
}
