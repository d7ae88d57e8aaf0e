package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's calls for the app.
 */
public final class KonectNotificationsAPI
{
	private KonectNotificationsAPI()
	{
	}

	public static void initialize(Context context, IKonectNotificationsCallback callback)
	{
		Sdk.getInstance().initialize(context, callback);
	}

	/**
	 * Registers this viewer with the backend, then fires onReady; then fetches the messages that came
	 * since the last check and fires onUpdateMessages when there are any.
	 */
	public static void setupNotifications()
	{
		final Sdk sdk = Sdk.getInstance();

		// onReady fires whether or not the server accepted the account, because execute logs
		// failures instead of throwing them.
		sdk.getQueue().request(new CommandBase()
		{
			@Override
			protected void onExecute()
			{
				sdk.getApiClient().registerAccount(sdk.getPrefs().getUserId(), sdk.getPrefs().isNotificationsEnabled(), false);
			}
		}, () -> sdk.getCallback().onReady(), 1);

		// This is queued after registration on the same single worker, so it always runs second.
		sdk.getQueue().request(new CommandBase()
		{
			@Override
			protected void onExecute()
			{
				// The time is taken before the call, so messages that arrive during the call are
				// fetched again next time rather than missed.
				long checkedAt = System.currentTimeMillis();
				// On the first run the stored time is 0, which asks for every message since the
				// epoch.
				JSONArray messages = sdk.getApiClient().getMessages(new Date(sdk.getPrefs().getMessagesCheckedAt()));

				// null means the call failed. The stored time is left as it was, so the next check
				// covers the same span again.
				if (messages != null)
				{
					sdk.getPrefs().setMessagesCheckedAt(checkedAt);

					if (messages.length() > 0)
					{
						sdk.postToMainThread(() -> sdk.getCallback().onUpdateMessages());
					}
				}
			}
		}, null, 1);
	}

	/**
	 * Asks for an ad for the scene; onCompleteAdRequest tells how it went.
	 */
	public static void requestAd(String scene)
	{
		requestAdInternal(scene);
	}

	static void requestAdInternal(String scene)
	{
		WindowManager wm = (WindowManager) Sdk.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);

		// The display size is read on the calling thread and passed in as width and height. One
		// attempt means a failed ad request is not retried.
		Sdk.getInstance().getQueue().request(new RequestAdCommand(scene, size.x, size.y), null, 1);
	}

	/**
	 * Cancels the ad request under way, closing its ad when shown.
	 */
	public static void cancelAd()
	{
		RequestAdCommand.cancel();
	}

	/**
	 * Asks whether to quit; yes shows an ad for the scene "quit".
	 */
	public static void showConfirmQuit()
	{
		ConfirmQuitView.show();
	}

	public static void setNotificationsEnabled(boolean enabled)
	{
		UserPrefs prefs = Sdk.getInstance().getPrefs();
		prefs.setNotificationsEnabled(enabled);
		// With async true, the preference is saved at once and the server call is queued, so this
		// returns without waiting on the network.
		Sdk.getInstance().getApiClient().registerAccount(prefs.getUserId(), enabled, true);
	}

	/**
	 * Tells the app what launched it: a message when the intent carries a message_id (reported as
	 * read), else a notification.
	 */
	public static void setLaunchIntent(Intent launchIntent)
	{
		String id = launchIntent.getStringExtra("id");
		String message = launchIntent.getStringExtra("message");
		final String messageId = launchIntent.getStringExtra("message_id");
		String extra = launchIntent.getStringExtra("extra");
		JSONObject extraJSONObject = null;

		try
		{
			// An absent or empty extra leaves extraJSONObject null. Malformed JSON is logged and
			// also gives null.
			if (extra != null && !extra.equals(""))
			{
				extraJSONObject = new JSONObject(extra);
			}
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}

		IKonectNotificationsCallback callback = Sdk.getInstance().getCallback();

		// A non-empty message_id decides the route. The id extra is then ignored, and messageId is
		// passed in its place.
		if (messageId != null && !messageId.equals(""))
		{
			// The app hears of the launch before the read report is even queued, whatever that
			// report's outcome.
			callback.onLaunchFromMessage(messageId, message, extraJSONObject);
			Sdk.getInstance().getQueue().request(new CommandBase()
			{
				@Override
				protected void onExecute()
				{
					Sdk.getInstance().getApiClient().sendReadMessageIds(Collections.singletonList(messageId));
				}
			}, null, 1);
		}
		else
		{
			callback.onLaunchFromNotification(id, message, extraJSONObject);
		}
	}
}
