/*
 * Host stand-in: there is no Android device here, so this starts MainActivity under Robolectric as
 * the launcher does and drives the page's bridge from standard input, one call a line:
 *   METHOD ARG...   a bridge method, as the page calls it (the last argument takes the rest)
 *   pick FILE       answers the system picker that the last call opened with FILE
 *   wait            waits for the next answer that native code hands to the page
 *   alarms, fire, boot, notes   the alarms set, the first one fired, a boot broadcast, the
 *                   notifications shown
 * What the page is handed is printed as "page: fn(json)". Run as the README says.
 */
package ru.elvador.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.elvador.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private MainActivity a;
    private WebView web;
    private String seen;

    @Test public void run() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("started: " + shadowOf(web).getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            try {
                command(w[0], w.length > 1 ? w[1] : "");
            } catch (Throwable t) {
                System.out.println("! " + t);
            }
            page(0);
        }
    }

    /** Prints what the page was handed since the last look, waiting up to ms for it. */
    private void page(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && !js.equals(seen)) {
                seen = js;
                System.out.println("page: " + (js.length() > 400 ? js.substring(0, 400) + "… (" + js.length() + " chars)" : js));
                return;
            }
            if (System.currentTimeMillis() >= end) return;
        }
    }

    private void command(String cmd, String rest) throws Exception {
        ShadowActivity sa = shadowOf(a);
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        switch (cmd) {
            case "wait":
                page(120_000);
                return;
            case "pick":
                sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(rest))));
                return;
            case "alarms":
                for (ShadowAlarmManager.ScheduledAlarm s : am.getScheduledAlarms())
                    System.out.println(new Date(s.getTriggerAtMs()) + " stage "
                            + shadowOf(s.operation).getSavedIntent().getIntExtra("stage", -1));
                return;
            case "fire":
                am.fireAlarm(am.peekNextScheduledAlarm());
                return;
            case "boot":
                a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                return;
            case "notes":
                for (StatusBarNotification n : a.getSystemService(NotificationManager.class).getActiveNotifications())
                    System.out.println(n.getId() + " " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                return;
            default:
                Object bridge = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
                for (Method m : bridge.getClass().getMethods()) {
                    if (!m.getName().equals(cmd) || m.getDeclaringClass() == Object.class) continue;
                    Class<?>[] types = m.getParameterTypes();
                    String[] args = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++)
                        values[i] = types[i] == String.class ? args[i]
                                : types[i] == int.class ? (Object) Integer.valueOf(args[i]) : Long.valueOf(args[i]);
                    m.setAccessible(true);
                    Object r = m.invoke(bridge, values);
                    if (m.getReturnType() != void.class) System.out.println(r);
                    return;
                }
                System.out.println("? " + cmd);
        }
    }
}
