/*
 * Receives GCM push messages and, once the SDK is initialized, forwards those from the expected
 * sender to the popup service. The "message" payload is put under the "envelop" extra of one
 * intent that is both started as a service and sent as a local broadcast.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class KonectNotificationsListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Messages arriving before initialization are dropped without any report.
        if (Sdk.isInitialized()) {
            try {
                // Messages from any other sender are ignored.
                boolean isKonect = from.equals("YOUR_GCM_SENDER_ID");
                if (isKonect) {
                    String envelope = data.getString("message");

                    Context context = getApplicationContext();
                    Intent launchIntent = new Intent(context, KonectNotificationsPopupService.class);
                    launchIntent.setAction("com.lanvanex.konect.sdk.launch_from_remote_notification");
                    launchIntent.putExtra("envelop", envelope);
                    context.startService(launchIntent);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    lbm.sendBroadcast(launchIntent);

                }
            } catch (Throwable e) {
                // Catching Throwable keeps a malformed push, such as one with a null sender, from
                // crashing the service.
                UnexpectedExceptionHandler.handleUnexpectedClientException(e);
            }
        }
    }
}
