/*
 * Covers the rules the jobs depend on: how Fcm.who is derived from the login cookie, when Fcm.sync
 * and Fcm.post register, when fast polling is refused, how PushJob.check moves its cursor, how
 * show rewrites links, and which pushes FcmService shows. TOKEN is the token FirebaseMessaging
 * hands out, the same one the app registers.
 */
package ru.raltario.app;

import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Base {
    /**
     * The FirebaseMessaging class makes its token once per process, so this equals the token Fcm
     * registers.
     */
    static final String TOKEN = FirebaseMessaging.getInstance().getToken().getResult();

    @Test public void who_isSha256PrefixOfLoginCookie() throws Exception {
        assertEquals("", Fcm.who());
        login("");
        assertEquals("", Fcm.who());
        login("secret");
        // The expected value is the first 8 bytes of the cookie value's SHA-256 digest, as 16
        // lowercase hex characters; no cookie, or an empty value, gives "".
        byte[] d = MessageDigest.getInstance("SHA-256").digest("secret".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) hex.append(String.format("%02x", d[i] & 0xff));
        assertEquals(hex.toString(), Fcm.who());
    }

    @Test public void sync_registersOnlyWhenOnLoggedInAndStale() throws Exception {
        // Each sync up to the settle call must do nothing for the reason on its line; settle then
        // confirms that no token reached the site.
        Fcm.sync(app, true);                                   // option off
        sp().edit().putBoolean("on", true).apply();
        Fcm.sync(app, true);                                   // no login
        login("abc");
        sp().edit().putString("fcm_who", Fcm.who())
                .putLong("fcm_at", System.currentTimeMillis()).apply();
        Fcm.sync(app, false);                                  // same login within 12 h
        Fcm.busy = true;
        Fcm.sync(app, true);                                   // a sync is under way
        settle();
        assertNull(site.login(TOKEN));
        assertFalse(Fcm.ready(app));
        Fcm.busy = false;
        // A registration time 13 h ago exceeds the 12 h window, so the sync that follows registers
        // even though it is not forced.
        sp().edit().putLong("fcm_at", System.currentTimeMillis() - 13 * 3600 * 1000L).apply();
        Fcm.sync(app, false);
        settle();
        assertEquals("abc", site.login(TOKEN));
        assertTrue(Fcm.ready(app));
        login("other");
        // ready compares the current login with fcm_who, so changing the cookie makes it false
        // without any sync.
        assertFalse(Fcm.ready(app));
        assertFalse(Fcm.busy);
    }

    @Test public void post_withoutLoginRegistersNothing() throws Exception {
        // Without a login cookie the site answers ok false, and post is expected to report false.
        assertFalse(Fcm.post(TOKEN, false));
        assertNull(site.login(TOKEN));
    }

    @Test public void fast_notWhenFcmDelivers() throws Exception {
        login("abc");
        // Matching fcm_who and a stored token make FCM ready, so fast(true) must schedule nothing.
        sp().edit().putBoolean("on", true).putString("fcm_who", Fcm.who())
                .putString("fcm_token", TOKEN).apply();
        JobsTest.bridge(Robolectric.buildActivity(MainActivity.class).setup()).fast(true);
        assertNull(jobs().getPendingJob(PushJob.JOB_FAST));
    }

    @Test public void check_firstCapturesCursorOnlyForwardNothingInFrontOrWithoutLogin() throws Exception {
        site.event("one", "/1");
        // Without a login the cursor stays at 0.
        PushJob.check(app);                                    // no login
        assertEquals(0, sp().getLong("last", 0));
        login("abc");
        // The first poll with cursor 0 only moves it to the site's last id (1) without showing
        // event one.
        PushJob.check(app);                                    // the first poll only captures
        assertEquals(1, sp().getLong("last", 0));
        site.event("two", "/2");
        MainActivity.front = true;
        // In front the cursor still advances to 2, but nothing is shown.
        PushJob.check(app);
        assertEquals(2, sp().getLong("last", 0));
        MainActivity.front = false;
        // A cursor of 10, ahead of the site's last id of 2, must stay at 10 and never move back.
        sp().edit().putLong("last", 10).apply();
        PushJob.check(app);
        assertEquals(10, sp().getLong("last", 0));
        assertTrue(shown().isEmpty());
        // With "on" unset, onStartJob returns false and starts no work.
        assertFalse(Robolectric.buildService(PushJob.class).create().get()
                .onStartJob(params(PushJob.JOB_SLOW)));        // option off
    }

    @Test public void show_keepsLinksOnTheSite() {
        // Empty, "null" and foreign or lookalike hosts go to /dashboard; a bare path is resolved
        // against the site; a subdomain of the site is kept exactly as written, case included.
        String[][] cases = {
            {"", "https://app.example/dashboard"},
            {"null", "https://app.example/dashboard"},
            {"orders/3", "https://app.example/orders/3"},
            {"https://evil.example/x", "https://app.example/dashboard"},
            {"https://app.example.evil.com/x", "https://app.example/dashboard"},
            {"https://Shop.App.Example/x", "https://Shop.App.Example/x"},
        };
        for (int i = 0; i < cases.length; i++) {
            PushJob.show(app, i + 1, "t", cases[i][0]);
            assertEquals(cases[i][0], cases[i][1],
                    shadowOf(shown().get(i).contentIntent).getSavedIntent().getDataString());
        }
        // A push with empty text is not shown, so the count stays at cases.length.
        PushJob.show(app, 99, "", "/x");
        assertEquals(cases.length, shown().size());
    }

    @Test public void fcmPush_gates() {
        login("abc");
        sp().edit().putBoolean("on", true).putString("fcm_who", "another").putLong("last", 5).apply();
        FcmService s = Robolectric.buildService(FcmService.class).create().get();
        // fcm_who "another" does not match the current login, so the push is ignored and the
        // cursor stays at 5.
        s.onMessageReceived(new RemoteMessage(JobsTest.push("6", "x", "/")));  // another login
        assertEquals(5, sp().getLong("last", 0));
        sp().edit().putString("fcm_who", Fcm.who()).apply();
        MainActivity.front = true;
        // In front the push advances the cursor to 7 but posts nothing.
        s.onMessageReceived(new RemoteMessage(JobsTest.push("7", "x", "/")));
        assertEquals(7, sp().getLong("last", 0));
        assertTrue(shown().isEmpty());
        MainActivity.front = false;
        // A push without an id is shown but leaves the cursor at 7.
        s.onMessageReceived(new RemoteMessage(JobsTest.push(null, "no id", "/")));
        assertEquals(1, shown().size());
        assertEquals(7, sp().getLong("last", 0));
    }
}
