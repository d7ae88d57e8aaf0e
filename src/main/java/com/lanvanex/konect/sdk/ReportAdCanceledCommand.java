/*
 * Command that reports a canceled ad delivery, with the transaction id and reason given to the
 * constructor, through the current API client's reportAdCanceled.
 */
package com.lanvanex.konect.sdk;

class ReportAdCanceledCommand extends CommandBase
{
	private String transactionId = null;
	private String reason = null;

	public ReportAdCanceledCommand(String transactionId, String reason)
	{
		this.transactionId = transactionId;
		this.reason = reason;
	}

	@Override
	protected void onExecute()
	{
		INotificationsAPIClient provider = Sdk.getInstance().getApiClient();
		provider.reportAdCanceled(this.transactionId, this.reason);
	}
}
