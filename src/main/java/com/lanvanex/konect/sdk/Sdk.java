/*
 * Holds one process-wide instance whose context-derived parts (prefs, config, API client,
 * callback, main-thread handler) are set by initialize. The queue exists from class load, but
 * anything that reads those parts, postToMainThread included, needs initialize to have run first.
 * Commands reach shared state through getInstance(), and results return to the app through the
 * main-thread handler.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;

/**
 * The SDK's shared state: the application context and everything built from it once initialised.
 */
class Sdk
{
	/**
	 * Built eagerly at class load, so getInstance never returns null.
	 */
	private static final Sdk instance = new Sdk();
	/**
	 * A single queue for the process, so commands from every caller run in the order they were
	 * requested.
	 */
	private final CommandQueue queue = new CommandQueue();
	private Context context;
	private UserPrefs prefs;
	private SdkConfig config;
	private NotificationsAPIClient apiClient;
	private IKonectNotificationsCallback callback;
	private Handler mainHandler;

	public static Sdk getInstance()
	{
		return instance;
	}

	public static boolean isInitialized()
	{
		// Tests context because initialize assigns it last, after everything else is set.
		return instance.context != null;
	}

	/**
	 * Without a callback (the popup service started before the app) every event is dropped.
	 */
	public void initialize(Context context, IKonectNotificationsCallback callback)
	{
		if (callback == null)
		{
			callback = (IKonectNotificationsCallback)Proxy.newProxyInstance(IKonectNotificationsCallback.class.getClassLoader(),
				new Class<?>[] { IKonectNotificationsCallback.class }, (proxy, method, args) -> null);
		}

		// Bound to the main looper whichever thread calls initialize.
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.prefs = new UserPrefs(context);
		this.config = new SdkConfig(context);
		this.apiClient = new NotificationsAPIClient();
		this.callback = callback;
		// Kept last so isInitialized turns true only once the other fields are assigned.
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public UserPrefs getPrefs()
	{
		return prefs;
	}

	public SdkConfig getConfig()
	{
		return config;
	}

	public NotificationsAPIClient getApiClient()
	{
		return apiClient;
	}

	public IKonectNotificationsCallback getCallback()
	{
		return callback;
	}

	public CommandQueue getQueue()
	{
		return queue;
	}

	public void postToMainThread(Runnable runnable)
	{
		// Runnables run on the main thread in the order they are posted.
		mainHandler.post(runnable);
	}

	public void postToMainThreadDelayed(Runnable runnable, long delayMillis)
	{
		mainHandler.postDelayed(runnable, delayMillis);
	}

	/**
	 * Resolves one of the app's own resources by name, e.g. ("com_lanvanex_konect_sdk_webview", "id").
	 */
	public int getIdentifier(String name, String type)
	{
		// Looks only in the app's own package; Android returns 0 when no resource has that name
		// and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public View findViewById(View view, String name)
	{
		// Finds the view with the named id among the given view and its descendants.
		return view.findViewById(getIdentifier(name, "id"));
	}
}
