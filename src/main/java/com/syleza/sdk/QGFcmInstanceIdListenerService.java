/*
 * Passes every Firebase token-refresh callback to Utility.registerFcmToken with the application
 * context.
 */
package com.syleza.sdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class QGFcmInstanceIdListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Utility.registerFcmToken(getApplicationContext());
    }
}
