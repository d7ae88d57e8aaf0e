/*
 * Keeps the viewer's values in the private SharedPreferences file com_lanvanex_konect_sdk. Every
 * write uses commit, so the value is on disk before the method returns. The two read-modify-write
 * methods are synchronized so that concurrent callers cannot interleave.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * What the SDK keeps for this viewer across restarts.
 */
class UserPrefs
{
	/**
	 * These names are the keys as stored; renaming one loses the value already saved under it.
	 */
	private static final String USER_ID = "user_id";
	private static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
	private static final String NOTIFICATION_SCHEDULE_ID = "notification_schedule_id";
	private static final String NOTIFICATION_KEY = "notification_auto_incremented_key";
	private static final String MESSAGES_CHECKED_AT = "messages_checked_at";
	private final SharedPreferences preferences;

	UserPrefs(Context context)
	{
		preferences = context.getSharedPreferences("com_lanvanex_konect_sdk", Context.MODE_PRIVATE);
	}

	/**
	 * Made on first use, then kept.
	 */
	public synchronized String getUserId()
	{
		String userId = preferences.getString(USER_ID, null);

		// Synchronized so that two threads cannot each make and store a different id.
		if (userId == null)
		{
			userId = UUID.randomUUID().toString();
			preferences.edit().putString(USER_ID, userId).commit();
		}

		return userId;
	}

	public boolean isNotificationsEnabled()
	{
		// Defaults to true when the viewer has never chosen.
		return preferences.getBoolean(NOTIFICATIONS_ENABLED, true);
	}

	public void setNotificationsEnabled(boolean enabled)
	{
		preferences.edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).commit();
	}

	public String getNotificationScheduleId()
	{
		// Null until an id has been stored.
		return preferences.getString(NOTIFICATION_SCHEDULE_ID, null);
	}

	public void setNotificationScheduleId(String id)
	{
		preferences.edit().putString(NOTIFICATION_SCHEDULE_ID, id).commit();
	}

	/**
	 * A new key on each call.
	 */
	public synchronized int getNotificationAutoIncrementedKey()
	{
		// The first call returns 1 and the next returns 2. Java int arithmetic wraps past
		// Integer.MAX_VALUE to a negative key.
		int key = preferences.getInt(NOTIFICATION_KEY, 0) + 1;
		preferences.edit().putInt(NOTIFICATION_KEY, key).commit();
		return key;
	}

	public long getMessagesCheckedAt()
	{
		// Returns 0 until the first successful fetch, so that fetch asks for messages since the
		// epoch.
		return preferences.getLong(MESSAGES_CHECKED_AT, 0);
	}

	public void setMessagesCheckedAt(long time)
	{
		preferences.edit().putLong(MESSAGES_CHECKED_AT, time).commit();
	}
}
