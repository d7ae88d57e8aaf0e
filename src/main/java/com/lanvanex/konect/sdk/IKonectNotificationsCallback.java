/*
 * Adds the events only the app hears (readiness, launches from a notification or message, new
 * messages) to the ones the SDK's classes report.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * What the app hands to KonectNotificationsAPI.initialize to hear of the SDK's events.
 */
public interface IKonectNotificationsCallback extends INotificationsAsyncCallback
{
	/**
	 * Posted to the main thread after setupNotifications' registration command has run.
	 */
	void onReady();

	void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground);

	void onLaunchFromNotification(String id, String message, JSONObject extra);

	void onLaunchFromMessage(String id, String message, JSONObject extra);

	/**
	 * Fired only when a fetch returns a non-empty array.
	 */
	void onUpdateMessages();

	void onCompleteAdRequest(String scene, boolean success);

	void onCloseAd(String scene, String reason);

	void onShowAd(String scene);
}
