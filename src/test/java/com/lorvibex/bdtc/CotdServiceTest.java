package com.lorvibex.bdtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.stubs.GameServerStandIn;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CotdServiceTest {

    /**
     * JUnit creates a fresh instance for each test, so this captures the zone before the test
     * changes it.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Boot schedules the alarm, whose receiver starts the check; the check notifies of new caves
     * once, then stays quiet.
     */
    @Test
    public void backgroundCheckNotifiesOfNewCaves() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run and schedule its alarm before the
        // alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm's receiver must have started a service, and that service's intent is taken
        // here for the service run below.
        final Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CotdService.class.getName(), check.getComponent().getClassName());

        // the check runs from 09:00 to 20:59 only: pick a zone where it is noon now
        final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes local time noon. For example, at 15:00 UTC, 12 - 15 = -3 gives "GMT-3"
        // and 12:00 local; at 00:00 UTC it gives "GMT+12". The offsets used run from -11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        final GameServerStandIn server = new GameServerStandIn(context.getResources().openRawResource(R.raw.bdme2caves));
        AppConfig.caveServerUrl = server.url();
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // `onHandleIntent` is called directly on the created service, so the check finishes
            // before the next line reads the notification. The notification is expected under id
            // 1, reporting 3 new caves.
            Robolectric.buildIntentService(CotdService.class, check).create().get().onHandleIntent(check);
            final Notification notification = shadowOf(notifications).getNotification(1);
            assertEquals(context.getString(R.string.GotNewCaves, 3), shadowOf(notification).getContentText());

            notifications.cancelAll();
            // A second check with the same server data must post nothing once the earlier
            // notification is cleared.
            Robolectric.buildIntentService(CotdService.class, check).create().get().onHandleIntent(check);
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            server.stop();
        }
    }
}
