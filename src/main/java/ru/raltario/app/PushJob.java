/*
 * Polls the server for new events through JobScheduler as a second delivery channel beside FCM. A
 * persisted 15-minute periodic job and an optional chain of one-shot fast jobs both run check.
 * check fetches events after the stored "last" id, shows new ones and moves "last" forward. The
 * "on" preference gates all of it; enable and disable switch it together with the jobs and FCM
 * registration. show is shared with push delivery, and "last" is shared with FcmService, so an
 * event shown by one channel is skipped by the other.
 */
package ru.raltario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Фоновый опрос событий через API сайта (JobScheduler). */
public class PushJob extends JobService {
    /**
     * The two ids are separate so cancelling the fast series leaves the periodic job running.
     */
    static final int JOB_SLOW = 71;   // раз в 15 мин
    static final int JOB_FAST = 72;   // серия быстрых проверок
    /**
     * The PREF file also holds Fcm's keys (fcm_token, fcm_who, fcm_at) plus "on", "fast" and
     * "last".
     */
    static final String PREF = "push", CH = "gm_main";
    /**
     * The last seen id is appended directly, e.g. last=42 gives "...poll?after=42".
     */
    static final String API = "https://app.example/api/v2/push/poll?after=";

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, MODE_PRIVATE);
    }
    static boolean on(Context c) {
        // Any failure reading preferences counts as off.
        try { return sp(c).getBoolean("on", false); } catch (Throwable t) { return false; }
    }

    static void channel(Context c) {
        // Notification channels exist only from API 26; below that show builds without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when absent, so show can call this on every notification
            // without resetting it.
            if (nm != null && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH,
                        "Готовые заказы и сообщения",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Сообщения о том, что фото, видео или песня готовы");
                nm.createNotificationChannel(ch);
            }
        }
    }

    /** Включить режим: канал, периодическая работа, первый опрос сразу. */
    static void enable(Context c) {
        try {
            // "on" is written first because both check's caller path and Fcm.sync return early
            // when it is false.
            sp(c).edit().putBoolean("on", true).apply();
            channel(c);
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            if (js != null) {
                // Scheduling with an existing id replaces that job, so repeated enable calls keep
                // a single periodic job, kept across reboots.
                js.schedule(new JobInfo.Builder(JOB_SLOW,
                        new ComponentName(c, PushJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15 * 60 * 1000L)
                        .setPersisted(true)
                        .build());
                final Context ctx = c.getApplicationContext();
                // Runs one check at once off the caller's thread. On a fresh install (last=0) it
                // only records the server's current last id.
                new Thread(new Runnable() { public void run() {
                    try { check(ctx); } catch (Throwable ignore) {}
                }}, "gm-push0").start();
                Fcm.sync(ctx, true); // опция включена — токен на сервер
            }
        } catch (Throwable ignore) {}
    }

    /** Если режим включён, а периодической работы нет — поднять через enable(). */
    static void ensure(Context c) {
        try {
            if (!on(c)) return;
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            // The job is rebuilt only when the option is on but no periodic job is pending. enable
            // also forces an FCM resync.
            if (js != null && js.getPendingJob(JOB_SLOW) == null) enable(c);
        } catch (Throwable ignore) {}
    }

    static void disable(Context c) {
        try {
            // Setting "fast" to 0 together with "on"=false means a fast job already running stops
            // the chain, because fast() returns when off.
            sp(c).edit().putBoolean("on", false).putInt("fast", 0).apply();
            Fcm.off(c); // снять токен с сервера
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            if (js != null) { js.cancel(JOB_SLOW); js.cancel(JOB_FAST); }
        } catch (Throwable ignore) {}
    }

    /** count быстрых опросов, каждый через 1–2.5 мин после предыдущего. */
    static void fast(Context c, int count) {
        try {
            // A count of zero or less ends the series without scheduling.
            if (!on(c) || count <= 0) return;
            sp(c).edit().putInt("fast", count).apply();
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            if (js != null) {
                // Each call schedules one job 1 to 2.5 min away, and onStartJob calls fast with
                // count-1. So fast(c, 3) yields three runs: 3→2→1, then fast(c, 0) stops. A new
                // call replaces the pending job and restarts the count.
                js.schedule(new JobInfo.Builder(JOB_FAST,
                        new ComponentName(c, PushJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(60 * 1000)
                        .setOverrideDeadline(150 * 1000)
                        .build());
            }
        } catch (Throwable ignore) {}
    }

    static final int FAST_TIMES = 20;

    /** Остановить серию быстрых опросов. */
    static void stopFast(Context c) {
        try {
            // A fast job already running decrements 0 to -1, so fast() schedules nothing more.
            sp(c).edit().putInt("fast", 0).apply();
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_FAST);
        } catch (Throwable ignore) {}
    }

    @Override public boolean onStartJob(final JobParameters p) {
        // Returning false tells the scheduler no work is pending for this run.
        if (!on(this)) return false; // выключено — не стартуем
        final Context c = this;
        // onStartJob runs on the main thread, so the network check moves to its own thread.
        new Thread(new Runnable() { public void run() {
            try { check(c); } catch (Throwable ignore) {}
            try {
                // Only the fast job continues its chain; the periodic job repeats on its own.
                if (p.getJobId() == JOB_FAST) {
                    fast(c, sp(c).getInt("fast", 0) - 1);
                }
            } catch (Throwable ignore) {}
            // Finished with no reschedule even after a failure; the periodic job still fires at
            // its next interval.
            try { jobFinished(p, false); } catch (Throwable ignore) {}
        }}, "gm-push").start();
        return true; // работа выполняется на нашем потоке, вызовем jobFinished сами
    }

    @Override public boolean onStopJob(JobParameters p) {
        // An interrupted run is not retried. The next periodic or fast run polls from the same
        // "last".
        return false; // не переносить
    }

    /** Разовая проверка. Исключения ловит вызывающий. */
    static void check(Context c) throws Exception {
        // Гейт по аккаунту: события читаем только пока на сайте есть вход
        // (cookie rech_s). Нет cookie — тихо выходим.
        String cookie = android.webkit.CookieManager.getInstance()
                .getCookie("https://app.example/");
        // Without a login cookie no request is made and "last" is untouched.
        if (cookie == null || cookie.indexOf("rech_s=") < 0) return;
        SharedPreferences s = sp(c);
        long last = s.getLong("last", 0);
        HttpURLConnection conn = (HttpURLConnection)
                new URL(API + last).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "ExampleApp/1.3 (Android "
                    + Build.VERSION.RELEASE + "; push)");
            // On a non-200 status "last" stays unchanged, so the next run asks from the same
            // point.
            if (conn.getResponseCode() != 200) return;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < 200000) bo.write(buf, 0, n);
            in.close();
            JSONObject j = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            if (!j.optBoolean("ok")) return;
            // Falls back to the local value when the server omits "last".
            long newLast = j.optLong("last", last);
            JSONArray items = j.optJSONArray("items");
            // Первый опрос (last=0) ничего не показывает — только захватывает
            // текущую «высоту», чтобы не уведомить обо всей истории.
            // Пока приложение на переднем плане, уведомления не показываем.
            if (items != null && last > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    long id = it.optLong("id", 0);
                    // Items at or below the stored id are skipped, including those already shown
                    // by a push. Items skipped while the app is in front are dropped, not
                    // deferred, because "last" still advances.
                    if (id > last && !MainActivity.front)
                        show(c, id, it.optString("text", ""),
                                it.optString("url", ""));
                }
            }
            // "last" only moves forward; a lower server value is ignored.
            if (newLast > last) s.edit().putLong("last", newLast).apply();
        } finally {
            conn.disconnect();
        }
    }

    static void show(Context c, long id, String text, String url) {
        // Empty text produces no notification.
        if (text == null || text.length() == 0) return;
        NotificationManager nm = (NotificationManager)
                c.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        channel(c);
        // This covers a missing url and the literal text "null", which can arrive in place of a
        // JSON null.
        if (url == null || url.length() == 0 || url.equals("null"))
            url = "/dashboard";
        if (!url.startsWith("http"))
            url = "https://app.example" + (url.startsWith("/") ? url : "/" + url);
        // Открываем только ссылки нашего сайта; чужой/битый хост — на дашборд.
        if (!MainActivity.isOwn(MainActivity.host(Uri.parse(url))))
            url = "https://app.example/dashboard";
        // An explicit component sends the link to MainActivity with the URL as the intent's data.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                c, MainActivity.class);
        // A new task is required when starting from a non-activity context. Clear-top plus
        // single-top reuses a running MainActivity instead of stacking another.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // rid serves as both the request code and the notification id. Ids differing by a multiple
        // of 1,000,000 map to the same slot, e.g. 1000042 and 42 both give 42.
        int rid = (int) (id % 1000000);
        // IMMUTABLE: from API 31 a mutability flag is required.
        PendingIntent pi = PendingIntent.getActivity(c, rid, i,
                PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        // The channel-aware constructor exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26)
            b = new Notification.Builder(c, CH);
        else
            b = new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFF8B5CF6)
                .setContentTitle("ExampleApp")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Notifying with an existing rid replaces the earlier notification in that slot.
        nm.notify(rid, b.build());
    }
}
