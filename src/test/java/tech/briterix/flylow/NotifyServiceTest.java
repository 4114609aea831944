/*
 * Runs NotifyService under the paused main looper, advancing virtual time to check that it posts a
 * reminder at once and again after twenty minutes, and that only a NotifyServiceAction broadcast
 * carrying RQS 1 stops it and its reminders.
 */
package tech.briterix.flylow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotifyServiceTest extends AppTest {

    @Test
    public void remindsEveryTwentyMinutesUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1).get();
        // Lets the first reminder be posted.
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = notifications.getNotification(0);
        assertEquals(R.drawable.icon, reminder.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.push_text), reminder.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the reminder opens the launcher, MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing first makes any later notification with id 0 a new repost.
        manager.cancelAll();
        // Nothing at 19 minutes, then a repost once 20 have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        assertNull(notifications.getNotification(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(notifications.getNotification(0) != null);

        app.sendBroadcast(new Intent("NotifyServiceAction"));
        shadowOf(Looper.getMainLooper()).idle();
        // Without RQS the broadcast leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        app.sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        manager.cancelAll();
        // No reminder after another 20 minutes shows the repeat ended with the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertNull(notifications.getNotification(0));
    }
}
