/*
 * Handles the two broadcasts the call scheduler sends. The alarm posts the ringing notification
 * and then arms the next saved time. Decline removes the notification, and any other action is
 * ignored.
 */
package tech.ralrolia.terminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Rings on the armed alarm, then arms the next saved time; takes the ring down on Decline. */
public class KavixCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // A null or unknown action matches neither branch, because equals is called on the
        // constants.
        String action = intent.getAction();
        if (KavixCallScheduler.ACTION_ALARM.equals(action)) {
            KavixCallScheduler.showIncoming(c);
            // The time that just fired is no longer ahead, so the next one is armed.
            KavixCallScheduler.armNext(c);
        } else if (KavixCallScheduler.ACTION_DECLINE.equals(action)) {
            KavixCallScheduler.cancelIncoming(c);
        }
    }
}
