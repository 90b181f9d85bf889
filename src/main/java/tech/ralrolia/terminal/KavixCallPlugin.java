/*
 * Exposes the call scheduler to JavaScript as a Capacitor plugin and passes an Answer tap back to
 * the web layer. Plugin methods save the ring times and notification text through
 * KavixCallScheduler, arm the alarm, and resolve with a status object holding permission and
 * capability flags plus the next ring time. When the call notification opens or reopens the
 * activity, fromIntent records the action in the static pending field. handleOnNewIntent then
 * emits callAnswered, and consumeLaunch lets a page that started cold read and clear the same
 * value.
 */
package tech.ralrolia.terminal;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Capacitor bridge for the daily 15-minutes-before-market "call".
 *
 * JS → native:  schedule(times) · cancel() · requestNotifications()
 *               openFullScreenSettings() · consumeLaunch()
 * native → JS:  callAnswered { action }   (user tapped Answer on the ring)
 */
@CapacitorPlugin(
    name = "KavixCall",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class KavixCallPlugin extends Plugin {
    // Action from the launching intent, kept until JS consumes it.
    private static String pending = null;

    /** Called from MainActivity#onCreate / onNewIntent with the incoming Intent. */
    static void fromIntent(MainActivity a, Intent intent) {
        // A null intent, or one without the call extra, leaves pending as it was.
        if (intent == null) return;
        if ("report".equals(intent.getStringExtra(KavixCallScheduler.EXTRA_CALL))) {
            // Removing the extra means a second pass over this same Intent object sets nothing and
            // cancels nothing.
            intent.removeExtra(KavixCallScheduler.EXTRA_CALL);
            pending = "report";
            // Answering stops the ringing notification.
            KavixCallScheduler.cancelIncoming(a);
            // Take the call screen: show beside the keyguard so it can be
            // answered without unlocking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                a.setShowWhenLocked(true);
                a.setTurnScreenOn(true);
            }
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // MainActivity runs fromIntent before the bridge forwards the intent, so pending is
        // already set by the time this runs.
        if (pending != null) {
            JSObject data = new JSObject();
            data.put("action", pending);
            // The true argument asks Capacitor to hold the event until a listener is registered.
            notifyListeners("callAnswered", data, true);
        }
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        JSArray arr = call.getArray("times", new JSArray());
        List<Long> times = new ArrayList<>();
        try {
            // At most the first 60 entries are read. An entry that cannot be read as a long
            // throws, and the call is rejected before anything is saved, so the old list and alarm
            // stay as they were.
            for (int i = 0; i < arr.length() && i < 60; i++) {
                times.add(arr.getLong(i));
            }
        } catch (Exception e) {
            call.reject("bad times");
            return;
        }
        // Saving replaces the whole stored list along with the title and body.
        KavixCallScheduler.save(getContext(), times,
                call.getString("title", "KAVIX AI is calling"),
                call.getString("body", "Daily market report"));
        // This returns 0 when no time is ahead, and then nothing is armed.
        long next = KavixCallScheduler.armNext(getContext());
        JSObject out = status();
        // scheduled counts every entry kept, past times included, while next is the time armNext
        // actually armed.
        out.put("scheduled", times.size());
        out.put("next", next);
        call.resolve(out);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        KavixCallScheduler.cancel(getContext());
        call.resolve(status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    private JSObject status() {
        JSObject out = new JSObject();
        // Below API 33 posting notifications needs no runtime grant, so the flag is true there.
        boolean notif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
        out.put("notifications", notif);
        out.put("exact", KavixCallScheduler.canExact(getContext()));
        out.put("fullScreen", KavixCallScheduler.canFullScreen(getContext()));
        out.put("next", KavixCallScheduler.next(getContext()));
        return out;
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The permission result goes to notifCallback, which resolves this same call.
            requestPermissionForAlias("notifications", call, "notifCallback");
        } else {
            call.resolve(status());
        }
    }

    @PermissionCallback
    private void notifCallback(PluginCall call) {
        // Resolves with a fresh status whether or not the user granted, so the caller reads the
        // notifications flag to learn the outcome.
        call.resolve(status());
    }

    /** Opens the full-screen-intent pane (API 34+) or the app's notification settings. */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
        // A failed launch is ignored, and the status returned shows the state from before the user
        // changes anything in settings.
        call.resolve(status());
    }

    /** Returns the pending launch action (if the app was opened by Answer) and clears it. */
    @PluginMethod
    public void consumeLaunch(PluginCall call) {
        JSObject out = new JSObject();
        // action is null when the app was not opened by Answer or the value was already consumed.
        out.put("action", pending);
        pending = null;
        call.resolve(out);
    }

    /** Adds a ring {seconds} from now (at least 5) to the saved times and re-arms. */
    @PluginMethod
    public void ringIn(PluginCall call) {
        int seconds = call.getInt("seconds", 60);
        List<Long> times = KavixCallScheduler.times(getContext());
        // Seconds below 5 are raised to 5: seconds 2 gives now + 5000 ms, and the default 60 gives
        // now + 60000 ms. Earlier saved times stay in the list.
        times.add(System.currentTimeMillis() + Math.max(5, seconds) * 1000L);
        // Title and body fall back to the defaults when omitted, which overwrites any text saved
        // by schedule.
        KavixCallScheduler.save(getContext(), times,
            call.getString("title", "KAVIX AI is calling"),
            call.getString("body", "Daily market report"));
        JSObject out = status();
        // Replaces the next from status with the time armNext just armed.
        out.put("next", KavixCallScheduler.armNext(getContext()));
        call.resolve(out);
    }
}
