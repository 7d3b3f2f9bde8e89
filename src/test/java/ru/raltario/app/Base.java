/*
 * Gives each test a freshly started local site, the application, and reset statics
 * (MainActivity.front, Fcm.busy) plus cleared cookies, because static fields outlive a single test
 * in one JVM. Helpers set the login cookie and reach the push preferences, the job scheduler and
 * the posted notifications. Background work is awaited in two ways: await polls a condition, and
 * settle joins threads named "gm-". params builds JobParameters by reflection so that tests can
 * call onStartJob directly.
 */
package ru.raltario.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.site.Site;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The site stand-in running, a clean app state, and what the tests look at. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    Site site;
    Application app;

    @Before public void up() throws Exception {
        site = Site.start();
        app = RuntimeEnvironment.getApplication();
        // Left true from an earlier test, this flag would suppress notifications in the next one.
        MainActivity.front = false;
        Fcm.busy = false;
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After public void down() {
        site.close();
    }

    static void login(String value) {
        // The site reads the login from rech_s in the Cookie header, so this value is what
        // site.login later returns for a bound token.
        CookieManager.getInstance().setCookie("https://app.example/", "rech_s=" + value);
    }

    SharedPreferences sp() { return PushJob.sp(app); }

    JobScheduler jobs() { return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE); }

    List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** enable, sync, off and onStartJob work on threads of their own. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 s), then fails with "timed out" if the
        // condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the app's worker threads that have started, so that "nothing happened" holds. */
    static void settle() throws InterruptedException {
        // Only threads alive when the snapshot is taken are joined, each for up to 5 s; a thread
        // started afterwards is not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("gm-")) t.join(5000);
    }

    /** What JobScheduler hands a job: JobParameters' constructor is hidden. */
    static JobParameters params(int jobId) throws Exception {
        Constructor<?> c = null;
        // Picks the constructor with the most parameters.
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors())
            if (c == null || k.getParameterCount() > c.getParameterCount()) c = k;
        Class<?>[] t = c.getParameterTypes();
        Object[] a = new Object[t.length];
        for (int i = 0; i < t.length; i++)
            a[i] = t[i] == int.class ? 0 : t[i] == boolean.class ? false : t[i] == long.class ? 0L : null;
        c.setAccessible(true);
        JobParameters p = (JobParameters) c.newInstance(a);
        // The job id is set afterwards because every constructor argument was a default.
        ReflectionHelpers.setField(p, "jobId", jobId);
        return p;
    }
}
