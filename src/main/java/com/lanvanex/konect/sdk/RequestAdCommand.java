/*
 * Requests an ad for a scene and display size, then on the main thread either shows it in a popup
 * web view or reports it as cancelled, and always notifies the SDK callback. A static `active`
 * tracks the newest request, and constructing another one cancels the previous request with reason
 * "overtaken". A static adWebView is shared by all instances, so showing a new ad hides the old
 * view. A cancel either closes a showing view at once or sets a flag that is checked when the
 * response arrives.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

class RequestAdCommand extends CommandBase {
	/**
	 * Newest request; cancelAd clears it only while it still points to this instance.
	 */
	private static RequestAdCommand active = null;
	private static AdWebView adWebView;

	private String scene = null;
	private int width = 0;
	private int height = 0;
	private boolean cancel = false;
	private String cancelReason = null;
	private String transactionId = null;
	private int screenRotation = 0;

	/**
	 * Initializes a new instance of the RequestAdCommand class.
	 *
	 * @param scene
	 *            対象シーン名
	 * @param width
	 *            表示エリア幅
	 * @param height
	 *            表示エリア高
	 */
	public RequestAdCommand(String scene, int width, int height) {
		super();

		this.scene = scene;
		this.width = width;
		this.height = height;
		WindowManager wm = (WindowManager) Sdk.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		// Rotation is taken when the request is built, not when the response arrives, and is later
		// passed to AdWebView.
		screenRotation = wm.getDefaultDisplay().getRotation();

		// The earlier request gets its cancel flag set, so its pending response reports a
		// cancellation instead of showing.
		if (active != null) {
			active.cancel("overtaken");
		}
		active = this;
	}

	/**
	 * 広告のリクエストの実行
	 */
	@Override
	protected void onExecute() {
		INotificationsAPIClient provider = Sdk.getInstance().getApiClient();
		final JSONObject result = provider.requestAd(scene, width, height);

		Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable() {
			@Override
			public void runSafety() {
				// On a null result nothing is shown or reported, and the callback gets false
				// because transactionId is only set here.
				if (result != null) {
					if (result.has("transaction_id")) {
						try {
							transactionId = result.getString("transaction_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// transactionId is read first because cancelAd reports only when an id exists.
					if (cancel) {
						cancelAd();
					} else {
						showAd(result);
					}
				}

				INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
				// Success means the response carried a transaction id, even when the ad was then
				// cancelled.
				callback.onCompleteAdRequest(scene, transactionId != null);
			}
		});
	}

	/**
	 * 広告のリクエストを中断
	 */
	public static void cancel() {
		if (active != null) {
			active.cancel("developer");
		}
	}

	/**
	 * 広告をキャンセル
	 *
	 * @param reason キャンセルの理由
	 */
	private void cancel(String reason) {
		cancel = true;
		cancelReason = reason;

		// With no active view, only the flag is set and the cancel is finished when the response
		// is handled.
		if (adWebView != null && adWebView.isActive()) {
			adWebView.close(reason);
			cancelAd();
		}
	}

	/**
	 * 広告をキャンセル
	 */
	private void cancelAd() {
		// Without a transaction id, nothing is reported and `active` is left unchanged.
		if (transactionId != null) {
			ReportAdCanceledCommand command = new ReportAdCanceledCommand(transactionId, cancelReason);
			Sdk.getInstance().getQueue().request(command, null, 1);
			if (active == this) {
				active = null;
			}
		}
	}

	/**
	 * 広告の表示
	 */
	private void showAd(JSONObject result) {
		try {
			String url = result.getString("url");

			if (adWebView != null) {
				adWebView.hide();
			}

			adWebView = new AdWebView(screenRotation, this.scene);

			if (result.has("transition_in_type")) {
				AdWebView.TransitionDirection inType = AdWebView.toTransitionDirection(result.getString("transition_in_type"));
				adWebView.setTransitionDirectionIn(inType);
			}
			if (result.has("transition_out_type")) {
				AdWebView.TransitionDirection outType = AdWebView.toTransitionDirection(result.getString("transition_out_type"));
				adWebView.setTransitionDirectionOut(outType);
			}
			if (result.has("transition_in_duration")) {
				// Seconds become milliseconds, e.g. 0.5 becomes 500.
				long inDuration = (long) (result.getDouble("transition_in_duration") * 1000);
				adWebView.setTransitionDurationIn(inDuration);
			}
			if (result.has("transition_out_duration")) {
				long outDuration = (long) (result.getDouble("transition_out_duration") * 1000);
				adWebView.setTransitionDurationOut(outDuration);
			}
			if (result.has("transaction_id")) {
				adWebView.setTransactionId(result.getString("transaction_id"));
			}
			if (result.has("ad_size")) {
				String adSize = result.getString("ad_size");
				// Only "300x250" sets a fixed size; any other value keeps the view's default.
				if (adSize.equals("300x250")) {
					adWebView.setSpecificWidth(300);
					adWebView.setSpecificHeight(250);
				}
			}

			adWebView.showPopupWebView(Sdk.getInstance().getContext(), url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
