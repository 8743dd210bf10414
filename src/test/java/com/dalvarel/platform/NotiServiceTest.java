/*
 * Checks that the activity's notiInfo hands reminder entries to a repeating alarm for NotiService,
 * and that the service posts the entries that are due. Each entry reads day@hour@minute@text, and
 * several are joined by "#". Tests either take the intent out of the scheduled alarm or build one
 * themselves. They then start the service by hand and read what it logged under the tag EasyPay.
 */
package com.dalvarel.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.dorlemex.sanguo2.mi.SanGuoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotiServiceTest {
	private SanGuoActivity activity;
	private AlarmManager alarms;
	/**
	 * Taken at setup, so entries built by at() fall on the hour and minute of the run and are due
	 * at once.
	 */
	private Time now = new Time();

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
		alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		now.setToNow();
	}

	private String at(int day, String text) {
		return day + "@" + now.hour + "@" + now.minute + "@" + text;
	}

	/**
	 * Requires exactly one alarm repeating every 20 s (20000 ms) and returns the intent its
	 * pending intent wraps, which is what each alarm start delivers.
	 */
	private Intent polled() {
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(20000, scheduled.get(0).getIntervalMs());
		return shadowOf(scheduled.get(0).operation).getSavedIntent();
	}

	/**
	 * Collects the EasyPay log lines that start with prefix, with the prefix cut off.
	 */
	private static List<String> logged(String prefix) {
		List<String> texts = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyPay")) {
			if (item.msg.startsWith(prefix)) {
				texts.add(item.msg.substring(prefix.length()));
			}
		}
		return texts;
	}

	// Starts the service as the alarm does and returns the texts posted in all rounds so far.
	private List<String> round(ServiceController<NotiService> service, int rounds) throws InterruptedException {
		// rounds doubles as the start id. The loop waits up to 100 × 20 ms until there is one "
		// minute=" line per round, then 100 ms more so notifications logged after it are in; the
		// result covers every round so far.
		service.startCommand(0, rounds);
		for (int i = 0; i < 100 && logged(" minute=").size() < rounds; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		return logged(" showNotification=");
	}

	@Test
	public void reminderIsPostedAtItsTime() throws InterruptedException {
		// The second call is expected to replace the first, leaving one alarm that carries only
		// the later info.
		activity.notiInfo(at(0, "old"));
		activity.notiInfo(at(0, "daily"));
		Intent intent = polled();
		assertEquals(NotiService.class.getName(), intent.getComponent().getClassName());
		assertEquals(at(0, "daily"), intent.getStringExtra("info"));

		round(Robolectric.buildService(NotiService.class, intent).create(), 1);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 holds the posted reminder.
		Notification posted = shadowOf(nm).getNotification(1);
		assertEquals("daily", shadowOf(posted).getContentText());
	}

	@Test
	public void nullLeavesThePollingAsItWas() {
		activity.notiInfo(at(0, "daily"));
		activity.notiInfo(null);
		// null is expected to leave the alarm in place with its earlier info.
		assertEquals(at(0, "daily"), polled().getStringExtra("info"));
	}

	@Test
	public void weekdayEntryPostsOnItsDayOnlyAndEachEntryOncePerRound() throws InterruptedException {
		// Day 0 posts every day, while a weekday number posts only on that day; on a Tuesday
		// weekDay is 2, so the tomorrow entry gets 3.
		String info = at(now.weekDay, "today") + "#" + at(now.weekDay % 7 + 1, "tomorrow") + "#" + at(0, "daily");
		Intent intent = new Intent(activity, NotiService.class).putExtra("info", info);
		ServiceController<NotiService> service = Robolectric.buildService(NotiService.class, intent).create();
		assertEquals(List.of("today", "daily"), round(service, 1));
		// The list is cumulative, so an unchanged result after a second round started right away
		// means no entry was posted twice.
		assertEquals(List.of("today", "daily"), round(service, 2));
	}
}
