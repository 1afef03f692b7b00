/*
 * Forwards each push to the service while holding a wake lock. The service must release it with
 * the same intent it received.
 */
package com.lordedex.cloud;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lordedex.service.LordedexService;

/**
 * Receives the server's GCM pushes and hands each one to LordedexService, tagged "GCM" in extra
 * "b" with the message's extras (msgType, refCode, ...). The wake lock taken here is released
 * by the service through WakefulHelper once it has handled the message.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, LordedexService.class);
        // The push's extras are copied first, so a push extra named "b" is overwritten by the tag.
        service.putExtras(intent);
        service.putExtra("b", "GCM");
        startWakefulService(context, service);
    }
}
