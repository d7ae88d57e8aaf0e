/*
 * Declares the calls the SDK makes through its API client: account registration in two forms,
 * reports of ads shown or cancelled, event logging, ad requests for a scene and size, message
 * retrieval since a date with read-id reporting, and tag registration; only requestAd and
 * getMessages return data.
 */
package com.lanvanex.konect.sdk;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

interface INotificationsAPIClient {
    void registerAccount(String username, boolean isSubscribed, boolean async);

    void registerAccount(String username, boolean isSubscribed, int notificationsVersion);

    void reportAdShown(String transactionId);

    void reportAdCanceled(String transactionId, String dismissType);

    void sendLog(String eventType, JSONObject userParams);

    JSONObject requestAd(String scene, int width, int height);

    JSONArray getMessages(Date since);

    void sendReadMessageIds(List<String> messageIdsToSend);

    void registerTags(JSONObject jTags);
}
