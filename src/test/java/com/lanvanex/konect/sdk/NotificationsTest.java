/*
 * Checks the notification side under Robolectric: start-up registration and message checks, GCM
 * pushes reaching the popup service, and the popup service's choices among notification, popup and
 * callback. It also covers popup buttons and wake locks, launch intents, and turning notifications
 * off. Most tests feed an envelope straight into KonectNotificationsPopupService.onHandleIntent
 * and idle the main looper. Results are read from callback events, the fake backend, the shadow
 * NotificationManager and the window list.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class NotificationsTest extends SdkTestBase {
    /**
     * The action that handle() gives to remote envelopes.
     */
    private static final String REMOTE = "com.lanvanex.konect.sdk.launch_from_remote_notification";

    @Test
    public void startRegistersTheViewerThenReportsReadyAndNewMessages() throws Exception {
        // MainApplication, created by Robolectric, has initialised the SDK with NotificationsCallback.
        assertEquals("1", backend.accounts.get(userId()).getString("is_subscribed"));
        // The test application's callback logs this line when the app's start-up finishes.
        assertTrue(ShadowLog.getLogsForTag("NotificationCallback").toString().contains("SDK初期化・ユーザー登録処理が完了しました"));

        backend.addMessage("new stage");
        // Both commands go through the single-thread queue, so onReady is posted before
        // onUpdateMessages.
        KonectNotificationsAPI.setupNotifications();
        drain();
        assertEquals(List.of("onReady[]", "onUpdateMessages[]"), events);

        // Nothing new since the last check.
        events.clear();
        // The first fetch stored a new check time, so this fetch finds nothing newer and fires no
        // update.
        KonectNotificationsAPI.setupNotifications();
        drain();
        assertEquals(List.of("onReady[]"), events);
    }

    @Test
    public void pushFromTheSenderStartsThePopupServiceAndIsBroadcast() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(REMOTE));

        push("another sender");
        // A push from an unexpected sender starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        push("YOUR_GCM_SENDER_ID");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(REMOTE, started.getAction());
        // The GCM message extra is passed on unchanged as the envelop extra.
        assertEquals("{\"id\":\"p1\",\"message\":\"hi\"}", started.getStringExtra("envelop"));
        shadowOf(Looper.getMainLooper()).idle();
        // One local broadcast of the remote action arrives once the main looper runs.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void notificationInBackgroundPostsNotificationAndPopupAndCallsBack() throws Exception {
        handle(REMOTE, "{\"id\":\"n1\",\"message\":\"Come back!\",\"extra\":{\"k\":1},\"thumbnail\":\"" + backend.thumbnailUrl() + "\"}");

        Notification notification = awaitNotification("Come back!");
        assertEquals("Black Cat", shadowOf(notification).getContentTitle());
        // The thumbnail loaded from the backend becomes the large icon.
        assertNotNull(notification.getLargeIcon());

        View popup = windows().get(0);
        assertEquals("Come back!", ((TextView) Sdk.getInstance().findViewById(popup, "com_lanvanex_konect_sdk_notification_popup_text")).getText().toString());
        assertEquals("Black Cat", ((TextView) Sdk.getInstance().findViewById(popup, "com_lanvanex_konect_sdk_notification_popup_name")).getText().toString());
        // The last two flags are isRemoteNotification and isBackground.
        assertEquals(List.of("onNotification[n1, Come back!, {\"k\":1}, true, true]"), events);

        // A thumbnail that cannot be loaded still leaves the notification, without a large icon.
        handle(REMOTE, "{\"id\":\"n2\",\"message\":\"No picture\",\"thumbnail\":\"" + backend.thumbnailUrl() + ".missing\"}");
        assertNull(awaitNotification("No picture").getLargeIcon());
    }

    @Test
    public void dropsUnknownActionsRepeatedIdsAndOtherViewers() throws Exception {
        handle("other.action", "{\"id\":\"d1\",\"message\":\"a\"}");
        // A viewer_id other than this viewer's stops the envelope.
        handle(REMOTE, "{\"id\":\"d2\",\"message\":\"b\",\"viewer_id\":\"someone else\"}");
        handle(REMOTE, "{\"id\":\"d3\",\"message\":\"c\",\"dialog\":\"false\"}");
        // A repeat of an id already handled is dropped.
        handle(REMOTE, "{\"id\":\"d3\",\"message\":\"c again\"}");
        // Only d3 came through, with a notification but, as "dialog" says, no popup.
        assertEquals(List.of("onNotification[d3, c, null, true, true]"), events);
        // d3 alone made a notification.
        assertEquals(1, shadowOf(notificationManager()).size());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void inForegroundOnlyCallsBackAndLocalNotificationsReportTheirLabel() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "org.cocos2dx.cpp.AppActivity");
        // With the app's activity on top of the task list, the app counts as in the foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        handle("com.lanvanex.konect.sdk.launch_from_local_notification.daily", "{\"id\":\"f1\",\"label\":\"daily\",\"message\":\"m\"}");
        // A local notification reports its label, here "daily", in place of its id, with both
        // flags false.
        assertEquals(List.of("onNotification[daily, m, null, false, false]"), events);
        // In the foreground only the callback fires: no notification and no popup.
        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(windows().isEmpty());

        // From API 21 on the task list holds the app's own task in the background too.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // A cached process importance makes the app count as background, even though its task is
        // still listed.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        handle(REMOTE, "{\"id\":\"f2\",\"message\":\"away\"}");
        // Now, in the background, a notification is posted.
        assertEquals(1, shadowOf(notificationManager()).size());
    }

    @Test
    public void positiveButtonLaunchesTheGameAndClosesEveryPopupNegativeClosesOne() throws Exception {
        handle(REMOTE, "{\"id\":\"b1\",\"message\":\"one\"}");
        handle(REMOTE, "{\"id\":\"b2\",\"message\":\"two\"}");
        handle(REMOTE, "{\"id\":\"b3\",\"message\":\"three\"}");
        assertEquals(3, windows().size());

        Sdk.getInstance().findViewById(windows().get(0), "com_lanvanex_konect_sdk_popup_button_negative").performClick();
        // Negative removes only its own popup.
        assertEquals(2, windows().size());

        events.clear();
        // After b1's removal, index 1 holds b3's popup, so the launch reports b3.
        Sdk.getInstance().findViewById(windows().get(1), "com_lanvanex_konect_sdk_popup_button_positive").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Positive closes every popup, not only its own.
        assertTrue(windows().isEmpty());
        assertEquals(List.of("onLaunchFromNotification[b3, three, null]"), events);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("org.cocos2dx.cpp.AppActivity", launched.getComponent().getClassName());
        assertEquals("three", launched.getStringExtra("message"));
    }

    @Test
    public void popupsOfOneServiceLeaveNoWakeLockHeldOnceClosed() throws Exception {
        KonectNotificationsPopupService service = Robolectric.buildIntentService(KonectNotificationsPopupService.class).create().get();
        // Two envelopes go through one service instance, each taking its own wake lock.
        service.onHandleIntent(new Intent(REMOTE).putExtra("envelop", "{\"id\":\"w1\",\"message\":\"one\"}"));
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.onHandleIntent(new Intent(REMOTE).putExtra("envelop", "{\"id\":\"w2\",\"message\":\"two\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        Sdk.getInstance().findViewById(windows().get(0), "com_lanvanex_konect_sdk_popup_button_positive").performClick();
        // Five seconds of idling covers any delayed release after the popups close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(first.isHeld());
        // Both the first and the latest wake lock end released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void launchFromAMessageReportsItReadAndFromANotificationItsExtra() throws Exception {
        // Without message_id, the intent's id is reported and its extra is parsed to JSON.
        KonectNotificationsAPI.setLaunchIntent(new Intent().putExtra("id", "l1").putExtra("message", "hello").putExtra("extra", "{\"gift\":3}"));
        // With message_id, that id is reported in place of id; no extra was given, so null is
        // passed.
        KonectNotificationsAPI.setLaunchIntent(new Intent().putExtra("id", "l2").putExtra("message", "news").putExtra("message_id", "m42"));
        // The read report goes through the queue, so drain() is needed before the backend has it.
        drain();
        // The launches run on the calling thread, in the order the intents were set.
        assertEquals(List.of("onLaunchFromNotification[l1, hello, {\"gift\":3}]", "onLaunchFromMessage[m42, news, null]"), events);
        assertEquals(List.of("m42"), backend.readMessageIds);
    }

    @Test
    public void turningNotificationsOffReRegistersAndDropsThem() throws Exception {
        KonectNotificationsAPI.setNotificationsEnabled(false);
        // setNotificationsEnabled registers on the queue, so drain() is needed before the backend
        // shows the change.
        drain();
        assertEquals("0", backend.accounts.get(userId()).getString("is_subscribed"));
        handle(REMOTE, "{\"id\":\"o1\",\"message\":\"off\"}");
        // With notifications off, the popup service drops the envelope without any callback.
        assertTrue(events.isEmpty());

        KonectNotificationsAPI.setNotificationsEnabled(true);
        drain();
        assertEquals("1", backend.accounts.get(userId()).getString("is_subscribed"));
        handle(REMOTE, "{\"id\":\"o2\",\"message\":\"on\"}");
        // Turned back on, the next envelope produces exactly one event.
        assertEquals(1, events.size());
    }

    private void push(String from) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", from).putExtra("message", "{\"id\":\"p1\",\"message\":\"hi\"}");
        // Starts the listener service once with the GCM RECEIVE intent, as the system would
        // deliver it.
        Robolectric.buildService(KonectNotificationsListenerService.class, gcm).create().startCommand(0, 1);
    }

    private void handle(String action, String envelop) throws Exception {
        // Uses a fresh service for each envelope and calls onHandleIntent directly on the test
        // thread.
        Robolectric.buildIntentService(KonectNotificationsPopupService.class).create().get()
                .onHandleIntent(new Intent(action).putExtra("envelop", envelop));
        // Posted popups and callbacks run when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for Picasso, collecting garbage meanwhile: it holds the notification's target weakly. */
    private Notification awaitNotification(String text) throws Exception {
        // Gives up after 50 rounds, about 10 s of sleeping and idling, and then fails with
        // AssertionError.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
                // Notifications are matched by their content text.
                if (text.equals(shadowOf(notification).getContentText())) {
                    return notification;
                }
            }
        }
        throw new AssertionError("no notification " + text);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
