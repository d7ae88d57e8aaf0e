package com.lanvanex.konect.sdk;

/**
 * Work for the SDK's command queue; onExecute runs on its worker thread.
 */
abstract class CommandBase
{
	/**
	 * May block on the network. A RuntimeException thrown here makes CommandQueue retry the
	 * command or give up.
	 */
	protected abstract void onExecute();
}
