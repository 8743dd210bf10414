/*
 * Posts local reminder notifications from a schedule passed in the "info" intent extra. The string
 * holds entries separated by "#", each in the form "day@hour@minute@text". A day of 0 means every
 * day, and any other value is matched against the current week day. Each start launches a thread
 * that checks the current day, hour and minute once against every entry and posts those that
 * match. Per-entry flags stop an entry from firing again until every entry of its kind has fired.
 */
package com.dalvarel.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.dorlemex.sanguo2.mi.R;
import com.dorlemex.sanguo2.mi.SanGuoActivity;

@SuppressLint("NewApi")
public class NotiService extends Service
{
	private Time time;
	private NotificationManager nm;
	private String info;
	private NotiData[] notiData;
	private int everyDayNotiCount;
	private int notiCount;

	@Override
	public void onCreate()
	{
		super.onCreate();
		nm = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		time = new Time();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// With a null intent, info keeps its value from the previous start, so the stored entries
		// are checked again.
		if (null != intent)
		{
			info = intent.getStringExtra("info");
		}
		
		if (null != info)
		{
			Log.i("SanGuoActivity", "onStart info=" + info);
			String[] infos = info.split("#");
			if (null != infos && infos.length > 0)
 			{
				// The schedule is parsed only on the first start. Later starts reuse the array
				// even if info has changed.
				if (null == notiData)
				{
					notiData = new NotiData[infos.length];
					for (int i=0;i<infos.length;++i)
					{
						notiData[i] = new NotiData();
						String[] data = infos[i].split("@");
						if (null != data && data.length > 0)
						{
							// Each entry needs four "@"-separated fields, the first three
							// integers.
							notiData[i].day = Integer.parseInt(data[0]);
							notiData[i].hour = Integer.parseInt(data[1]);
							notiData[i].minute = Integer.parseInt(data[2]);
							notiData[i].info = data[3];
							
							// These totals of daily and dated entries are the thresholds that
							// reset the fired flags.
							if (0 == notiData[i].day)
							{
								everyDayNotiCount++;
							} else
							{
								notiCount++;
							}
						}
					}
				}
				
				infos = null;
			} 
			
			new Thread(new Runnable() {			
				@Override
				public void run()
				{
					showDueNotifications();
				}
			}).start();
		}
		
	}
		
	private void showDueNotifications()
	{
		time.setToNow();
		// Time.weekDay runs from 0 for Sunday to 6.
		int day = time.weekDay;
		Log.i("EasyPay", " day=" + day);
		int hour = time.hour;
		Log.i("EasyPay", " hour=" + hour);
		int minute = time.minute;		
		Log.i("EasyPay", " minute=" + minute);
		
		// These count flags already set before this pass, because each entry is counted before its
		// own match is tested.
		int everyDayCount = 0;
		int count = 0;
		for (int i = 0; i < notiData.length; ++i)
		{
			if (notiData[i].isEverydayNoti)
			{
				everyDayCount++;
			}
			if (notiData[i].isNoti)
			{
				count++;
			}
			if (notiData[i].day > 0) // 指定时间
			{
				if (!notiData[i].isNoti && notiData[i].day == day
						&& notiData[i].hour == hour
						&& notiData[i].minute == minute)
				{
					notiData[i].isNoti = true;
					showNotification(notiData[i].info);
				}
			} 
			else
			{
				if (!notiData[i].isEverydayNoti && notiData[i].hour == hour
						&& notiData[i].minute == minute)
				{
					notiData[i].isEverydayNoti = true;
					showNotification(notiData[i].info);
				}
			}
		}

		// The flags are cleared once every entry of a kind was already flagged at the start of a
		// check. For example, with two daily entries, after both have fired the next check counts
		// 2 >= 2 and clears them, so they can fire on a later day.
		if (everyDayCount >= everyDayNotiCount)
		{
			for (int i = 0; i < notiData.length; ++i)
			{
				notiData[i].isEverydayNoti = false;
			}
		}
		if (count >= notiCount)
		{
			for (int i = 0; i < notiData.length; ++i)
			{
				notiData[i].isNoti = false;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}
	
	public class NotiData
	{
		public int day;
		public int hour;
		public int minute;	
		public boolean isEverydayNoti;
		public boolean isNoti;
		public String info;
	}
	
	/**
	 * Every notification uses id 1, so a new one replaces any still showing. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses one pending intent, which opens SanGuoActivity with NEW_TASK and
	 * CLEAR_TOP.
	 */
	private void showNotification(String content)
	{
		Log.i("EasyPay", " showNotification=" + content);
		Notification notify = new Notification(
				R.drawable.ic_launcher, "勇者斗恶魔",
				System.currentTimeMillis());

		notify.flags = Notification.FLAG_AUTO_CANCEL;
		notify.defaults = Notification.DEFAULT_SOUND;

		Intent notificationIntent = new Intent(this, SanGuoActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String notiName = "勇者斗恶魔";
		notify.setLatestEventInfo(this, notiName, content, contentIntent);
		nm.notify(1, notify);
	}
	
}
