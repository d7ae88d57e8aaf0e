package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanvanex.konect.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here: Robolectric creates MainApplication from the manifest, the
 * stand-in backend listens where the settings point, and the app's log goes to the console.
 * README: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Sends the app's Android log to the console.
        ShadowLog.stream = System.out;
        backend = new BackendServer("localhost", 18080);
        // One message, so the app has something to fetch.
        backend.addMessage("Welcome to Black Cat");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        // Waits up to 100 rounds of 100 ms for two NotificationCallback log lines. It idles the
        // main looper each round so posted callbacks run.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("NotificationCallback").size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag("NotificationCallback").size() >= 2);
    }
}
