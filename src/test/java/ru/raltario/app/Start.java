package ru.raltario.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.site.Site;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric with the site stand-in running: mvn -B test -Dtest=Start.
 *  Its name keeps it out of the default test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        try (Site site = Site.start()) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("WebView opened: " + shadowOf(a.web).getLastLoadedUrl());
            StringBuilder ids = new StringBuilder();
            for (JobInfo j : ((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                    .getAllPendingJobs()) ids.append(' ').append(j.getId());
            System.out.println("Jobs pending:" + (ids.length() == 0 ? " none" : ids));
        }
    }
}
