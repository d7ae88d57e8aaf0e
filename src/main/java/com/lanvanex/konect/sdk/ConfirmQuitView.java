/*
 * Shows one shared full-screen confirm-quit overlay with two buttons: the positive one requests an
 * ad for the "quit" scene and removes the overlay, the negative one only removes it. State is
 * static, so every caller shares one window manager and at most one view, and show on an existing
 * view only rebinds the listeners.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

class ConfirmQuitView {

    /**
     * Taken from the SDK context on first show and reused for every later show.
     */
    private static WindowManager windowManager;
    private static View notificationView;

    public ConfirmQuitView() {
    }

    public static void show() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        if (windowManager == null) {
            windowManager = (WindowManager) Sdk.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        }

        // Inflated only when none exists, so repeated show calls while it is up do not add a
        // second window.
        if (notificationView == null) {
            LayoutInflater inflater = LayoutInflater.from(Sdk.getInstance().getContext());
            notificationView = inflater.inflate(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_confirm_quit_popup", "layout"), null);
            // Attaches on the main thread; if the overlay permission is missing, the view is dropped
            // so that the next show attaches a fresh one.
            Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
                @Override
                public void runSafety() {
                    try {
                        windowManager.addView(notificationView, params);
                    } catch (SecurityException | WindowManager.BadTokenException e) {
                        notificationView = null;
                    }

                }
            });

        }

        // Define the onClick listener for positive button
        Button buttonQuit = (Button) notificationView.findViewById(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_popup_button_positive", "id"));
        buttonQuit.setOnClickListener(v -> {
            // The ad request is made before the overlay is removed.
            KonectNotificationsAPI.requestAdInternal("quit");
            removeView();
        });

        // Define the onClick listener for negative Cancel button
        Button buttonCancel = (Button) notificationView.findViewById(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_popup_button_negative", "id"));
        buttonCancel.setOnClickListener(v -> removeView());
    }

    /**
     * Detaches and forgets the view, so the next show inflates and attaches a fresh one.
     */
    private static void removeView() {
        windowManager.removeView(notificationView);
        notificationView = null;
    }
}
