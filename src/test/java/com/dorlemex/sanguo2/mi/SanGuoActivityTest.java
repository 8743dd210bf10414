package com.dorlemex.sanguo2.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SanGuoActivityTest {
	private Intent launcher;
	private SanGuoActivity activity;

	@Before
	public void launch() {
		// The stub keeps these in static fields, which outlive a single test, so each test starts
		// with no account and unpaid.
		MiCommplatform.setLoginAccount(null);
		MiCommplatform.setPaid(false);
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent, so the test also checks that the activity is the
		// launcher entry.
		launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		activity = Robolectric.buildActivity(SanGuoActivity.class, launcher).setup().get();
	}

	private static List<String> unity() {
		return logs("Unity");
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launchInitialisesStoreAndStatisticsAndRecordsPages() {
		assertEquals(SanGuoActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals(Arrays.asList("Init"), logs("MiCommplatform"));
		// Launch is expected to initialise statistics, set upload policy 3 and start page
		// recording, in that order.
		assertEquals(Arrays.asList("initialize xiaomi2", "setUploadPolicy 3", "recordPageStart"), logs("MiStatInterface"));
		activity.onPause();
		// Index 3 is the first line after the three logged during launch.
		assertEquals("recordPageEnd", logs("MiStatInterface").get(3));
	}

	@Test
	public void installClientViewsThePackageFile() {
		activity.InstallClient("/sdcard/game.apk");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The path becomes a file URI and the intent carries the package-archive type.
		assertEquals("file:///sdcard/game.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	/**
	 * Marks the network of the given type as available and either connected or disconnected.
	 */
	private void connect(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void networkTypeFollowsTheConnectedNetwork() {
		assertEquals("1", activity.GetOS());
		connect(ConnectivityManager.TYPE_WIFI, true);
		connect(ConnectivityManager.TYPE_MOBILE, true);
		// With both connected, Wi-Fi wins; mobile alone gives GPRS, and neither gives NO-CONNECT.
		assertEquals("WIFI", activity.GetNetworkType());
		assertTrue(activity.getWifiConnect());
		connect(ConnectivityManager.TYPE_WIFI, false);
		assertEquals("GPRS", activity.GetNetworkType());
		assertFalse(activity.getWifiConnect());
		connect(ConnectivityManager.TYPE_MOBILE, false);
		assertEquals("NO-CONNECT", activity.GetNetworkType());
	}

	@Test
	public void threeGTypeFollowsTheTelephonyNetworkType() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Pairs each telephony network type with the name Get3GType is expected to give; both EVDO
		// kinds give CDMA2000, and LTE gives TD_SCDMA.
		int[] types = {TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA,
				TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EVDO_0,
				TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_GPRS,
				TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_LTE};
		String[] names = {"WCDMA", "WCDMA", "CDMA", "CDMA2000", "CDMA2000", "GSM", "GSM", "TD_SCDMA"};
		for (int i = 0; i < types.length; i++) {
			shadowOf(tm).setNetworkType(types[i]);
			assertEquals(names[i], activity.Get3GType());
		}
	}

	@Test
	public void carrierComesFromTheImsiPrefixAndAreaFromTheNetworkCountry() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The first five digits decide the carrier: 46000 and 46002 share a name, while 46001 and
		// 46003 each have their own. An unlisted prefix such as 46099, or a null id, gives the
		// unknown-carrier text.
		String[] imsis = {"460001234", "460021234", "460011234", "460031234", "460991234", null};
		String[] names = {"中国移动", "中国移动", "中国联通", "中国电信", "未知运营商", "未知运营商"};
		for (int i = 0; i < imsis.length; i++) {
			shadowOf(tm).setSubscriberId(imsis[i]);
			assertEquals(names[i], activity.GetProvider());
		}
		shadowOf(tm).setNetworkCountryIso("cn");
		assertEquals("cn", activity.GetArea());
		// An empty country code gives the unknown-area text.
		shadowOf(tm).setNetworkCountryIso("");
		assertEquals("未知地区", activity.GetArea());
	}

	@Test
	public void storageFollowsTheExternalStorageState() {
		// A state other than mounted, here shared, counts as no card, and the fixed path
		// /mnt/sdcard/ comes back; once mounted, the external directory comes back without a
		// trailing slash.
		ShadowEnvironment.setExternalStorageState("shared");
		assertFalse(activity.checkSDcard());
		assertEquals("/mnt/sdcard/", activity.getSDcardDir());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(activity.checkSDcard());
		assertEquals(Environment.getExternalStorageDirectory().toString(), activity.getSDcardDir());
	}

	private void login() {
		activity.startLogin("1", "1", "1", "false", "");
		// Runs whatever the login posted to the main thread before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginSendsTheAccountOrLoginExit() {
		login();
		MiCommplatform.setLoginAccount(new MiAccountInfo(42, "abc"));
		login();
		// The store's cancel reaches Unity as -1 with login_exit; success arrives as 1 with
		// uid#session, here 42#abc.
		assertEquals(Arrays.asList("Control.DeviceCallback: -1:sdkLogin:login_exit",
				"Control.DeviceCallback: 1:sdkLogin:42#abc"), unity());
	}

	@Test
	public void paymentIsUnpaidUnlessTheStoreSaysPaid() {
		activity.startPay("r1", "hero", "10", "order-1", "6");
		shadowOf(Looper.getMainLooper()).idle();
		MiCommplatform.setPaid(true);
		activity.startPay("r1", "hero", "10", "order-2", "6");
		// A different amount does not change the outcome; only the paid flag does.
		activity.startPay("r1", "hero", "10", "order-3", "7");
		shadowOf(Looper.getMainLooper()).idle();
		// Payments are answered in call order, each with its own order id.
		assertEquals(Arrays.asList("Control.DeviceCallback: -1:doPay:PAY_USER_EXIT",
				"Control.DeviceCallback: 1:doPay:order-2", "Control.DeviceCallback: 1:doPay:order-3"), unity());
	}

	@Test
	public void logoutEndsTheStoreSession() {
		MiCommplatform.setLoginAccount(new MiAccountInfo(42, "abc"));
		// Logout clears the stub's account, so the next login is cancelled.
		activity.startLogout();
		login();
		assertEquals(Arrays.asList("Control.DeviceCallback: -1:sdkLogin:login_exit"), unity());
	}

	@Test
	public void secondBridgeInitsLogsInPaysAndLogsOut() {
		UCSdkConfig.appID = "1";
		UCSdkConfig.appKey = "k";
		MiCommplatform.setLoginAccount(new MiAccountInfo(7, "s"));
		// Constructing the bridge inits and logs in at once, as the first four expected lines
		// show; the static UCSdkConfig values must be set before that.
		UCActivity bridge = new UCActivity(activity);
		MiCommplatform.setPaid(true);
		// doPay takes its order id from UCSdkConfig.customInfo.
		UCSdkConfig.customInfo = "order-3";
		UCSdkConfig.amount = "6";
		bridge.doPay();
		bridge.logout();
		// A second bridge inits and logs in again and gets login_exit, because logout left no
		// account; logout itself sends nothing to Unity.
		new UCActivity(activity);
		assertEquals(Arrays.asList("Control.InterfaceDebug: sdkInit", "Control.DeviceCallback: 1:sdkInit:ok",
				"Control.InterfaceDebug: ucSdkLogin", "Control.DeviceCallback: 1:sdkLogin:7#s",
				"Control.InterfaceDebug: doPay", "Control.DeviceCallback: 1:doPay:order-3",
				"Control.InterfaceDebug: sdkInit", "Control.DeviceCallback: 1:sdkInit:ok",
				"Control.InterfaceDebug: ucSdkLogin", "Control.DeviceCallback: -1:sdkLogin:login_exit"), unity());
	}

	@Test
	public void messagesGoToUnityOrTheLog() {
		// unityCallback forwards code, method and data unchanged, and Debug goes out as
		// InterfaceDebug.
		SanGuoActivity.unityCallback(5, "gold", "x");
		SanGuoActivity.Debug("d");
		// fbPlugins and eventCount write only to the SanGuo log, with server and role id or the
		// event name; their last argument does not show up there.
		activity.fbPlugins("3", "s1", "20");
		activity.eventCount("level9", "20");
		assertEquals(Arrays.asList("Control.DeviceCallback: 5:gold:x", "Control.InterfaceDebug: d"), unity());
		assertEquals(Arrays.asList("initSDK", "fbPlugins----serverid=3-----roleid=s1", "eventCount----event=level9"),
				logs("SanGuo"));
	}
}
