/*
 * Handles each notification-launch intent on the IntentService worker thread. canProceed filters
 * the intent, and the JSON envelope extra is flattened into a map. That map feeds the launch
 * intent, the status-bar notification, an optional full-screen popup window and the app's
 * notification callback. Notification and popup appear only when the app is not in the foreground,
 * and the popup also wakes the screen and, below Lollipop, disables the keyguard. Popups live in a
 * static list and are removed by the Open button's local broadcast or by the Cancel button; once
 * none remain, doCleanups releases the locks and unregisters the receiver.
 */
package com.lanvanex.konect.sdk;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onHandleIntent runs on a worker thread, so every window and Picasso call below is handed to the
 * main thread through Sdk.postToMainThread.
 */
public class KonectNotificationsPopupService extends IntentService
{
	private static final String TAG = "KonectNotificationsPopupService";
	/**
	 * Local broadcast sent by the popup's Open button; popupReceiver answers it by removing every
	 * tracked popup, not only the one clicked.
	 */
	private static final String ACTION_POPUP_CLOSE = "com.lanvanex.konect.sdk.popup_close";
	/**
	 * Fetched lazily in showPopup; while it is still null, both removeView methods leave the views
	 * alone and only run the cleanups.
	 */
	private WindowManager windowManager;
	/**
	 * The lock from the latest acquireWakeLock call; each new popup replaces it after releasing
	 * the previous one.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created once per service instance and used only below Lollipop.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Static so popups from every service instance are tracked together; isActive() reports true
	 * while any popup is still attached. Copied on write, as the worker thread adds while the main
	 * thread may be iterating.
	 */
	private static final List<PopupViewHolder> popupViewList = new CopyOnWriteArrayList<PopupViewHolder>();
	/**
	 * Picasso holds a Target only weakly: thumbnail targets are kept here until loaded or failed.
	 */
	private static final List<Target> thumbnailTargets = new ArrayList<Target>();

	/**
	 * Set as the Cancel button's tag, so the click handler can find and remove exactly its own
	 * popup.
	 */
	private class PopupViewHolder
	{
		public View notificationView;
	}

	public KonectNotificationsPopupService()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("KonectNotificationsPopupService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Registered once per instance; doCleanups unregisters it once the popups are gone.
		LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter(ACTION_POPUP_CLOSE));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Later steps read the Sdk prefs, config and callback, so the Sdk is set up here when the
		// process was started just for this intent.
		if (!Sdk.isInitialized())
		{
			Sdk.getInstance().initialize(this.getApplicationContext(), null);
		}

		try
		{
			boolean canProceed = this.canProceed(intent);

			if (!canProceed)
			{
				return;
			}

			// Only "message" is required: getString throws a JSONException without it, the catch
			// below takes over, and neither a notification nor the callback follows. Every other
			// field falls back to "".
			JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
			String extra = envelop.optString("extra", "");
			String viewerId = envelop.optString("viewer_id", "");
			String thumbnailUrl = envelop.optString("thumbnail", "");
			String id = envelop.optString("id", "");
			String message = envelop.getString("message");
			String url = envelop.optString("url", "");
			String mid = envelop.optString("message_id", "");
			String label = envelop.optString("label", "");
			String dialog = envelop.optString("dialog", "");
			// Several keys are renamed here (thumbnail to thumbnailUrl, viewer_id to viewerId,
			// message_id to mid); getLaunchIntent maps them back to the envelope names.
			Map<String, String> envelopMap = new HashMap<String, String>();
			envelopMap.put("thumbnailUrl", thumbnailUrl);
			envelopMap.put("id", id);
			envelopMap.put("viewerId", viewerId);
			envelopMap.put("extra", extra);
			envelopMap.put("message", message);
			envelopMap.put("url", url);
			envelopMap.put("mid", mid);
			envelopMap.put("label", label);
			envelopMap.put("dialog", dialog);
			envelopMap.put("envelop", envelop.toString());

			// In the foreground nothing is shown; only the callback runs, with isBackground false.
			boolean isForeground = this.isForeground();

			if (!isForeground)
			{
				Intent launchIntent = this.getLaunchIntent(intent, envelopMap);
				boolean isPopupEnabled = this.isPopupSettingEnabled(envelopMap);
				// The notification is posted whatever the popup setting is; the popup is shown in
				// addition to it.
				this.showNotification(launchIntent, envelopMap);

				if (isPopupEnabled)
				{
					this.acquireWakeLock();

					// On Lollipop and later the keyguard is left alone, and showPopup returns
					// early when the device is locked.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						this.acquireKeyguardLock();
					}

					this.showPopup(launchIntent, envelopMap);
				}
			}

