/*
 * Builds and sends the notifications API's calls with OkHttp: each public method fills a JSON
 * body, gets its address from url(), and hands both to execute(), which blocks until the answer
 * comes. Because of that block, callers run these methods on the command queue's worker;
 * registerAccount can queue itself. No method throws: JSON and network faults go to
 * UnexpectedExceptionHandler, and a failed call yields null or nothing.
 */
package com.lanvanex.konect.sdk;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知 API の呼び出し。広告の呼び出しは NotificationsAPIClient にある。
 */
abstract class NotificationsAPIClientBase
{
	/**
	 * First path segment of every address, e.g. /1.0/accounts/...
	 */
	private static final String API_VER = "1.0";
	/**
	 * Sent with every registration made through the boolean overload of registerAccount.
	 */
	private static final int NOTIFICATIONS_VERSION = 1;
	/**
	 * One client for all of this instance's calls; getClient lets subclasses send through the same
	 * one.
	 */
	private final OkHttpClient client = new OkHttpClient();

	protected OkHttpClient getClient()
	{
		return client;
	}

	/**
	 * 視聴者を登録する。async のときはコマンドキューで送る。
	 */
	public void registerAccount(final String username, final boolean isSubscribed, boolean async)
	{
		// The synchronous branch blocks the caller on the network. setupNotifications passes false
		// because it already runs on the worker. setNotificationsEnabled, which may be called from
		// the main thread, passes true.
		if (async)
		{
			Sdk.getInstance().getQueue().request(new CommandBase()
			{
				@Override
				protected void onExecute()
				{
					// The int argument selects the other overload, so this does not call itself
					// again.
					registerAccount(username, isSubscribed, NOTIFICATIONS_VERSION);
				}
			}, null, 1);
		}
		else
		{
			registerAccount(username, isSubscribed, NOTIFICATIONS_VERSION);
		}
	}

	public void registerAccount(String username, boolean isSubscribed, int notificationsVersion)
	{
		JSONObject account = new JSONObject();

		try
		{
			// Values go as strings "1"/"0", except the version. If a put fails, the fault is
			// logged and the request is still sent with the fields put so far.
			account.put("os", "1");
			account.put("package_id", Sdk.getInstance().getContext().getPackageName());
			account.put("is_subscribed", isSubscribed ? "1" : "0");
			account.put("notifications_version", notificationsVersion);
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}

		// The username is used twice: as the last path segment and, through url(), as viewer_id in
		// place of the stored user id.
		this.execute("PUT", this.url(username, "accounts", username), account);
	}

	public void sendLog(String eventType, JSONObject userParams)
	{
		JSONObject log = new JSONObject();

		try
		{
			log.put("event_type", eventType);
			log.put("params", userParams);
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}

		this.execute("POST", this.url(null, "logs", ""), log);
	}

	/**
	 * Messages newer than since; null when the call fails.
	 */
	public JSONArray getMessages(Date since)
	{
		// Sent as epoch milliseconds; when nothing has been checked yet, UserPrefs gives 0, so
		// since=0 asks for everything.
		HttpUrl.Builder builder = this.url(null, "messages", "").addQueryParameter("since", String.valueOf(since.getTime()));
		String body = this.execute("GET", builder, null);

		try
		{
			// Null (failure) stays distinct from an empty array. setupNotifications relies on that
			// to keep its last check time after a failed fetch.
			return body == null ? null : new JSONArray(body);
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
			return null;
		}
	}

	public void sendReadMessageIds(List<String> messageIdsToSend)
	{
		JSONObject read = new JSONObject();

		try
		{
			// A list of ["m42"] becomes {"message_ids":["m42"]}.
			read.put("message_ids", new JSONArray(messageIdsToSend));
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}

		this.execute("PUT", this.url(null, "messages", "read"), read);
	}

	public void registerTags(JSONObject jTags)
	{
		// The caller's object is sent unchanged as the body.
		this.execute("PUT", this.url(null, "tags", ""), jTags);
	}

	/**
	 * /1.0/{segments}?app_id=...&viewer_id=... on the notifications API; the viewer is this one
	 * unless given.
	 */
	private HttpUrl.Builder url(String viewerId, String... segments)
	{
		// Scheme, host and port are read from the app's resources on each call through
		// SdkConstants.
		HttpUrl.Builder builder = new HttpUrl.Builder()
			.scheme(SdkConstants.getApiScheme())
			.host(SdkConstants.getApiHost())
			.port(SdkConstants.getApiPort())
			.addPathSegment(API_VER);

		for (String segment : segments)
		{
			builder.addPathSegment(segment);
		}

		// With a null viewerId, UserPrefs.getUserId supplies the viewer, and that call makes and
		// stores an id on first use.
		return builder
			.addQueryParameter("app_id", Sdk.getInstance().getConfig().getAppId())
			.addQueryParameter("viewer_id", viewerId != null ? viewerId : Sdk.getInstance().getPrefs().getUserId());
	}

	/**
	 * The answer's body, or null when the call fails or the status is not 2xx.
	 */
	private String execute(String method, HttpUrl.Builder url, JSONObject json)
	{
		try
		{
			// GET passes no body; every other method sends the JSON as application/json.
			RequestBody requestBody = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json.toString());

			Request request = new Request.Builder()
				.url(url.build())
				.method(method, requestBody)
				.build();

			Response response = this.getClient().newCall(request).execute();

			// The body is read before the status is checked, so it is consumed in both cases.
			String body = response.body().string();

			return response.isSuccessful() ? body : null;
		}
		catch (Throwable t)
		{
			// Network errors, a bad address or an unreadable body end here as null, the same
			// result as a non-2xx status.
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
			return null;
		}
	}
}
