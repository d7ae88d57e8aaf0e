/*
 * Client for the ad server, sharing scheme, host and port from SdkConstants and the HTTP client
 * from getClient(). requestAd POSTs a form of app and device attributes to the deliveries
 * collection and parses the JSON reply. reportAdShown and reportAdCanceled PUT small JSON bodies
 * to deliveries/<transactionId>. Each call blocks the calling thread with execute() and passes any
 * Throwable to UnexpectedExceptionHandler instead of throwing.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 通知 API 経由でサーバーへアクセスするためのクライアント。
 */
class NotificationsAPIClient extends NotificationsAPIClientBase implements INotificationsAPIClient
{
	/**
	 * First path segment of every ad URL, giving paths such as 1.0/deliveries/.
	 */
	private static final String AD_API_VER = "1.0";



	/**
	 * ネイティブ広告をリクエストする。
	 *
	 */
	public JSONObject requestAd(String scene, int width, int height)
	{
		// Stays null unless the response is successful and its body parses as JSON.
		JSONObject result = null;

		try
		{
			// The empty last segment adds a trailing slash, so the path ends in deliveries/.
			HttpUrl.Builder builder = new HttpUrl.Builder()
				.scheme(SdkConstants.getAdScheme())
				.host(SdkConstants.getAdHost())
				.port(SdkConstants.getAdPort())
				.addPathSegment(AD_API_VER)
				.addPathSegment("deliveries")
				.addPathSegment("");

			String uri = builder.build().toString();
			String userId = Sdk.getInstance().getPrefs().getUserId();
			Context context = Sdk.getInstance().getContext();
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			// Upper-cased SIM country code, for example "jp" becomes "JP"; it stays "unknown" when
			// there is no TelephonyManager or the code is empty.
			String market = "unknown";

			if (tm != null)
			{
				if (tm.getSimCountryIso() != null && !tm.getSimCountryIso().equals(""))
				{
					market = tm.getSimCountryIso().toUpperCase();
				}
			}

			String os_ver = android.os.Build.VERSION.RELEASE;
			String device = android.os.Build.MODEL;
			String language = context.getResources().getConfiguration().locale.getLanguage(); 
			TimeZone systemTimeZone = TimeZone.getDefault();
			String timezone = systemTimeZone.getID();
			String api_level = String.valueOf(Build.VERSION.SDK_INT);
			Configuration configuration = context.getResources().getConfiguration();
			// The screen size class from the masked bits of screenLayout, as defined by
			// Configuration (0 undefined, 1 small through 4 xlarge).
			String screen_size = String.valueOf(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			// Density in dots per inch, for example 480 on an xxhdpi screen.
			String screen_density = String.valueOf(metrics.densityDpi);

			FormEncodingBuilder formBuilder = new FormEncodingBuilder()
				.add("app_id", Sdk.getInstance().getConfig().getAppId())
				.add("os", "1")
				.add("package_id", Sdk.getInstance().getContext().getPackageName())
				.add("viewer_id", userId)
				.add("market", market)
				.add("device", device)
				.add("os_version", os_ver)
				.add("language", language)
				.add("timezone", timezone)
				.add("width", String.valueOf(width))
				.add("height", String.valueOf(height))
				.add("scene", scene)
				.add("screen_size", screen_size)
				.add("screen_density", screen_density)
				.add("api_level", api_level)
				.add("accept_size", "cb_mobile,300x250");

			try
			{
				// Any failure here, such as Play Services being unavailable at runtime, reports
				// "0" instead of aborting the request.
				formBuilder.add("google_play_available", GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ? "1" : "0");
			}
			catch (Throwable t)
			{
				formBuilder.add("google_play_available", "0");
			}

			try
			{
				// This call blocks and may fail; on any failure both advertising-id fields are
				// left out of the form.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				formBuilder.add("google_ad_id", adInfo.getId())
					.add("google_ad_id_limited", adInfo.isLimitAdTrackingEnabled() ? "1" : "0");
			}
			catch (Throwable e)
			{
			}

			RequestBody requestBody = formBuilder.build();

			Request request = new Request.Builder()
				.url(uri)
				.post(requestBody)
				.build();

			Response response = this.getClient().newCall(request).execute();

			// The body of a failed response is closed to free the connection, and null is
			// returned.
			if (!response.isSuccessful())
			{
				response.body().close();
				result = null;
			}
			else
			{
				// A body that is not valid JSON throws, ending in the catch below with a null
				// result.
				result = new JSONObject(response.body().string());
			}
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}

		return result;
	}

	/**
	 * ネイティブ広告表示を報告する。
	 *
	 */
	public void reportAdShown(String transactionId)
	{
		try
		{
			HttpUrl.Builder builder = new HttpUrl.Builder()
				.scheme(SdkConstants.getAdScheme())
				.host(SdkConstants.getAdHost())
				.port(SdkConstants.getAdPort())
				.addPathSegment(AD_API_VER)
				.addPathSegment("deliveries")
				.addPathSegment(transactionId);

			String uri = builder.build().toString();

			JSONObject displayed = new JSONObject();
			// Request body is {"displayed":"1"}.
			displayed.put("displayed", "1");

			RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), displayed.toString());

			Request request = new Request.Builder()
				.url(uri)
				.header("Content-Type", "application/json")
				.put(requestBody)
				.build();

			// The body is closed without checking the status, so a failed report goes unnoticed by
			// the caller.
			this.getClient().newCall(request).execute().body().close();
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}
	}

	/**
	 * ネイティブのキャンセルを報告する。
	 *
	 */
	public void reportAdCanceled(String transactionId, String reason)
	{
		try
		{
			HttpUrl.Builder builder = new HttpUrl.Builder()
				.scheme(SdkConstants.getAdScheme())
				.host(SdkConstants.getAdHost())
				.port(SdkConstants.getAdPort())
				.addPathSegment(AD_API_VER)
				.addPathSegment("deliveries")
				.addPathSegment(transactionId);

			String uri = builder.build().toString();

			JSONObject canceled = new JSONObject();
			// Request body is {"canceled":"1","reason":...}; a null reason leaves the key out,
			// since JSONObject.put with null removes the mapping.
			canceled.put("canceled", "1");
			canceled.put("reason", reason);

			RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), canceled.toString());

			Request request = new Request.Builder()
				.url(uri)
				.header("Content-Type", "application/json")
				.put(requestBody)
				.build();

			// As with the shown report, only the body is closed; the status is not checked.
			this.getClient().newCall(request).execute().body().close();
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}
	}
}
