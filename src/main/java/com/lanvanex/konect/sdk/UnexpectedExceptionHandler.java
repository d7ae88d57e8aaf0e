package com.lanvanex.konect.sdk;

import android.util.Log;

/**
 * The SDK never lets its own faults reach the app: they are logged here.
 */
final class UnexpectedExceptionHandler
{
	private UnexpectedExceptionHandler()
	{
	}

	public static void handleUnexpectedClientException(Throwable t)
	{
		// Logged at error level under the tag KonectSDK. Nothing is rethrown.
		Log.e("KonectSDK", "unexpected exception", t);
	}
}
