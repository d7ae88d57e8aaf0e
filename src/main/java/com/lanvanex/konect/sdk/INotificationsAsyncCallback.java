package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * The events that the SDK's own classes report.
 */
interface INotificationsAsyncCallback
{
	/**
	 * The app's callback extends this, so it can be handed to whatever reports these events.
	 */
	void onNotification(String id, String message, JSONObject extra, boolean isRemoteNotification, boolean isBackground);

	void onCompleteAdRequest(String scene, boolean success);

	void onShowAd(String scene);

	void onCloseAd(String scene, String reason);
}
