/*
 * Drives the ad flow end to end under Robolectric: requesting, showing, closing by button, link,
 * rotation, cancel or a newer request, plus the quit confirmation. Checks are made against
 * callback events, the fake backend's recorded deliveries and the window list. Asynchronous work
 * is flushed with drain() and by idling the main looper. Small checks build AdWebView directly to
 * test layout, link parsing and a refused window.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AdTest extends SdkTestBase {

    /**
     * Width and height are the display size that requestAdInternal reads, 320 by 470 here.
     */
    @Test
    public void requestedAdIsShownWhenItsPageHasLoadedAndReportedDisplayed() throws Exception {
        View ad = showAd("stage1");
        Map<String, String> delivery = delivery("stage1");
        assertEquals("320", delivery.get("width"));
        assertEquals("470", delivery.get("height"));
        assertEquals("1", delivery.get("displayed"));
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(events.contains("onCompleteAdRequest[stage1, true]"));
        assertTrue(events.contains("onShowAd[stage1]"));
    }

    @Test
    public void closeButtonSlidesTheAdOut() throws Exception {
        View ad = showAd("close");
        // Only the click is real; the slide-out is started by hand below, and 400 ms of idling
        // lets it end and remove the window.
        Sdk.getInstance().findViewById(ad, "com_lanvanex_konect_sdk_popup_button_negative").performClick();
        ViewFlipper flipper = (ViewFlipper) ad;
        flipper.getChildAt(1).startAnimation(flipper.getOutAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(windows().contains(ad));
        assertTrue(events.contains("onCloseAd[close, user]"));
    }

    @Test
    public void onlyAnOuterlinkLeavesTheAppAndClosesTheAd() throws Exception {
        WebView web = webView(showAd("link"));
        String page = shadowOf(web).getLastLoadedUrl();
        // Returning false lets the WebView load the page itself; true means the SDK took the link.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?outerlink=false"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?outerlink=true"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page + "?outerlink=true", opened.getDataString());
        assertTrue(events.contains("onCloseAd[link, open_ad]"));
    }

    @Test
    public void rotatingTheDisplayClosesTheAd() throws Exception {
        showAd("rotate");
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Polls up to 30 times, 100 ms apart (about 3 s), because the close caused by rotation
        // arrives asynchronously rather than on the next idle.
        for (int i = 0; i < 30 && !events.contains("onCloseAd[rotate, rotate]"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.contains("onCloseAd[rotate, rotate]"));
    }

    @Test
    public void newerRequestOvertakesTheShownAd() throws Exception {
        showAd("older");
        // The older ad is still on screen when this request is sent.
        KonectNotificationsAPI.requestAd("newer");
        drain();
        assertTrue(events.contains("onCloseAd[older, overtaken]"));
        // The backend records both the reason and a canceled flag for the older scene's delivery.
        assertEquals("overtaken", delivery("older").get("reason"));
        assertEquals("1", delivery("older").get("canceled"));
    }

    @Test
    public void cancelClosesTheShownAdAndReportsIt() throws Exception {
        showAd("cancel");
        KonectNotificationsAPI.cancelAd();
        drain();
        assertTrue(events.contains("onCloseAd[cancel, developer]"));
        assertEquals("developer", delivery("cancel").get("reason"));
    }

    @Test
    public void cancelBeforeTheAnswerShowsNothingAndReportsIt() throws Exception {
        int shown = windows().size();
        KonectNotificationsAPI.requestAd("early");
        // Sent before drain(), so the cancel comes before the queued request has an answer.
        KonectNotificationsAPI.cancelAd();
        drain();
        assertEquals("developer", delivery("early").get("reason"));
        // The request still completes successfully even though nothing is shown.
        assertTrue(events.contains("onCompleteAdRequest[early, true]"));
        assertEquals(shown, windows().size());
    }

    @Test
    public void quitConfirmationRequestsAQuitAdOnlyWhenConfirmed() throws Exception {
        // Refused at first (no overlay permission), it shows once the permission is there.
        ReflectionHelpers.setStaticField(ConfirmQuitView.class, "windowManager", refusingWindowManager());
        KonectNotificationsAPI.showConfirmQuit();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the static field removes the refusing manager before the next show.
        ReflectionHelpers.setStaticField(ConfirmQuitView.class, "windowManager", null);

        KonectNotificationsAPI.showConfirmQuit();
        shadowOf(Looper.getMainLooper()).idle();
        Sdk.getInstance().findViewById(windows().get(0), "com_lanvanex_konect_sdk_popup_button_negative").performClick();
        drain();
        assertTrue(windows().isEmpty());
        // A refusal sends no ad request, so the backend has no delivery for "quit".
        assertNull(delivery("quit"));

        KonectNotificationsAPI.showConfirmQuit();
        shadowOf(Looper.getMainLooper()).idle();
        Sdk.getInstance().findViewById(windows().get(0), "com_lanvanex_konect_sdk_popup_button_positive").performClick();
        drain();
        assertTrue(events.contains("onCompleteAdRequest[quit, true]"));
        // The only window left is the quit ad, since the confirmation has closed.
        assertEquals(1, windows().size());
    }

    @Test
    public void refusedAdWindowLeavesNoActiveAdNorTimer() {
        AdWebView view = new AdWebView(0, "s");
        view.windowManager = refusingWindowManager();
        view.showPopupWebView(app, "http://localhost/");
        shadowOf(Looper.getMainLooper()).idle();
        // After a refused addView, the view is not active and has no timer left running.
        assertFalse(view.isActive());
        assertNull(view.timer);
    }

    @Test
    public void outerlinkIsOnlyAnExactOuterlinkTrueAfterTheQuestionMark() {
        AdWebView view = new AdWebView(0, "s");
        // Matching ignores case and accepts the pair after other parameters.
        assertTrue(view.checkAndOpenOuterlink("http://a/b?x=1&OuterLink=TRUE"));
        // Outerlink in the path, before any '?', does not count.
        assertFalse(view.checkAndOpenOuterlink("http://a/outerlink=true"));
        // A value other than exactly true does not count, nor does a name without a value.
        assertFalse(view.checkAndOpenOuterlink("http://a/b?outerlink=true=1"));
        assertFalse(view.checkAndOpenOuterlink("http://a/b?outerlink"));
    }

    @Test
    public void layoutFollowsTheAdSizeAndTheDisplayOrientation() {
        assertLayout(false, "port", LinearLayout.VERTICAL, LinearLayout.LayoutParams.MATCH_PARENT);
        // In landscape the WebView's width is 0 instead of MATCH_PARENT.
        assertLayout(false, "land", LinearLayout.HORIZONTAL, 0);
        // A 300 by 250 ad keeps its 300 px width in both orientations.
        assertLayout(true, "port", LinearLayout.VERTICAL, 300);
        assertLayout(true, "land", LinearLayout.HORIZONTAL, 300);
    }

    private void assertLayout(boolean size300x250, String orientation, int expectedOrientation, int expectedWidth) {
        // Qualifiers change the resource configuration before the view is built, so the layout
        // reads the new orientation.
        RuntimeEnvironment.setQualifiers(orientation);
        AdWebView view = new AdWebView(0, "s");
        if (size300x250) {
            view.setSpecificWidth(300);
            view.setSpecificHeight(250);
        }
        view.showPopupWebView(app, "http://localhost/");
        WebView web = webView(view.notificationView);
        assertEquals(expectedOrientation, ((LinearLayout) web.getParent()).getOrientation());
        assertEquals(expectedWidth, web.getLayoutParams().width);
    }

    /** The app's window manager, refusing to add a window as it does without the overlay permission. */
    private WindowManager refusingWindowManager() {
        WindowManager real = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every call except addView is forwarded by reflection to the app's real manager.
        return (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WindowManager.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied");
                    }
                    return method.invoke(real, args);
                });
    }

    /** Requests an ad for the scene and lets its page finish loading. */
    private View showAd(String scene) throws Exception {
        KonectNotificationsAPI.requestAd(scene);
        drain();
        // The newest window is the one just added.
        View ad = windows().get(windows().size() - 1);
        WebView web = webView(ad);
        // The ad stays invisible until its page has finished loading.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Robolectric's ViewFlipper shows the child without its animation: start it as Android would.
        ViewFlipper flipper = (ViewFlipper) ad;
        flipper.getCurrentView().startAnimation(flipper.getInAnimation());
        drain();
        // One second of idling lets the slide-in end and the shown event be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ad;
    }

    private static WebView webView(View ad) {
        return (WebView) Sdk.getInstance().findViewById(ad, "com_lanvanex_konect_sdk_webview");
    }

    private static Map<String, String> delivery(String scene) {
        // Returns the first delivery recorded for the scene, or null when none exists.
        return backend.deliveries.values().stream().filter(d -> scene.equals(d.get("scene"))).findFirst().orElse(null);
    }
}
