package com.lanvanex.konect.sdk;

/**
 * A Runnable whose throws go to UnexpectedExceptionHandler. It declares no cancel(), so a cancel()
 * inside one that runs for a TimerTask reaches the TimerTask.
 */
abstract class ExceptionSafetyRunnable implements Runnable
{
	@Override
	public final void run()
	{
		try
		{
			runSafety();
		}
		catch (Throwable t)
		{
			// This catches Errors as well, so nothing thrown in runSafety reaches the thread that
			// runs it.
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}
	}

	public abstract void runSafety();
}