			this.invokeOnNotificationCallback(intent, envelopMap, !isForeground);
		}
		catch (Throwable t)
		{
			UnexpectedExceptionHandler.handleUnexpectedClientException(t);
		}
	}

	public static boolean isActive()
	{
		boolean isActive = false;
		int count = popupViewList.size();

		if (count > 0)
		{
			isActive = true;
		}
		
		return isActive;
	}

	/**
	 * Returns true only when the action is exactly the remote-notification action or starts with
	 * the local-notification prefix, notifications are enabled in prefs, the envelope id differs
	 * from the last stored one, and any viewer_id equals the current user id. For example, an
	 * envelope with id "a" arriving twice passes the first time and is skipped the second. A
	 * JSONException while reading the envelope is only printed, so result still becomes true.
	 */
	private boolean canProceed(Intent intent)
	{
		boolean result = false;
		String action = intent.getAction();


		if (action != null && (action.equals("com.lanvanex.konect.sdk.launch_from_remote_notification") || action.startsWith("com.lanvanex.konect.sdk.launch_from_local_notification")))
		{
			UserPrefs prefs = Sdk.getInstance().getPrefs();
			boolean isNotificationsEnabled = prefs.isNotificationsEnabled();

			if (isNotificationsEnabled)
			{
				try
				{
					JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));

					if (envelop.has("id"))
					{
						String newId = envelop.getString("id");
						String prevId = prefs.getNotificationScheduleId();
						boolean skip = newId.equals(prevId);

						// The new id is stored before the decision, so the next intent is compared
						// with this one even if it was skipped here or fails the viewer check
						// below.
						prefs.setNotificationScheduleId(newId);

						if (skip)
						{
							Log.d("Fello", "skip displaying popup(duplicate id)");
							return result;
						}
					}

					if (envelop.has("viewer_id"))
					{
						String newViewerId = envelop.getString("viewer_id");
						String viewerId = prefs.getUserId();

						if (!newViewerId.equals(viewerId))
						{
							Log.d("Fello", "skip displaying popup(invalid viewer_id)");
							return result;
						}
					}
				}
				catch (JSONException je)
				{
					je.printStackTrace();
				}

				result = true;
			}
		}

		return result;
	}

	// 最前面に表示されているかどうかをチェックします。
	private boolean isForeground()
	{
		// Starts as true, but any exception in the checks, such as list.get(0) on an empty task
		// list, turns it into false.
		boolean isForeground = true;

		try
		{
			ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
			ActivityManager.RunningTaskInfo task = list.get(0);
			ComponentName activity = task.topActivity;
			String activityPackage = activity.getPackageName();
			KeyguardManager kmgr = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			boolean isLocked = kmgr.inKeyguardRestrictedInputMode();
			String packageName = this.getApplicationContext().getPackageName();
			// From API 21 on getRunningTasks() returns the app's own tasks even in the background,
			// so the process must be in the foreground too; a new info reads as foreground.
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				ActivityManager.getMyMemoryState(process);
			}

			// Any one of these makes the app count as background: the keyguard restricts input,
			// another package owns the top activity, or the process is not of foreground
			// importance.
			if (isLocked || !activityPackage.equals(packageName) || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				isForeground = false;
			}
		}
		catch (Throwable e)
		{
			isForeground = false;
		}

		return isForeground;
	}

	private boolean isPopupSettingEnabled(Map<String, String> envelopMap)
	{
		// The config switch must be on, and the envelope's "dialog" must not be exactly "false". A
		// missing field maps to "", so it leaves the popup enabled, and "False" does too, because
		// equals is case-sensitive.
		boolean isPopupEnabled = Sdk.getInstance().getConfig().isEnableNotificationDialog();

		if (isPopupEnabled)
		{
			if (!envelopMap.get("dialog").equals("false"))
			{
				isPopupEnabled = true;
			}
			else
			{
				isPopupEnabled = false;
			}
		}

		return isPopupEnabled;
	}

	private boolean isMultipleNotificationSettingEnabled()
	{
		return Sdk.getInstance().getConfig().isEnableMultipleNotification();
	}

	/**
	 * When AppLauncherActivity can be loaded, the intent targets it. Otherwise it targets the
	 * configured package plus "." plus the activity name, with the MAIN action and the LAUNCHER
	 * category.
	 */
	private Intent getLaunchIntent(final Intent intent, Map<String, String> envelopMap)
	{
		Intent launchIntent = new Intent();
		boolean supportLauncher = false;
		String launcherClassName = "com.lanvanex.konect.sdk.AppLauncherActivity";

		try
		{
			Class.forName(launcherClassName);
			supportLauncher = true;
		}
		catch (ClassNotFoundException e)
		{
			supportLauncher = false;
		}

		String packageName = this.getApplicationContext().getPackageName();
		if (supportLauncher)
		{
			launchIntent.setClassName(packageName, launcherClassName);
		}
		else
		{
			String className = Sdk.getInstance().getConfig().getNotificationLaunchActivityPackage() + "." + Sdk.getInstance().getConfig().getNotificationLaunchActivityName();
			launchIntent.setClassName(packageName, className);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}

		// Extras go out under the envelope's own key names; label and dialog are not copied.
		launchIntent.putExtra("action", intent.getAction());
		launchIntent.putExtra("id", envelopMap.get("id"));
		launchIntent.putExtra("viewer_id", envelopMap.get("viewerId"));
		launchIntent.putExtra("message", envelopMap.get("message"));
		launchIntent.putExtra("extra", envelopMap.get("extra"));
		launchIntent.putExtra("url", envelopMap.get("url"));
		launchIntent.putExtra("message_id", envelopMap.get("mid"));
		launchIntent.putExtra("envelop", envelopMap.get("envelop"));
		// Starting an activity from a Service context, as the popup's Open button does, needs
		// FLAG_ACTIVITY_NEW_TASK.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return launchIntent;
	}

	private void showNotification(Intent launchIntent, final Map<String, String> envelopMap)
	{
		// A request code of its own keeps each notification's PendingIntent, and its extras, apart.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(Sdk.getInstance().getConfig().getNotificationIcon())
						.setContentTitle(Sdk.getInstance().getConfig().getNotificationTitle())
						.setTicker(envelopMap.get("message"))
						.setContentText(envelopMap.get("message"))
						.setWhen(System.currentTimeMillis())
						.setContentIntent(pendingIntent)
						.setAutoCancel(true);

		boolean multipleNotification = this.isMultipleNotificationSettingEnabled();

		final UserPrefs prefs = Sdk.getInstance().getPrefs();
		final int id;

		// With multiple notifications on, the id comes from prefs; otherwise every notification
		// uses id 0, so each new one replaces the last.
		if (multipleNotification)
		{
			id = prefs.getNotificationAutoIncrementedKey();
		}
		else
		{
			id = 0;
		}


		// With a thumbnail, notify() happens only after the image loads; if loading fails, the
		// notification is posted without it.
		if (envelopMap.get("thumbnailUrl") != null && !envelopMap.get("thumbnailUrl").equals(""))
		{
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);

			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			// Thumbnail side in pixels; for example, a scaledDensity of 3.0 gives 64 * 3.0 = 192
			// px.
			final int sideLength = (int) (64 * metrics.scaledDensity);

			// Picasso's into() has to be called on the main thread, so the load is posted there
			// from the worker thread.
			Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable()
			{
				public void runSafety()
				{
					Picasso.with(KonectNotificationsPopupService.this.getApplicationContext()).load(envelopMap.get("thumbnailUrl")).
						resize(sideLength, sideLength)
						.into(new Target()
						{
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
							{
								thumbnailTargets.remove(this);
								notificationBuilder.setLargeIcon(bitmap);
								// Uses the same final id chosen above, so a late image still posts
								// or replaces the intended notification.
								notificationManager.notify(id, notificationBuilder.build());
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable)
							{
								thumbnailTargets.remove(this);
								notificationManager.notify(id, notificationBuilder.build());
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable)
							{
								// onPrepareLoad runs before loading begins, so the target is held
								// strongly for the whole load.
								thumbnailTargets.add(this);
							}
						});
					}
				});
		}
		else
		{
			notificationManager.notify(id, notificationBuilder.build());
		}
	}

	private void showPopup(Intent launchIntent, final Map<String, String> envelopMap)
	{
		KeyguardManager keyguard = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		boolean isLocked = keyguard.inKeyguardRestrictedInputMode();

		// On Lollipop and later, no popup is shown over a locked screen; only the notification
		// posted earlier remains.
		if (isLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return;
		}

		final PopupViewHolder viewHolder = new PopupViewHolder();
		// Added before the view is attached; a failed addView takes this holder off the list.
		popupViewList.add(viewHolder);

		LayoutInflater inflater = LayoutInflater.from(this);
		// A full-screen system-alert window that, through its flags, can show above the lock
		// screen and dismiss the keyguard; addView below may reject this window type.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
			PixelFormat.TRANSLUCENT
		);

		if (windowManager == null)
		{
			windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		}

		// Inflated with no parent; its size and placement come from params when it is added to the
		// window manager.
		viewHolder.notificationView = inflater.inflate(Sdk.getInstance().getIdentifier("com_lanvanex_konect_sdk_notification_popup", "layout"), null);

		if (isLocked)
		{
			// Reached only below Lollipop, since the locked case returned earlier on newer
			// versions; the black background covers the lock screen.
			Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup").setBackgroundColor(Color.BLACK);
		}

		ImageView iconImage = (ImageView)Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup_icon");
		iconImage.setImageResource(Sdk.getInstance().getConfig().getNotificationIcon());

		final String thumbnailUrl = envelopMap.get("thumbnailUrl");

		if (thumbnailUrl != null && !thumbnailUrl.equals(""))
		{
			Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable()
			{
				public void runSafety()
				{
					// Loads the thumbnail straight into the icon view, replacing the configured
					// icon once it arrives; no resize is applied here.
					Picasso.with(KonectNotificationsPopupService.this.getApplicationContext()).load(thumbnailUrl).into(iconImage);
				}
			});
		}

		TextView name = (TextView)Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup_name");
		name.setText(Sdk.getInstance().getConfig().getNotificationTitle());

		TextView text = (TextView)Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_notification_popup_text");
		text.setText(envelopMap.get("message"));

		Button buttonOpen = (Button)Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_popup_button_positive");
		// Hands the launch intent to KonectNotificationsAPI, starts the activity, then broadcasts
		// the close action, which removes every popup and runs the cleanups.
		buttonOpen.setOnClickListener(v ->
			{
				KonectNotificationsAPI.setLaunchIntent(launchIntent);

				KonectNotificationsPopupService.this.startActivity(launchIntent);
				Intent closeIntent = new Intent(ACTION_POPUP_CLOSE);
				LocalBroadcastManager.getInstance(KonectNotificationsPopupService.this).sendBroadcast(closeIntent);
			});

		Button buttonCancel = (Button)Sdk.getInstance().findViewById(viewHolder.notificationView, "com_lanvanex_konect_sdk_popup_button_negative");
		buttonCancel.setTag(viewHolder);
		buttonCancel.setOnClickListener(v ->
			{
				// Removes only this popup; the cleanups wait until the list is empty.
				KonectNotificationsPopupService.this.removeView((PopupViewHolder)v.getTag());
			});

		// addView must run on the main thread. When the window is refused, the holder leaves the
		// list, so isActive does not count a popup that never appeared.
		Sdk.getInstance().postToMainThread(new ExceptionSafetyRunnable()
		{
			public void runSafety()
			{
				try
				{
					KonectNotificationsPopupService.this.windowManager.addView(viewHolder.notificationView, params);
				}
				catch (SecurityException | WindowManager.BadTokenException e)
				{
					popupViewList.remove(viewHolder);
				}
			}
		});
	}

	/**
	 * Wakes the screen, then a timer releases the lock after 2 minutes (1000 * 60 * 2 ms) if
	 * nothing released it first; ON_AFTER_RELEASE keeps the screen on a little after release.
	 * A lock that an earlier popup of this service holds is released, as the new one takes over;
	 * each timer releases the lock it was made for.
	 */
	private void acquireWakeLock()
	{
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		this.releaseWakeLock();
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
							"com_lanvanex_konect_sdk"
						);
		wakeLock.acquire();
		final PowerManager.WakeLock lock = wakeLock;

		Timer timer = new Timer();
		final TimerTask task = new TimerTask()
		{
			public void run()
			{
				if (lock.isHeld())
				{
					lock.release();
				}
			}
		};

		timer.schedule(task, 1000 * 60 * 2);
	}

	private void acquireKeyguardLock()
	{
		KeyguardManager keyguard = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		// One lock per service, so that releasing it re-enables the keyguard for every popup.
		if (keyguardLock == null)
		{
			keyguardLock = keyguard.newKeyguardLock("com_lanvanex_konect_sdk");
		}
		// Called for every popup; a single releaseKeyguardLock re-enables the keyguard for all of
		// them.
		keyguardLock.disableKeyguard();
	}

	private void releaseWakeLock()
	{
		// The timer or an earlier call may already have released the lock, and releasing a lock
		// that is not held throws, hence the isHeld check.
		if (this.wakeLock != null)
		{
			if (this.wakeLock.isHeld())
			{
				this.wakeLock.release();
			}
		}
	}

	private void releaseKeyguardLock()
	{
		if (this.keyguardLock != null)
		{
			this.keyguardLock.reenableKeyguard();
		}
	}

	/**
	 * A non-empty "extra" is parsed into JSON; an empty or unparsable one is passed as null. Local
	 * notifications report their label and false; remote ones report their id and true.
	 * getAction() is non-null here, because canProceed required an action.
	 */
	private void invokeOnNotificationCallback(Intent intent, Map<String, String> envelopMap, boolean isBackground)
	{
		INotificationsAsyncCallback callback = Sdk.getInstance().getCallback();
		JSONObject extraJSONObject = null;

		try
		{
			String extra = envelopMap.get("extra");
			if (extra != null && !extra.equals(""))
			{
				extraJSONObject = new JSONObject(extra);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (intent.getAction().startsWith("com.lanvanex.konect.sdk.launch_from_local_notification"))
		{
			callback.onNotification(envelopMap.get("label"), envelopMap.get("message"), extraJSONObject, false, isBackground);
		}
		else
		{
			callback.onNotification(envelopMap.get("id"), envelopMap.get("message"), extraJSONObject, true, isBackground);
		}
	}

	/**
	 * LocalBroadcastManager delivers this on the main thread, so the window calls in removeView
	 * run there.
	 */
	private final BroadcastReceiver popupReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			KonectNotificationsPopupService.this.removeView();
		}
	};

	/**
	 * Removes all tracked views and empties the list, then runs the cleanups; when windowManager
	 * is null the list is kept, but the cleanups still run.
	 */
	private void removeView()
	{
		if (windowManager != null)
		{
			for(PopupViewHolder viewHolder: popupViewList)
			{
				windowManager.removeView(viewHolder.notificationView);
			}
			
			popupViewList.clear();
		}

		this.doCleanups();
	}

	/**
	 * With two popups, the first Cancel leaves the size at 1 and skips the cleanups; the second
	 * brings it to 0 and runs them.
	 */
	private void removeView(PopupViewHolder viewHolder)
	{
		if (windowManager != null)
		{
			windowManager.removeView(viewHolder.notificationView);
			popupViewList.remove(viewHolder);
		}
		
		if (popupViewList.size() == 0)
		{
			this.doCleanups();
		}
	}
	
	private void doCleanups()
	{
		// Locks are released 5000 ms later rather than at once; ON_AFTER_RELEASE then keeps the
		// screen on a little longer.
		Sdk.getInstance().postToMainThreadDelayed(new ExceptionSafetyRunnable()
		{
			public void runSafety()
			{
				KonectNotificationsPopupService.this.releaseWakeLock();

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					KonectNotificationsPopupService.this.releaseKeyguardLock();
				}
			}
		}, 5000);

		// Unregistered immediately, so later close broadcasts no longer reach this instance.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
	}
}
