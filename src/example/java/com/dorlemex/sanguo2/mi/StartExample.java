package com.dorlemex.sanguo2.mi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (here Robolectric) launches SanGuoActivity, then this does Unity's part, calling
 * the activity as the game's scripts do, and prints what the methods return and what Unity receives.
 * An example, not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		SanGuoActivity activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
		System.out.println("GetOS: " + activity.GetOS());
		System.out.println("GetNetworkType: " + activity.GetNetworkType());
		System.out.println("Get3GType: " + activity.Get3GType());
		System.out.println("getWifiConnect: " + activity.getWifiConnect());
		System.out.println("GetProvider: " + activity.GetProvider());
		System.out.println("GetArea: " + activity.GetArea());
		System.out.println("checkSDcard: " + activity.checkSDcard());
		System.out.println("getSDcardDir: " + activity.getSDcardDir());

		activity.startLogin("1", "1", "1", "false", "");
		activity.startPay("role1", "hero", "10", "order-1", "6");
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity receives " + item.msg);
		}
	}
}
