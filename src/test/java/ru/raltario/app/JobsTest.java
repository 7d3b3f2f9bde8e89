/*
 * Runs each job end to end as the app wires it: MainActivity and its Bridge, the PushJob service,
 * and FcmService, all against the local site. Results are read straight from the push preferences
 * ("on", "last", "fast", "fcm_token", "fcm_who"), the scheduler and the posted notifications.
 * Helpers return the activity's WebView and the App object Robolectric recorded for it, and push
 * builds a message's data map. Work that runs off the main thread is awaited with Base.await or
 * settle.
 */
package ru.raltario.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.google.firebase.messaging.RemoteMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of ../shared/JOBS.md, through the app's classes as the app joins them. */
public class JobsTest extends Base {
    static WebView web(ActivityController<MainActivity> c) { return c.get().web; }

    static MainActivity.Bridge bridge(ActivityController<MainActivity> c) {
        // The cast holds because onCreate registers a Bridge under the name "App".
        return (MainActivity.Bridge) shadowOf(web(c)).getJavascriptInterface("App");
    }

    static Map<String, String> push(String id, String text, String url) {
        Map<String, String> d = new HashMap<>();
        // A null id leaves the key out, which is how tests send a push without an id.
        if (id != null) d.put("id", id);
        d.put("text", text);
        d.put("url", url);
        return d;
    }

    @Test public void start_opensSiteAndBringsBackPeriodicJob() {
        // "on" is set before setup so that onCreate's PushJob.ensure brings the slow job back.
        sp().edit().putBoolean("on", true).apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://app.example/", shadowOf(web(c)).getLastLoadedUrl());
        assertNotNull(jobs().getPendingJob(PushJob.JOB_SLOW));
        assertTrue(MainActivity.front);
        assertEquals("ExampleApp",
                app.getPackageManager().getApplicationLabel(app.getApplicationInfo()));
    }

