/*
 * Turns IgawLiveOps on or off in response to two custom broadcast actions: the open action enables
 * the service, and the close action disables it and also destroys any popups it is showing.
 */
package com.draviza.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igaworks.liveops.IgawLiveOps;

public class NightPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches neither branch and is ignored.
        if(intent.getAction() != null && intent.getAction().equals("android.intent.action.NIGHT_PUSH_OPEN")){
            IgawLiveOps.enableService(context, true);
            Log.w("BBGSDK", "IgawLiveOps OPEN");
        }

        if(intent.getAction() != null && intent.getAction().equals("android.intent.action.NIGHT_PUSH_CLOSE")){
            IgawLiveOps.enableService(context, false);
            IgawLiveOps.destroyAllPopups();
            Log.w("BBGSDK", "IgawLiveOps CLOSE");
        }
    }
}
