/*
 * Reads the app's SDK settings from its resources, each stored under a common prefix plus a
 * setting name. Every getter resolves the resource when it is called, through Sdk.getIdentifier,
 * so the SDK must be initialised first. SdkConstants reads the backend address through the same
 * getString and getInteger.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's settings for the SDK, read from res/values/com_lanvanex_konect_sdk_settings.xml.
 */
class SdkConfig
{
	/**
	 * The name "app_id" is looked up as com_lanvanex_konect_sdk_app_id.
	 */
	private static final String PREFIX = "com_lanvanex_konect_sdk_";
	private final Context context;

	SdkConfig(Context context)
	{
		this.context = context;
	}

	public String getAppId()
	{
		return getString("app_id");
	}

	public String getNotificationTitle()
	{
		return getString("notification_title");
	}

	public int getNotificationIcon()
	{
		// The setting holds a drawable's name; its resource id is returned, which is 0 if no such
		// drawable exists.
		return Sdk.getInstance().getIdentifier(getString("notification_icon"), "drawable");
	}

	public String getNotificationLaunchActivityPackage()
	{
		return getString("notification_launch_activity_package");
	}

	public String getNotificationLaunchActivityName()
	{
		return getString("notification_launch_activity_name");
	}

	public boolean isEnableNotificationDialog()
	{
		return getBoolean("enable_notification_dialog");
	}

	public boolean isEnableMultipleNotification()
	{
		return getBoolean("enable_multiple_notification");
	}

	String getString(String name)
	{
		// A missing setting resolves to id 0, and Resources.getString then throws
		// Resources.NotFoundException.
		return resources().getString(Sdk.getInstance().getIdentifier(PREFIX + name, "string"));
	}

	int getInteger(String name)
	{
		// Package-private so SdkConstants can read the port settings.
		return resources().getInteger(Sdk.getInstance().getIdentifier(PREFIX + name, "integer"));
	}

	private boolean getBoolean(String name)
	{
		return resources().getBoolean(Sdk.getInstance().getIdentifier(PREFIX + name, "bool"));
	}

	private Resources resources()
	{
		return context.getResources();
	}
}
