package com.lanvanex.konect.sdk;

/**
 * Where the SDK's backend is: the ad server and the notifications API, as the app's settings name them.
 */
final class SdkConstants
{
	private SdkConstants()
	{
	}

	/**
	 * Each value is read from the app's resources on every call. Nothing is cached here.
	 */
	public static String getAdScheme()
	{
		return Sdk.getInstance().getConfig().getString("ad_scheme");
	}

	public static String getAdHost()
	{
		return Sdk.getInstance().getConfig().getString("ad_host");
	}

	public static int getAdPort()
	{
		// Ports come from integer resources, e.g. com_lanvanex_konect_sdk_ad_port.
		return Sdk.getInstance().getConfig().getInteger("ad_port");
	}

	public static String getApiScheme()
	{
		return Sdk.getInstance().getConfig().getString("api_scheme");
	}

	public static String getApiHost()
	{
		return Sdk.getInstance().getConfig().getString("api_host");
	}

	public static int getApiPort()
	{
		return Sdk.getInstance().getConfig().getInteger("api_port");
	}
}
