package com.dalvarel.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service again and again through a repeating alarm, and stops that alarm.
 */
public class ServiceUtils
{
	// The alarm starts the service now and then every given number of seconds, with info as the
	// extra "info".
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action, String info)
	{
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		intent.putExtra("info", info);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000L, pendingIntent);
	}

	// Extras do not tell pending intents apart, so the service and action find the alarm.
	public static void stopPollingService(Context context, Class<?> cls, String action)
	{
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent);
	}
}
