/*
 * Shows an ad page as a full-screen overlay window: showPopupWebView inflates a layout picked from
 * the requested size and screen orientation, attaches it while still invisible, and loads the URL
 * into its WebView. When the page first finishes loading, the shown report is queued, the view
 * becomes visible and slides in from the configured edge; the cancel button slides it out and
 * removes it. A once-per-second timer closes the ad if the display rotation differs from the one
 * given at construction. notificationView, timer and isAnimating are shared by all these
 * callbacks, and closes are reported through notifyClosed, which passes on only the first.
 */
package com.lanvanex.konect.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
class AdWebView {
    /**
     * Taken from the first context passed to showPopupWebView and reused afterwards; while it is
     * null, close and removeView skip the window removal.
     */
    WindowManager windowManager;
    /**
     * Root of the inflated ad layout; non-null means the ad is active, and each removal path here
     * sets it back to null.
     */
    View notificationView;
    /**
     * True from the start to the end of a slide animation; while set, the cancel button and
     * removeView do nothing, so a second tap cannot start another exit.
     */
    boolean isAnimating = false;
    /**
     * Rotation watcher, created with the view and cancelled and nulled whenever the ad is removed.
     */
    Timer timer = null;
    /**
     * Sent with the shown report on the first page load; stays null if setTransactionId was never
     * called.
     */
    String transactionId = null;
    /**
     * Display rotation the ad was requested for; the timer closes the ad with "rotate" as soon as
     * the current rotation differs.
     */
    private int screenRotation = 0;
    /**
     * Only the exact pair 300 x 250 selects the dedicated layouts; any other value, including the
     * default 0, uses the generic ones.
     */
    private int specificWidth = 0;
    private int specificHeight = 0;
    private String scene = null;
    /**
     * Slide-in length in milliseconds; it also spaces the ten redraw posts made during the
     * slide-in.
     */
    long durationIn = 500;
    private long durationOut = 500;
    TransitionDirection transitionIn = TransitionDirection.Bottom;
    private TransitionDirection transitionOut = TransitionDirection.Bottom;
    private boolean closeNotified = false;

    public AdWebView(int screenRotation, String scene) {
        this.screenRotation = screenRotation;
        this.scene = scene;
    }