    @Test public void viewIntent_opensOwnLinksElseStartPage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/orders/7"))).setup();
        assertEquals("https://app.example/orders/7", shadowOf(web(c)).getLastLoadedUrl());
        // A foreign link falls back to the start page instead of leaving /orders/7 loaded.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x")));
        assertEquals("https://app.example/", shadowOf(web(c)).getLastLoadedUrl());
    }

    @Test public void pushOn_savesOptionSchedulesPollsAndRegistersToken() throws Exception {
        login("abc");
        // This event exists before push is enabled, so the first poll only records cursor 1 and
        // shows nothing, as the check of shown() confirms.
        site.event("old", "/a");
        bridge(Robolectric.buildActivity(MainActivity.class).setup()).push(true);
        assertTrue(PushJob.on(app));
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(PushJob.CH));
        assertNotNull(jobs().getPendingJob(PushJob.JOB_SLOW));
        await(() -> sp().getLong("last", 0) == 1 && sp().contains("fcm_token"));
        assertEquals("abc", site.login(sp().getString("fcm_token", "")));
        assertEquals(Fcm.who(), sp().getString("fcm_who", ""));
        assertTrue(shown().isEmpty());
    }

    @Test public void pushOff_clearsOptionUnbindsTokenCancelsJobs() throws Exception {
        login("abc");
        MainActivity.Bridge b = bridge(Robolectric.buildActivity(MainActivity.class).setup());
        b.push(true);
        await(() -> sp().contains("fcm_token"));
        String token = sp().getString("fcm_token", "");
        // A series of 5 gives push(false) a fast count to reset to 0 and a fast job to cancel.
        PushJob.fast(app, 5);
        b.push(false);
        assertFalse(PushJob.on(app));
        assertEquals(0, sp().getInt("fast", -1));
        assertNull(jobs().getPendingJob(PushJob.JOB_SLOW));
        assertNull(jobs().getPendingJob(PushJob.JOB_FAST));
        // Unbinding happens on a worker thread, so the test waits for the site to drop the token.
        await(() -> site.login(token) == null);
        settle();
        // Holding the site's monitor blocks its synchronized fcm handler, so the bind from
        // push(true) cannot be answered before push(false) runs; the test expects the token to end
        // up unbound on the site and removed from preferences whatever the order.
        synchronized (site) { // the site answers no registration until the option is off again
            b.push(true);
            b.push(false);
        }
        settle();
        await(() -> site.login(token) == null && !sp().contains("fcm_token"));
    }

    @Test public void backgroundPoll_showsEventsAfterCursor() throws Exception {
        login("abc");
        // With the cursor at 1, event 1 counts as seen and only event 2 should be shown.
        sp().edit().putBoolean("on", true).putLong("last", 1).apply();
        site.event("seen", "/a");
        site.event("Видео готово", "/orders/2");
        // onStartJob returning true means the poll goes on on its own thread, hence the await.
        assertTrue(Robolectric.buildService(PushJob.class).create().get()
                .onStartJob(params(PushJob.JOB_SLOW)));
        await(() -> sp().getLong("last", 0) == 2);
        assertEquals(1, shown().size());
        assertEquals("Видео готово",
                shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void fastSeries_schedulesOneFewerEachRunAndStops() throws Exception {
        sp().edit().putBoolean("on", true).apply();
        MainActivity.Bridge b = bridge(Robolectric.buildActivity(MainActivity.class).setup());
        b.fast(true);
        // No login and no token here, so FCM is not ready and the fast series is scheduled.
        assertEquals(PushJob.FAST_TIMES, sp().getInt("fast", 0));
        assertNotNull(jobs().getPendingJob(PushJob.JOB_FAST));
        // One fast run is expected to lower the remaining count by one, from FAST_TIMES to
        // FAST_TIMES - 1.
        Robolectric.buildService(PushJob.class).create().get().onStartJob(params(PushJob.JOB_FAST));
        await(() -> sp().getInt("fast", 0) == PushJob.FAST_TIMES - 1);
        b.fast(false);
        assertEquals(0, sp().getInt("fast", -1));
        assertNull(jobs().getPendingJob(PushJob.JOB_FAST));
    }

    @Test public void tokenSync_afterPageLoadAndForcedOnNewToken() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        sp().edit().putBoolean("on", true).apply();
        login("abc");
        // The page-finished callback calls Fcm.sync with false now that the option is on and a
        // login exists; the test expects this to register the token under "abc".
        shadowOf(web(c)).performSuccessfulPageLoadClientCallbacks();
        web(c).loadUrl("https://app.example/dashboard"); // the user opens a page
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> sp().contains("fcm_token"));
        String token = sp().getString("fcm_token", "");
        assertEquals("abc", site.login(token));
        login("other");
        // Calling onNewToken with the same token after the login changes must rebind it to
        // "other", so this sync cannot be skipped as fresh.
        Robolectric.buildService(FcmService.class).create().get().onNewToken(token);
        await(() -> "other".equals(site.login(token)));
        assertEquals(Fcm.who(), sp().getString("fcm_who", ""));
    }

    @Test public void fcmPush_shownForRegisteredLoginAndDedupedWithPoll() {
        login("abc");
        // fcm_who matches the current login and last is 5, so a push with id 6 counts as new.
        sp().edit().putBoolean("on", true).putString("fcm_who", Fcm.who()).putLong("last", 5).apply();
        FcmService s = Robolectric.buildService(FcmService.class).create().get();
        s.onMessageReceived(new RemoteMessage(push("6", "Песня готова", "/orders/6")));
        // The repeated push is dropped because id 6 no longer exceeds the cursor, leaving one
        // notification.
        s.onMessageReceived(new RemoteMessage(push("6", "Песня готова", "/orders/6")));
        assertEquals(1, shown().size());
        assertEquals(6, sp().getLong("last", 0));
    }

    @Test public void notification_textIconAndTapOpensSiteUrl() {
        // A relative path is expected to be resolved against the site, with a tap intent aimed at
        // MainActivity so that open() loads it in the WebView.
        PushJob.show(app, 42, "Фото готово", "/orders/42");
        Notification n = shown().get(0);
        assertEquals("Фото готово", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        assertNotNull(n.getSmallIcon().loadDrawable(app));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.example/orders/42", tap.getDataString());
    }
}
