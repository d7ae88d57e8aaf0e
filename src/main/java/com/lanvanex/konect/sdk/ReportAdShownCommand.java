/*
 * Command whose onExecute reports a shown ad's transaction id through the current API client's
 * reportAdShown.
 */
package com.lanvanex.konect.sdk;

class ReportAdShownCommand extends CommandBase
{
	private String transactionId = null;

	public ReportAdShownCommand(String transactionId)
	{
		this.transactionId = transactionId;
	}

	@Override
	protected void onExecute()
	{
		INotificationsAPIClient provider = Sdk.getInstance().getApiClient();
		provider.reportAdShown(this.transactionId);
	}
}
