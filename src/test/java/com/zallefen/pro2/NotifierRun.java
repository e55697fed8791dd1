package com.zallefen.pro2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host, Robolectric, as a person uses it, against the stand-in game server
 * from stubs/ (not a test: it asserts nothing, and surefire's default includes leave it out):
 *   mvn -q test -Dtest=NotifierRun -Dmessages=FILE [-Dpolls=N] [-Ddebug=true]
 * It does Android's part: it starts the service that the app asks for, lets 30 s of the app's
 * time pass for each real second, and prints the screen's button and each notification shown.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifierRun {
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    /** Starts the stand-in on a free loopback port and points the app's HTTP requests at it. */
    static Process startServer(String messages) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "stubs/NotifyServer.java", "0", messages)
                .redirectErrorStream(true).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port.substring("port ".length()));
        ShadowPausedAsyncTask.overrideExecutor(background);
        return server;
    }

    /** Waits for the poll under way to come back to the app. */
    static void answered() throws Exception {
        background.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
    }

    /** Lets 30 s of the app's time pass, and the poll that they start come back. */
    static void tick() throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        answered();
    }

    static Button button(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The service start that show1 asks for from its own thread. */
    static Intent startedService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        for (int i = 0; intent == null && i < 500; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    @Test
    public void run() throws Exception {
        MrwNotify.isDebug = Boolean.getBoolean("debug");
        if (MrwNotify.isDebug) {
            ShadowLog.stream = System.out;
        }
        Process server = startServer(System.getProperty("messages"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = button(activity);
        System.out.println("Screen: button [" + button.getText() + "]");

        button.performClick();
        ServiceController<MrwNotify> service =
                Robolectric.buildService(MrwNotify.class, startedService()).create().startCommand(0, 1);
        answered();
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (int poll = Integer.getInteger("polls", 20); poll > 0; poll--) {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            if (!all.isEmpty() && all.get(0) != shown) {
                shown = all.get(0);
                System.out.println("Notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Thread.sleep(1000);
            tick();
        }
        MrwNotify.stopFetcherService();
        service.destroy();
        server.destroy();
        System.out.println("Stopped");
    }
}
