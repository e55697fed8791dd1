/*
 * Drives the MrwNotify service through Robolectric's service controller and checks what it leaves
 * behind: saved player ids, queued polls, notifications, toasts and debug logs. Polls run as
 * AsyncTasks, which by default go to a paused executor that never runs them, so
 * shutdownNow().size() counts how many were started. One test instead calls
 * NotifierRun.startServer, which starts a local HTTP server process and swaps in a background
 * executor, and then steps the app's clock with NotifierRun.tick. Static flags and proxy
 * properties outlive a test, so each is reset afterwards.
 */
package com.zallefen.pro2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MrwNotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Holds queued tasks without running them until shutdownNow, which hands them back unrun.
     */
    private final PausedExecutorService polls = new PausedExecutorService();

    @Before
    public void keepPollsOffTheNetwork() {
        ShadowPausedAsyncTask.overrideExecutor(polls);
    }

    @After
    public void reset() {
        MrwNotify.isDebug = false;
        MrwNotify.myActivity = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Builds the start intent that carries the player, with the same extras that MainActivity's
     * click sends.
     */
    private Intent forPlayer(int tid, int pid) {
        return new Intent(app, MrwNotify.class).putExtra("extraTID", tid).putExtra("extraPID", pid);
    }

    private List<Notification> shown() {
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void remembersThePlayerAndRunsOneLoop() {
        ServiceController<MrwNotify> service =
                Robolectric.buildService(MrwNotify.class, forPlayer(67, 9678)).create().startCommand(0, 1);
        // The first start stores the ids under prefTID and prefPID, which later restarts fall back
        // on.
        SharedPreferences prefs = app.getSharedPreferences("PlayerInfo", Context.MODE_PRIVATE);
        assertEquals(67, prefs.getInt("prefTID", 0));
        assertEquals(9678, prefs.getInt("prefPID", 0));

        service.withIntent(forPlayer(67, 9678)).startCommand(0, 2);
        // A second start for the same player still leaves one queued poll, so a repeated start
        // does not open a second loop.
        assertEquals(1, polls.shutdownNow().size());
        service.destroy();

        // restarted by Android: with no intent, or with ids 0/0, the player comes from the preferences
        MrwNotify.isDebug = true;
        for (Intent restart : new Intent[] {null, forPlayer(0, 0)}) {
            MrwNotify restarted = Robolectric.buildService(MrwNotify.class).create().get();
            // In both cases the service asks to be restarted, and in debug mode its toast shows
            // the ids 67 and 9678 read back from the preferences.
            assertEquals(Service.START_STICKY, restarted.onStartCommand(restart, 0, 1));
            assertEquals("Started:67:9678", ShadowToast.getTextOfLatestToast());
            restarted.onDestroy();
            // Clearing the toasts makes the next pass check its own toast rather than this one.
            ShadowToast.reset();
        }
    }

    @Test
    public void pollsTheServerAndShowsEachNewMessageForThePlayer() throws Exception {
        Path messages = Files.createTempFile("messages", ".txt");
        // The server reads this file again at each request, and a message's id is its line number,
        // so appended lines are seen on the next tick.
        Files.writeString(messages, "1 1 old news\n");
        Process server = NotifierRun.startServer(messages.toString());
        try {
            ServiceController<MrwNotify> service =
                    Robolectric.buildService(MrwNotify.class, forPlayer(67, 9678)).create().startCommand(0, 1);
            // The first poll gets the newest id, 1, with no text, and only sets the message id.
            NotifierRun.answered();
            assertTrue("the first answer only sets the message id", shown().isEmpty());

            append(messages, "5 5 for another player\n");   // an empty answer
            NotifierRun.tick();
            append(messages, "67 9678\n");                   // a broken answer: no text
            NotifierRun.tick();
            // The working port is saved so it can be restored after the outage.
            String port = System.getProperty("http.proxyPort");
            System.setProperty("http.proxyPort", "1");        // the server is down
            NotifierRun.tick();
            assertTrue(shown().isEmpty());

            System.setProperty("http.proxyPort", port);
            append(messages, "67 9678 Your city is under attack\n");
            NotifierRun.tick();
            assertEquals(1, shown().size());
            assertEquals("Your city is under attack",
                    shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            service.destroy();
        } finally {
            // Destroying the server in finally stops its process even when an assertion fails.
            server.destroy();
        }
    }

    private static void append(Path file, String line) throws Exception {
        Files.writeString(file, line, StandardOpenOption.APPEND);
    }

    @Test
    public void showNotificationReplacesTheLastOneAndOpensTheApp() {
        MrwNotify service = Robolectric.buildService(MrwNotify.class).create().get();
        // Two calls leave a single notification holding the second text, so each call replaces the
        // last one rather than adding to it.
        service.ShowNotification("first");
        service.ShowNotification("second");

        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("second", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().isEmpty());
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intent of the content PendingIntent shows that tapping the notification opens
        // MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void stopFetcherServiceStopsThePolling() {
        // The activity is handed over first; once the service is stopped and destroyed, the static
        // myActivity is null again.
        MrwNotify.receiveActivityInstance(Robolectric.buildActivity(MainActivity.class).setup().get());
        ServiceController<MrwNotify> service =
                Robolectric.buildService(MrwNotify.class, forPlayer(67, 9678)).create().startCommand(0, 1);

        MrwNotify.stopFetcherService();
        // Robolectric records the stop request; the service is then destroyed by hand, as Android
        // would do.
        assertEquals(MrwNotify.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(MrwNotify.myActivity);

        // Two minutes of main-looper time pass without adding a poll to the paused executor, so
        // destroying the service ends the loop.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("only the first poll", 1, polls.shutdownNow().size());
    }

    @Test
    public void debugModeLogsTheStepsAndToastsTheStart() {
        Robolectric.buildService(MrwNotify.class, forPlayer(67, 9678)).create().startCommand(0, 1).destroy();
        // Outside debug mode the service writes nothing under its log tag and shows no toast.
        assertTrue(ShadowLog.getLogsForTag("MrwNotifierTag").isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());

        MrwNotify.isDebug = true;
        Robolectric.buildService(MrwNotify.class, forPlayer(67, 9678)).create().startCommand(0, 1).destroy();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MrwNotifierTag");
        // In debug mode the first entry under the tag is at DEBUG level, the start is logged as
        // *StartedNow*, and the toast shows the player's ids.
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertTrue(logs.stream().anyMatch(item -> item.msg.equals("*StartedNow*")));
        assertEquals("Started:67:9678", ShadowToast.getTextOfLatestToast());
    }
}
