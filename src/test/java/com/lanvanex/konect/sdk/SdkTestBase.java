package com.lanvanex.konect.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.lanvanex.konect.backend.BackendServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app (MainApplication, created by Robolectric) against the stand-in backend on the port
 * that the settings name, and records the SDK's callbacks as "method[args]".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * One server per test class, shared by its tests, so what earlier tests sent stays in its
     * fields.
     */
    static BackendServer backend;
    /**
     * Callbacks can arrive on threads other than the test's, hence a concurrent list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The port must be the one the app's settings name. AppRunner binds the same port, so the
        // two classes cannot run at the same time.
        backend = new BackendServer("localhost", 18080);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void recordCallbacks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lets work left over from an earlier test finish before the static state below is reset.
        drain();
        // Robolectric resets the windows between tests: an earlier test's popups, and the receivers
        // that would close them, go with them.
        ReflectionHelpers.<List<?>>getStaticField(KonectNotificationsPopupService.class, "popupViewList").clear();
        // The next getInstance then builds a fresh manager without the receivers that earlier
        // tests registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        KonectNotificationsAPI.initialize(app, (IKonectNotificationsCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IKonectNotificationsCallback.class },
                (proxy, method, args) -> {
                    // Recorded as name and arguments: onMessage("hi", 3) gives "onMessage[hi, 3]",
                    // and a call with no arguments gives "onMessage[]".
                    events.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    // Null suits void callbacks, but a callback that returns a primitive would
                    // throw NullPointerException.
                    return null;
                }));
    }

    /** Lets the command queue and the main thread run until both have nothing left. */
    static void drain() throws Exception {
        // Four rounds, because work on either side can post more to the other. The count is a
        // fixed bound, not a check that both are empty.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Sdk.getInstance().getQueue().request(new CommandBase() {
                @Override
                protected void onExecute() {
                    done.countDown();
                }
            }, null, 1);
            // The await result is ignored: after 10 seconds the round goes on whether or not the
            // command ran.
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    String userId() {
        return Sdk.getInstance().getPrefs().getUserId();
    }
}
