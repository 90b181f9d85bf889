/*
 * Drives the KavixCall plugin end to end under Robolectric. Each test starts MainActivity through
 * WebPage and posts calls as the page would. It then checks the replies, the shadow AlarmManager's
 * armed alarm, the shadow NotificationManager's notification and the saved preferences. Every time
 * is an offset from the clock reading taken before each test, so moving Robolectric's clock makes
 * saved times come due. The ring helper is the shared path to a live notification for the alarm,
 * Decline and Answer tests.
 */
package tech.ralrolia.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

/** Each plugin method and the ring from their start: calls through the bridge, the alarm and the notification's intents as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's System.currentTimeMillis() follows Robolectric's clock, which the tests move.
@Config(instrumentedPackages = "tech.ralrolia.terminal", shadows = KavixCallTest.FullScreenGrant.class)
public class KavixCallTest {
    /** Test glue: Robolectric's NotificationManager has no full-screen-intent grant to give. */
    @Implements(NotificationManager.class)
    public static class FullScreenGrant extends ShadowNotificationManager {
        /**
         * Static so that the shadow instance Robolectric creates and the tests read the same flag;
         * start resets it so every test begins without the grant.
         */
        static boolean granted;

        @Implementation
        protected boolean canUseFullScreenIntent() {
            return granted;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private long now;

    @Before
    public void start() {
        FullScreenGrant.granted = false;
        controller = WebPage.start();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        now = ShadowSystem.currentTimeMillis();
    }

    private JSONObject call(String method, String options) throws Exception {
        return WebPage.call(controller.get(), method, options);
    }

    /**
     * Unwraps a success reply; failing calls have no data object, so tests that expect an error
     * use call instead.
     */
    private JSONObject data(String method, String options) throws Exception {
        return call(method, options).getJSONObject("data");
    }

    /** Schedules two times, lets the first come and fires its alarm; returns the ringing notification. */
    private Notification ring() throws Exception {
        // Two times a minute apart: the first is the one that fires, and the second shows that the
        // receiver re-arms.
        data("schedule", "{\"times\":[" + (now + 60_000) + "," + (now + 120_000) + "],\"title\":\"T\",\"body\":\"B\"}");
        // Moving the clock onto the first time means it is no longer ahead, so the re-arm after
        // the alarm picks the second.
        SystemClock.setCurrentTimeMillis(now + 60_000);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is delivered on the main looper, and idling runs the receiver
        // before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(KavixCallScheduler.NOTIF_ID);
    }

    @Test
    public void startAnswersGetStatusWithTheGrants() throws Exception {
        JSONObject s = data("getStatus", "{}");
        // A fresh app holds no grants and, with nothing scheduled, reports next as 0.
        assertFalse(s.getBoolean("notifications") || s.getBoolean("exact") || s.getBoolean("fullScreen"));
        assertEquals(0, s.getLong("next"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        FullScreenGrant.granted = true;
        s = data("getStatus", "{}");
        assertTrue(s.getBoolean("notifications") && s.getBoolean("exact") && s.getBoolean("fullScreen"));
    }

    @Test
    public void scheduleArmsTheEarliestTimeAndRejectsBadTimes() throws Exception {
        // The times are given latest first; the earliest, one hour ahead, is armed, and both are
        // counted.
        JSONObject s = data("schedule", "{\"times\":[" + (now + 7_200_000) + "," + (now + 3_600_000) + "]}");
        assertEquals(2, s.getInt("scheduled"));
        assertEquals(now + 3_600_000, s.getLong("next"));
        assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // One entry that is not a number rejects the whole call with an error reply.
        JSONObject bad = call("schedule", "{\"times\":[" + now + ",\"soon\"]}");
        assertEquals("bad times", bad.getJSONObject("error").getString("message"));
        // The rejected call leaves the saved list untouched and still in the order first given,
        // not sorted.
        assertEquals(List.of(now + 7_200_000, now + 3_600_000), KavixCallScheduler.times(app));

        // A list whose only time is the current instant has nothing ahead: next is 0 and no alarm
        // stays armed.
        assertEquals(0, data("schedule", "{\"times\":[" + now + "]}").getLong("next"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelDisarmsAndTakesTheRingDown() throws Exception {
        ring();
        // Cancel disarms the alarm and removes the ring but keeps the saved title.
        assertEquals(0, data("cancel", "{}").getLong("next"));
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.getNotification(KavixCallScheduler.NOTIF_ID));
        assertEquals("T", KavixCallScheduler.prefs(app).getString("title", null));
    }

    @Test
    public void requestNotificationsResolvesOnceAnswered() throws Exception {
        MainActivity a = controller.get();
        // Uses post rather than call because the reply comes only after the permission request is
        // answered, so the id is held until then.
        String id = WebPage.post(a, "requestNotifications", "{}");
        // The plugin asks from its own thread, so the test polls for the request.
        ShadowActivity.PermissionsRequest asked = WebPage.await(() -> shadowOf(a).getLastRequestedPermission());
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
        // The shadow grant and the delivered result agree, as a real answered dialog would leave
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(WebPage.reply(a, id).getJSONObject("data").getBoolean("notifications"));
    }

    @Test
    public void openFullScreenSettingsStartsThePane() throws Exception {
        // The grant is still off when the reply is built, so fullScreen reads false while the
        // settings pane is opened.
        assertFalse(data("openFullScreenSettings", "{}").getBoolean("fullScreen"));
        Intent pane = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pane.getAction());
        assertEquals("package:tech.ralrolia.terminal", pane.getDataString());
    }

    @Test
    public void ringInSavesTheTimeAndArmsTheEarliest() throws Exception {
        // Two seconds is raised to five: the test expects now plus 5,000 ms.
        assertEquals(now + 5_000, data("ringIn", "{\"seconds\":2}").getLong("next"));
        assertEquals(List.of(now + 5_000), KavixCallScheduler.times(app));
        assertEquals(now + 5_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // A later ringIn adds its time to the saved list; the earlier five-second time stays the
        // one armed.
        assertEquals(now + 5_000, data("ringIn", "{\"seconds\":90}").getLong("next"));
        assertEquals(List.of(now + 5_000, now + 90_000), KavixCallScheduler.times(app));
        // No title was given, so the default title is saved.
        assertEquals("KAVIX AI is calling", KavixCallScheduler.prefs(app).getString("title", null));
    }

    @Test
    public void alarmRingsWithTheSavedTextAndArmsTheNextTime() throws Exception {
        Notification n = ring();
        assertEquals(KavixCallScheduler.CHANNEL, n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification and its full-screen display lead to the same intent.
        assertEquals(n.contentIntent, n.fullScreenIntent);
        // Decline is the first action and Answer the second; the Decline and Answer tests rely on
        // this order.
        assertEquals("Decline", n.actions[0].title.toString());
        assertEquals("Answer", n.actions[1].title.toString());
        assertEquals(now + 120_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void declineTakesTheRingDown() throws Exception {
        // Sending the Decline intent delivers a broadcast, so the looper is idled to let the
        // receiver remove the notification.
        ring().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(KavixCallScheduler.NOTIF_ID));
    }

    @Test
    public void answerReachesThePageOnce() throws Exception {
        // Answer starts the activity rather than broadcasting, and the started intent is handed to
        // the running activity as a new intent.
        ring().actions[1].actionIntent.send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        controller.newIntent(answer);
        // Handling removes the call extra from the intent, which the test checks on the same
        // object it delivered.
        assertFalse(answer.hasExtra(KavixCallScheduler.EXTRA_CALL));
        assertNull(notifications.getNotification(KavixCallScheduler.NOTIF_ID));
        assertTrue(shadowOf(controller.get()).getShowWhenLocked());
        // A listener added after the answer still gets action report, and consumeLaunch hands it
        // out only once: the second read has no action.
        assertEquals("report", data("addListener", "{\"eventName\":\"callAnswered\"}").getString("action"));
        assertEquals("report", data("consumeLaunch", "{}").getString("action"));
        assertFalse(data("consumeLaunch", "{}").has("action"));
    }

    @Test
    public void armingRules() throws Exception {
        // One time a minute ahead plus sixty more a millisecond apart makes 61 times, of which the
        // reply counts 60.
        StringBuilder times = new StringBuilder(String.valueOf(now + 60_000));
        for (int i = 1; i <= 60; i++) times.append(',').append(now + 60_000 + i);
        assertEquals(60, data("schedule", "{\"times\":[" + times + "]}").getInt("scheduled"));
        // Without the exact-alarm grant the alarm gets a 60s window; with it, an exact one.
        assertEquals(60_000, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // ringIn with no seconds re-arms, this time with the exact-alarm grant in place.
        data("ringIn", "{}");
        assertTrue(alarms.peekNextScheduledAlarm().isAllowWhileIdle());
        assertEquals(0, alarms.peekNextScheduledAlarm().getWindowLengthMs());

        // Saved times are a comma-separated string, and entries that do not parse are dropped when
        // read.
        KavixCallScheduler.prefs(app).edit().putString("times", "5,x,7").apply();
        assertEquals(List.of(5L, 7L), KavixCallScheduler.times(app));
    }
}
