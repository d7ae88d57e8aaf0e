/*
 * Application subclass that, when the process starts, creates a NotificationsCallback bound to
 * this application, hands both to the Konect notifications SDK, then asks the SDK to register
 * notifications.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.activeandroid.util.Log;
import com.lanvanex.konect.sdk.IKonectNotificationsCallback;
import com.lanvanex.konect.sdk.KonectNotificationsAPI;

public class MainApplication extends Application {
	@Override
	public void onCreate(){
		super.onCreate();
		//initializeの前にログする
		Log.d("=====application","====application");
		
		IKonectNotificationsCallback callback = new NotificationsCallback(this);	

		// 取得したCallbackオブジェクトとContextをSDKのフレームワークに渡す
		KonectNotificationsAPI.initialize(this, callback);
		
		// 通知の登録処理を実施する
		KonectNotificationsAPI.setupNotifications();
		
		
	}
	
	
}