    //<editor-fold desc="basic functionality">
    public void hide() {
        // Only hides the view: it stays attached, the rotation timer keeps running and no close is
        // reported.
        if (notificationView != null &&
                notificationView.getVisibility() == View.VISIBLE) {
            notificationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called only from the end of the slide-in animation, so the app hears of the ad once it is
     * fully on screen.
     */
    final void notifyShown() {
        INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();

        callback.onShowAd(this.scene);
    }

    /**
     * Reports the first close only, so a close during the exit animation is not reported again as
     * a user close.
     */
    final void notifyClosed(String dismissType) {
        INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();

        if (!closeNotified) {
            closeNotified = true;
            callback.onCloseAd(this.scene, dismissType);
        }
    }

    /**
     * A second call finds notificationView null and does nothing, so the timer is cancelled and
     * the close is reported once.
     */
    public void close(String dismissType) {
        if (notificationView != null) {
            if (windowManager != null) {
                try {
                    // removeView throws IllegalArgumentException if the view was never attached,
                    // which happens when the posted addView has not run yet.
                    windowManager.removeView(notificationView);
                } catch (IllegalArgumentException ignored) {
                }
            }

            notificationView = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            notifyClosed(dismissType);
        }
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Milliseconds; takes effect on the next slide-in, since the animation reads the field when
     * the page finishes loading.
     */
    public void setTransitionDurationIn(long durationIn) {
        this.durationIn = durationIn;
    }

    public void setTransitionDurationOut(long durationOut) {
        this.durationOut = durationOut;
    }

    public void setTransitionDirectionIn(TransitionDirection transitionIn) {
        this.transitionIn = transitionIn;
    }

    public void setTransitionDirectionOut(TransitionDirection transitionOut) {
        this.transitionOut = transitionOut;
    }
    //</editor-fold>

    @SuppressLint("SetJavaScriptEnabled")
    public void showPopupWebView(final Context context, final String url) {
        // Only NullPointerException is caught, for example from a view id that the inflated layout
        // lacks; other exceptions propagate to the caller.
        try {
            // TYPE_SYSTEM_ALERT draws above other apps; when addView below is refused for want of
            // that permission, the ad is dropped and its timer stopped.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, // display above other apps
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

            // Cached so that the posted attach, the timer check and the removal paths all use the
            // same manager.
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }

            // Inflation, attach and timer setup happen only when no view exists; a repeat call
            // while active only rebinds the cancel button and loads the new URL into the existing
            // WebView.
            if (notificationView == null) {
                Display display = windowManager.getDefaultDisplay();
                int screenWidth;
                int screenHeight;
                // Display.getSize exists from API 13; older devices fall back to the deprecated
                // getWidth and getHeight covered by the class-level suppression.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;
                } else {
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                }

                String layoutName;
                // Example: a 300 x 250 request on a 1920 x 1080 display picks the
                // 300_250_landscape layout, and on 1080 x 1920 the portrait one; equal width and
                // height count as portrait.
                if (specificWidth == 300 && specificHeight == 250) {
                    if (screenWidth > screenHeight) {
                        layoutName = "com_lanvanex_konect_sdk_popup_webview_300_250_landscape";
                    } else {
                        layoutName = "com_lanvanex_konect_sdk_popup_webview_300_250_portrait";
                    }
                } else {
                    if (screenWidth > screenHeight) {
                        layoutName = "com_lanvanex_konect_sdk_popup_webview_landscape";
                    } else {
                        layoutName = "com_lanvanex_konect_sdk_popup_webview_portrait";
                    }
                }

                LayoutInflater inflater = LayoutInflater.from(context);
                notificationView = inflater.inflate(Sdk.getInstance().getIdentifier(layoutName, "layout"), null);
                // Kept invisible until the page has loaded, so an empty window is never shown.
                notificationView.setVisibility(View.INVISIBLE);
                // Attaching is posted, so the lines below bind buttons and start loading before
                // the view is in the window.
                Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                    @Override
                    public void runSafety() {
                        try {
                            windowManager.addView(notificationView, params);
                        } catch (SecurityException | WindowManager.BadTokenException e) {
                            // Dropping the view makes isActive false and turns the later callbacks
                            // into no-ops; no close is reported in this case.
                            notificationView = null;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }

                    }
                });

                // First check runs one second after show and then every second; each check is
                // posted, so the display read and close() run in the posted runnable rather than
                // on the timer thread.
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                            @Override
                            public void runSafety() {
                                int rotation = windowManager.getDefaultDisplay().getRotation();
                                if (rotation != screenRotation) {
                                    // close() also cancels the Timer, which stops its runs and its
                                    // thread.
                                    close("rotate");
                                }
                            }
                        });
                    }
                };
                timer.scheduleAtFixedRate(task, 1000, 1000);
            }

            // Define the onClick listener for negative Cancel button
            Button buttonCancel = (Button) notificationView.findViewById(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_popup_button_negative", "id"));
            // Ignored during either slide, so a tap cannot cut the slide-in short or start a
            // second exit.
            buttonCancel.setOnClickListener(v -> {
                if (!isAnimating) {
                    removeView();
                }
            });

            // Load webview content
            WebView webview = (WebView) notificationView.findViewById(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_webview", "id"));
            WebSettings settings = webview.getSettings();
            settings.setJavaScriptEnabled(true);
            webview.loadUrl(url);
            webview.setVerticalScrollBarEnabled(false);
            webview.setHorizontalScrollBarEnabled(false);
            // Clickable layer over the page that swallows taps until the slide-in ends, when it is
            // hidden.
            LinearLayout overlay = new LinearLayout(context);
            overlay.setClickable(true);
            LinearLayout.LayoutParams overlayParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(overlayParams);
            webview.addView(overlay);
            // Returning true for ACTION_MOVE consumes drags so the page cannot scroll, while taps
            // still reach it.
            webview.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

            webview.setWebViewClient(new WebViewClient() {
                // Makes the report and slide-in run only for the first finished load; later loads
                // in the same WebView change nothing.
                boolean first = true;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean res = false;

                    // Links with outerlink=true open outside the ad and close it with "open_ad";
                    // for every other link false is returned and the WebView loads it itself.
                    if (checkAndOpenOuterlink(url)) {
                        Uri webpage = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // NEW_TASK lets startActivity work when the given context is not an
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        if (notificationView != null) {
                            try {
                                windowManager.removeView(notificationView);
                            } catch (IllegalArgumentException ignored) {
                            }
                            notificationView = null;
                            notifyClosed("open_ad");
                        }
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        res = true;
                    }

                    return res;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (notificationView != null && first) {
                        first = false;

                        // Queued once per view, before the animation starts and regardless of
                        // whether it later runs.
                        Sdk.getInstance().getQueue().request(new ReportAdShownCommand(transactionId), null, 1);

                        notificationView.setVisibility(View.VISIBLE);

                        ViewFlipper flipper = (ViewFlipper) notificationView.findViewById(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_flipper", "id"));
                        // Slides from an edge offset to its place: Bottom on a 1920-pixel-high
                        // view starts at fromYDelta 1920 and rises to 0; Left on a 1080-wide view
                        // starts at fromXDelta -1080.
                        float fromXDelta = 0, toXDelta = 0, fromYDelta = 0, toYDelta = 0;
                        if (transitionIn == TransitionDirection.Bottom) {
                            fromYDelta = notificationView.getHeight();
                        } else if (transitionIn == TransitionDirection.Top) {
                            fromYDelta = -notificationView.getHeight();
                        } else if (transitionIn == TransitionDirection.Left) {
                            fromXDelta = -notificationView.getWidth();
                        } else if (transitionIn == TransitionDirection.Right) {
                            fromXDelta = notificationView.getWidth();
                        }

                        TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (notificationView != null) {
                                    notificationView.setClickable(false);
                                }

                                isAnimating = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (notificationView != null) {
                                    notificationView.setClickable(true);
                                    // Hiding the overlay is what lets taps reach the page from now
                                    // on.
                                    overlay.setVisibility(View.INVISIBLE);
                                }

                                notifyShown();

                                isAnimating = false;
                            }
                        });
                        // If an exit animation is already running, the view just appears without
                        // sliding in, and notifyShown is never called for it.
                        if (!isAnimating) {
                            translateAnimation.setDuration(durationIn);
                            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                            flipper.setInAnimation(translateAnimation);
                            flipper.setOutAnimation(null);
                            // Moving to the next child plays the in-animation on it.
                            flipper.showNext();

                            // The Handler is bound to the thread running onPageFinished; with the
                            // default 500 ms, i * durationIn / 10 posts redraws at 0, 50, ... 450
                            // ms while the slide runs.
                            Handler handler = new Handler();
                            Runnable r = () -> {
                                if (isAnimating) {
                                    flipper.invalidate();
                                }
                            };
                            for (int i = 0; i < 10; ++i) {
                                handler.postDelayed(r, i * durationIn / 10);
                            }
                        }
                    }
                }
            });

        } catch (NullPointerException e) {
            UnexpectedExceptionHandler.handleUnexpectedClientException(e);
        }
    }

    /**
     * Example: "page?a=1&outerlink=TRUE" returns true; "outerlink" with no value,
     * "outerlink=true=1" (three parts), a key only before "?" or "outerlink=true#top" return
     * false.
     */
    final boolean checkAndOpenOuterlink(String url) {
        boolean res = false;

        int pos = url.indexOf("?");
        if (pos >= 0) {
            url = url.substring(pos + 1);
            String[] params = url.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2 && keyValue[0].equalsIgnoreCase("outerlink") && keyValue[1].equalsIgnoreCase("true")) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Slides the view out toward transitionOut and removes it at the end; runs only when not
     * already animating and a view and manager exist.
     */
    private void removeView() {
        if (!isAnimating && windowManager != null && notificationView != null) {
            // Translate view out
            ViewFlipper flipper = (ViewFlipper) notificationView.findViewById(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_flipper", "id"));
            // Mirror of the slide-in: starts at 0 and ends at the edge offset, e.g. Top on a
            // 1920-high view ends at toYDelta -1920.
            float fromXDelta = 0, toXDelta = 0, fromYDelta = 0, toYDelta = 0;
            if (transitionOut == TransitionDirection.Bottom) {
                toYDelta = notificationView.getHeight();
            } else if (transitionOut == TransitionDirection.Top) {
                toYDelta = -notificationView.getHeight();
            } else if (transitionOut == TransitionDirection.Left) {
                toXDelta = -notificationView.getWidth();
            } else if (transitionOut == TransitionDirection.Right) {
                toXDelta = notificationView.getWidth();
            }

            TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
            translateAnimation.setDuration(durationOut);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    notificationView.setClickable(false);
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (notificationView != null) {
                        windowManager.removeView(notificationView);
                        notificationView = null;
                    }
                    isAnimating = false;
                }
            });
            translateAnimation.setDuration(durationOut);
            // Clearing the in-animation and stepping back one child makes the flipper play only
            // the out-animation.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(translateAnimation);
            flipper.showPrevious();

            // Fallback 100 ms after the animation would end, covering the case where
            // onAnimationEnd never fires; this is also where the user dismissal is reported, unless
            // a close was reported meanwhile.
            Sdk.getInstance().postToMainThreadDelayed(new ExceptionSafetyRunnable() {
                @Override
                public void runSafety() {
                    // isAnimating still set means onAnimationEnd has not run, so the view is
                    // removed here instead.
                    if (isAnimating) {
                        if (notificationView != null) {
                            try {
                                windowManager.removeView(notificationView);
                            } catch (IllegalArgumentException ignored) {
                            }
                            notificationView = null;
                        }

                        isAnimating = false;
                    }
                    notifyClosed("user");
                }
            }, durationOut + 100);

            // Cancelled as the exit starts, so a rotation during the slide-out no longer triggers
            // close.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * True from inflation until a removal path clears the view, including while it is still
     * invisible waiting for the page or sliding out.
     */
    public boolean isActive() {
        return notificationView != null;
    }

    //<editor-fold desc="translations processing">
    public static TransitionDirection toTransitionDirection(String value) {
        // Unrecognised values fall back to Bottom and matching ignores case, so "Slide-Left" gives
        // Left; a null value throws.
        TransitionDirection res = TransitionDirection.Bottom;

        if (value.equalsIgnoreCase("slide-left")) {
            res = TransitionDirection.Left;
        } else if (value.equalsIgnoreCase("slide-top")) {
            res = TransitionDirection.Top;
        } else if (value.equalsIgnoreCase("slide-bottom")) {
            res = TransitionDirection.Bottom;
        } else if (value.equalsIgnoreCase("slide-right")) {
            res = TransitionDirection.Right;
        }

        return res;
    }

    enum TransitionDirection {
        Left, Top, Right, Bottom
    }

    /**
     * Read only when the view is next inflated, so changing it while an ad is active has no effect
     * on that ad.
     */
    public void setSpecificWidth(int width) {
        this.specificWidth = width;
    }

    public void setSpecificHeight(int height) {
        this.specificHeight = height;
    }
    //</editor-fold>
}
