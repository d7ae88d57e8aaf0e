package com.lanvanex.konect.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs commands one after another on a single worker thread, never the main thread, since they
 * block on the network.
 */
class CommandQueue
{
	/**
	 * A single thread runs commands in the order they were requested. setupNotifications relies on
	 * this so that registration finishes before messages are fetched.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Tries the command up to attempts times while it throws; onComplete, when given, is then posted
	 * to the main thread.
	 */
	public void request(final CommandBase command, final Runnable onComplete, final int attempts)
	{
		worker.execute(new ExceptionSafetyRunnable()
		{
			@Override
			public void runSafety()
			{
				for (int attempt = 1; ; attempt++)
				{
					try
					{
						command.onExecute();
						break;
					}
					catch (RuntimeException e)
					{
						// An attempts value of 1 or less means one try. The last failure goes to
						// ExceptionSafetyRunnable, and onComplete is then skipped.
						if (attempt >= attempts)
						{
							throw e;
						}
					}
				}

				if (onComplete != null)
				{
					Sdk.getInstance().postToMainThread(onComplete);
				}
			}
		});
	}
}
