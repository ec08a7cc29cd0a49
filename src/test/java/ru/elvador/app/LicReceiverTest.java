package ru.elvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Subscription reminders: alarms from the page, notifications when they fire, re-arming at boot. */
@RunWith(RobolectricTestRunner.class)
public class LicReceiverTest {
    private static final long DAY = 86_400_000L;
    private MainActivity a;
    private ShadowAlarmManager alarms;
    private final long now = System.currentTimeMillis();

    @Before public void setUp() throws Exception {
        AppTest.resetStore();
        a = AppTest.start();
        alarms = shadowOf(a.getSystemService(AlarmManager.class));
    }

    /** "stage@ms before exp" of each alarm set, earliest first. */
    private List<String> set(long exp) {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm s : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(s.operation).getSavedIntent();
            assertEquals(exp, i.getLongExtra("exp", 0));
            out.add(i.getIntExtra("stage", -1) + "@" + (exp - s.getTriggerAtMs()));
        }
        out.sort(null);
        return out;
    }

    @Test public void alarmsFollowTheTerm() {
        MainActivity.Bridge b = AppTest.bridge(a);
        b.licSchedule(now + 10 * DAY, 30 * DAY);
        assertEquals(List.of("1@" + DAY, "3@" + 3 * DAY), set(now + 10 * DAY));
        b.licSchedule(now + 2 * DAY, 30 * DAY);
        assertEquals(List.of("1@" + DAY), set(now + 2 * DAY));
        b.licSchedule(now + 1_800_000, 1_800_000);
        assertEquals(List.of("0@120000"), set(now + 1_800_000));
        b.licSchedule(0, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void aFiredAlarmNotifiesOnlyForTheStoredExp() {
        long exp = now + 2 * DAY;
        AppTest.bridge(a).licSchedule(exp, 30 * DAY);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(101);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Завтра, "));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        a.sendBroadcast(new Intent(a, LicReceiver.class).setAction(LicReceiver.ACT)
                .putExtra("exp", exp - DAY).putExtra("stage", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(103));
        assertEquals(1, nm.getActiveNotifications().length);
    }

    @Test public void bootSetsTheAlarmsAgain() {
        a.getSharedPreferences("kb_lic", 0).edit().putLong("exp", now + 10 * DAY).putLong("dur", 30 * DAY).commit();
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1@" + DAY, "3@" + 3 * DAY), set(now + 10 * DAY));
    }
}
