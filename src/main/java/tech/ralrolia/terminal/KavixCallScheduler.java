/*
 * Keeps the ring times and the call text in private shared preferences, arms one alarm for the
 * earliest future time, and posts the ringing call-style notification. save writes the list and
 * next picks the earliest time after now. armNext cancels and re-sets a single PendingIntent, so
 * only one alarm is pending at a time. showIncoming builds the notification, and its tap,
 * full-screen and Answer actions all open MainActivity with the call extra, while Decline
 * broadcasts to KavixCallReceiver. cancel clears the alarm, the stored times and any ringing
 * notification.
 */
package tech.ralrolia.terminal;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The KAVIX AI daily "call": stores the ring times, arms an alarm for the next
 * one and posts a ringing, call-style notification.
 */
public final class KavixCallScheduler {
    private KavixCallScheduler() {}

    static final String ACTION_ALARM = "tech.ralrolia.terminal.DAILY_CALL";
    static final String ACTION_DECLINE = "tech.ralrolia.terminal.DAILY_CALL_DECLINE";
    /**
     * A MainActivity launch that carries this extra with the value report is handled as an
     * answered call.
     */
    static final String EXTRA_CALL = "kx_call";
    /**
     * Posting and cancelling use the same id, so at most one call notification shows at a time.
     */
    static final int NOTIF_ID = 4242;
    /**
     * Android fixes a channel's sound and vibration once it is created, so changing them needs a
     * new channel id.
     */
    static final String CHANNEL = "kavix_daily_call_v1";
    static final String PREFS = "kx_daily_call";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- storage ------------------------------------------------------------

    static void save(Context c, List<Long> times, String title, String body) {
        // Stored as comma-joined millisecond timestamps: [1000, 2500] becomes 1000,2500, and an
        // empty list stores an empty string.
        StringBuilder sb = new StringBuilder();
        for (Long t : times) {
            if (sb.length() > 0) sb.append(',');
            sb.append(t);
        }
        // apply writes to disk in the background, but reads in this process see the new values at
        // once.
        prefs(c).edit()
            .putString("times", sb.toString())
            .putString("title", title)
            .putString("body", body)
            .apply();
    }

    static List<Long> times(Context c) {
        List<Long> out = new ArrayList<>();
        String s = prefs(c).getString("times", "");
        if (s == null || s.isEmpty()) return out;
        // Each piece is trimmed and parsed, and a piece that is not a number is skipped instead of
        // failing the whole list.
        for (String part : s.split(",")) {
            try {
                out.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /** Earliest occurrence still in the future, or 0. */
    static long next(Context c) {
        // Times up to now count as past, so a ringIn of 5s is still armed. 0 means none.
        long floor = System.currentTimeMillis();
        long best = 0;
        for (long t : times(c)) {
            // Example: with now at 1000 and times [500, 3000, 2000], the result is 2000, and a
            // time equal to now is skipped.
            if (t > floor && (best == 0 || t < best)) best = t;
        }
        return best;
    }

    // ---- arming -------------------------------------------------------------

    private static PendingIntent alarmIntent(Context c) {
        Intent i = new Intent(c, KavixCallReceiver.class).setAction(ACTION_ALARM);
        // The fixed request code 3, with the same component and action each time, yields a
        // PendingIntent matching the earlier one, which lets cancel remove a previous alarm.
        return PendingIntent.getBroadcast(c, 3, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean canExact(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms());
    }

    /** Arms the alarm for the next occurrence. Returns its time, or 0 if none. */
    static long armNext(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        PendingIntent pi = alarmIntent(c);
        // Cancelling first removes the old alarm even when no future time remains.
        am.cancel(pi);
        long at = next(c);
        if (at == 0) return 0;
        // Below API 23 setExact is used. From 23 on, setExactAndAllowWhileIdle also fires in Doze
        // when exact alarms are permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        } else if (canExact(c)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            // Exact alarms not allowed: fire within a 60s window instead.
            am.setWindow(AlarmManager.RTC_WAKEUP, at, 60_000, pi);
        }
        return at;
    }

    static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(alarmIntent(c));
        // Only times is removed, so title and body stay stored for the next save.
        prefs(c).edit().remove("times").apply();
        cancelIncoming(c);
    }

    // ---- full screen --------------------------------------------------------

    /** Can this app use the full-screen (show-on-lock-screen) intent? */
    static boolean canFullScreen(Context c) {
        // Before API 34 full-screen intents need no user grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    // ---- the ring -----------------------------------------------------------

    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left as it is, so edits to the settings below reach only installs
        // that do not have the channel yet.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "KAVIX AI daily market call",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Rings once a day, 15 minutes before the US market opens, with your KAVIX AI daily report.");
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        // The pattern alternates wait and buzz times in milliseconds: start at once, then three
        // 800 ms buzzes separated by 600 ms pauses.
        ch.setVibrationPattern(new long[] { 0, 800, 600, 800, 600, 800 });
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static void showIncoming(Context c) {
        ensureChannel(c);
        String title = prefs(c).getString("title", "KAVIX AI is calling");
        // These defaults apply when nothing has been saved yet.
        String body = prefs(c).getString("body", "Daily market report — the US market opens in 15 minutes");

        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity, so the extra arrives through
        // onNewIntent instead of in a new instance.
        Intent open = new Intent(c, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_CALL, "report")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Each PendingIntent here and in alarmIntent has its own request code (1, 2 and 3). The
        // one built here serves as the tap action, the full-screen intent and the Answer button.
        PendingIntent contentPi = PendingIntent.getActivity(c, 1, open, flags);
        Intent decline = new Intent(c, KavixCallReceiver.class).setAction(ACTION_DECLINE);
        PendingIntent declinePi = PendingIntent.getBroadcast(c, 2, decline, flags);

        // PRIORITY_MAX + setFullScreenIntent is the classic alarm/call contract:
        // heads-up / lock-screen takeover. On API 34+ this additionally requires
        // the user's manage-full-screen-intent grant (see canFullScreen()).
        Notification n = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(45_000)
                .setContentIntent(contentPi)
                .setFullScreenIntent(contentPi, true)
                // Pre-O path: no channel in the picture, play it ourselves.
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[] { 0, 800, 600, 800, 600, 800 })
                .addAction(0, "Decline", declinePi)
                .addAction(0, "Answer", contentPi)
                .build();
        // FLAG_INSISTENT: loop the sound until answered/declined/timeout.
        n.flags |= Notification.FLAG_INSISTENT;
        try {
            // On API 33+ without the notification grant, posting can throw. Catching it keeps the
            // alarm path from crashing, and the 45 s timeout set above ends the ring otherwise.
            NotificationManagerCompat.from(c).notify(NOTIF_ID, n);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS revoked — nothing to show.
        }
    }

    static void cancelIncoming(Context c) {
        // Cancelling an id that is not showing has no effect.
        NotificationManagerCompat.from(c).cancel(NOTIF_ID);
    }
}
