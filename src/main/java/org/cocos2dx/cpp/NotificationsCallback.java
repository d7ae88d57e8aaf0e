/*
 * Implements the Konect SDK callback interface so that each SDK event (readiness, a received
 * notification, a launch from a push notification or from a message, a message-list update, and ad
 * request, open and close events) is written to the debug log under the tag NotificationCallback.
 * No method here returns data or changes any field; the Context passed in is only stored.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Log;

import com.lanvanex.konect.sdk.IKonectNotificationsCallback;

import org.json.JSONObject;

public class NotificationsCallback implements IKonectNotificationsCallback {
	
	private Context context;
	
	public NotificationsCallback(Context context) {
		this.context = context;
	}
	
	@Override
	public void onReady() {
		Log.d("NotificationCallback", "SDK初期化・ユーザー登録処理が完了しました");
	}
	
	/**
	 * String concatenation turns a null id, message or extra into the text "null", so this line
	 * does not throw on null arguments.
	 */
	@Override
	public void onNotification(String id, String message, JSONObject extra,
			boolean isRemoteNotification, boolean isBackground) {
		// 通知の受信時処理（内容をログに出す）
		String output = "通知を受信しました id=" + id
				+ ", message=" + message
				+ ", extra=" + extra
				+ ", isRemoteNotification=" + isRemoteNotification
				+ ", isBackground=" + isBackground;
		
		Log.d("NotificationCallback",output);
		
	}
	
	@Override
	public void onLaunchFromNotification(String id, String message, JSONObject extra) {
		// プッシュ通知からアプリが起動された時の処理
		Log.d("NotificationCallback","プッシュ通知から起動しました");
		// The null check is needed because calling toString on a null extra would throw a
		// NullPointerException.
		if(extra != null)Log.d("NotificationCallback","extra = "+extra.toString());
		
	}
	
	@Override
	public void onLaunchFromMessage(String id, String message, JSONObject extra) {
		// お知らせからアプリが起動された時の処理
		Log.d("NotificationCallback","お知らせから起動しました");
		if(extra != null)Log.d("NotificationCallback","extra = "+extra.toString());
		
	}
	
	@Override
	public void onUpdateMessages() {
		// お知らせ一覧が更新された際に呼ばれる
		Log.d("NotificationCallback","お知らせ一覧が更新されました");
	}
	
	/**
	 * 広告リクエスト送信完了後に呼ばれる
	 * @param scene 広告リクエストを出したシーン
	 * @param success 取得が正常に完了したかどうか
	 */
	@Override
	public void onCompleteAdRequest(String scene, boolean success) {
		// The logged text is fixed; scene and success do not appear in it.
		Log.d("NotificationCallback","ここで広告リクエストの成否を受け取る事が出来ます");
	}
	
	/**
	 * 広告が閉じたイベント
	 * @param scene 広告リクエストを出したシーン
	 * @param reason 広告が閉じた理由
	 */
	@Override
	public void onCloseAd(String scene, String reason) {
		Log.d("NotificationCallback","ここで広告が閉じたイベントを受け取る事が出来ます");
	}
	
	/**
	 * 広告が開いたイベント
	 * @param scene 広告リクエストを出したシーン
	 */
	@Override
	public void onShowAd(String scene) {
		Log.d("NotificationCallback","ここで広告が開いたイベントを受け取る事が出来ます");
	}
	
}
