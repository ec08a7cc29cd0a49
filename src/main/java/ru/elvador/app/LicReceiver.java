/*
 * Shows local warnings before the subscription ends. schedule() saves exp and dur to the kb_lic
 * preferences, clears old alarms and sets one broadcast alarm per stage. onReceive() handles two
 * kinds of broadcast: after a reboot or app update it calls schedule() again with the saved
 * values, and for its own action it shows the warning only if the exp carried by the alarm still
 * matches the saved exp. Stages 3 and 1 are the three-day and one-day warnings; stage 0 is the
 * single two-minute warning for subscriptions of one hour or less.
 */
package ru.elvador.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Локальные напоминания об окончании подписки. Ставим AlarmManager‑будильник заранее
 * (по сохранённому exp), а показ уведомления делаем в этом приёмнике — он
 * САМ стартует при выстреле будильника, поэтому работает даже с выгруженным приложением.
 */
public class LicReceiver extends BroadcastReceiver {
    static final String CH = "subscription";
    static final String ACT = "ru.elvador.app.LIC_WARN";

    @Override public void onReceive(Context c, Intent in) {
        String a = in.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            // после перезагрузки будильники стёрты — поставить заново по сохранённому exp
            SharedPreferences pr = c.getSharedPreferences("kb_lic", 0);
            schedule(c, pr.getLong("exp", 0), pr.getLong("dur", 0));
            return;
        }
        if (!ACT.equals(a)) return;
        // stage is read as an int extra but kept in a long, so it is cast back to int when passed
        // to notify().
        long expBak = in.getLongExtra("exp", 0), stage = in.getIntExtra("stage", 0);
        SharedPreferences pr = c.getSharedPreferences("kb_lic", 0);
        // A renewal saves a new exp through schedule(), so an alarm still carrying the old exp
        // finds a mismatch and shows nothing.
        if (pr.getLong("exp", 0) != expBak) return;                    // подписка продлена — молчим
        String when = new SimpleDateFormat("d MMMM, HH:mm", new Locale("ru")).format(new Date(expBak));
        // Any stage other than 3 or 1 (in practice 0) gets the two-minute test text.
        String msg = stage == 3
                ? "Через 3 дня, " + when + ", заканчивается подписка. Напишите нам в Telegram для продления."
                : stage == 1
                ? "Завтра, " + when + ", заканчивается подписка. Напишите нам в Telegram для продления."
                : "Подписка заканчивается через 2 минуты (тест).";
        notify(c, (int) stage, msg);
    }

    static void channel(Context c) {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH, "Подписка", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Предупреждения об окончании подписки");
            c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    static void notify(Context c, int stage, String text) {
        channel(c);
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Pult")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open);
        // The notification id is 100 + stage, so a repeat of the same stage replaces the earlier
        // notice, while different stages appear side by side. A SecurityException from posting is
        // swallowed so the receiver does not crash.
        try { NotificationManagerCompat.from(c).notify(100 + (int) stage, b.build()); }
        catch (SecurityException ignored) {}
    }

    /** Поставить (или перепоставить) будильники под exp. */
    static void schedule(Context c, long exp, long dur) {
        // commit() writes synchronously, so a boot broadcast or a firing alarm that arrives right
        // after this sees the new exp.
        c.getSharedPreferences("kb_lic", 0).edit().putLong("exp", exp).putLong("dur", dur).commit();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // короткая (тестовая) подписка ≤1 ч — одно напоминание за 2 мин до конца;
        // иначе — за 3 дня и за 1 день. Старые будильники всегда снимаем.
        cancel(c, am, 3); cancel(c, am, 1);
        // An exp of zero or less means there is no subscription; the stage 0 alarm is cleared too,
        // and no alarm is set.
        if (exp <= 0) { cancel(c, am, 0); return; }                    // нет подписки — всё снять
        long now = System.currentTimeMillis();
        // Example: dur of 1,800,000 ms (30 minutes) is within the one-hour limit, so one alarm is
        // set at exp minus 120,000 ms. If exp is two days away, the stage 3 time is already past
        // and set() skips it, leaving only stage 1.
        if (dur > 0 && dur <= 3_600_000) { cancel(c, am, 0); set(c, am, 0, exp - 2 * 60_000L, exp, now); }
        else { cancel(c, am, 0); set(c, am, 3, exp - 3 * 86_400_000L, exp, now);
                set(c, am, 1, exp - 86_400_000L, exp, now); }
    }

    /**
     * The request code 10 + stage keeps one alarm slot per stage. Android matches PendingIntents
     * by request code and intent but ignores extras, so cancel() can pass exp 0 and still remove
     * an alarm set with any exp.
     */
    private static PendingIntent pi(Context c, int stage, long exp) {
        Intent i = new Intent(c, LicReceiver.class).setAction(ACT).putExtra("exp", exp).putExtra("stage", stage);
        return PendingIntent.getBroadcast(c, 10 + stage, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private static void cancel(Context c, AlarmManager am, int stage) { am.cancel(pi(c, stage, 0)); }
    private static void set(Context c, AlarmManager am, int stage, long at, long exp, long now) {
        // Times already past are skipped, so no warning fires right away for a deadline that is
        // already close.
        if (at <= now) return;                                         // уже в прошлом — не ставим
        PendingIntent p = pi(c, stage, exp);
        // From API 31, exact alarms need permission; without it an inexact alarm is set, and if
        // both calls throw, plain set() is the fallback, which is not allowed to fire while the
        // device is idle.
        try {
            // exact только если разрешено; иначе неточный
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        } catch (Throwable t) { am.set(AlarmManager.RTC_WAKEUP, at, p); }
    }
}
