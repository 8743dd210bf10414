/*
 * Bridges a Unity game to Android device queries and to the Xiaomi game center and statistics
 * SDKs. Device queries (network, radio, carrier, region, storage) return strings or flags at once.
 * Login and pay are posted to the main looper and answer later through SDK listeners, which send
 * text back via unityCallback to the "Control" object. The platform is initialised in onCreate,
 * page time is recorded between onResume and onPause, and startPay also stores role and order data
 * in the static UCSdkConfig fields that UCActivity's pay flow reads.
 */
package com.dorlemex.sanguo2.mi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvarel.platform.DownloadService;
import com.dalvarel.platform.NotiService;
import com.dalvarel.platform.ServiceUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.PayMode;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;

public class SanGuoActivity extends UnityPlayerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Running this right after super.onCreate sets up the game center before any login or pay
		// method on this activity can run.
		initSDK();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with recordPageEnd in onPause, so each visible period of the activity is timed as
		// one page.
		MiStatInterface.recordPageStart(this, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	// on config change
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void InstallClient(String apkPath) {
		// 安装
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The path is wrapped as a file Uri with the APK MIME type, so ACTION_VIEW hands it to
		// whatever installs packages; the file is not checked first.
		intent.setDataAndType(
				Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	public String GetOS() {
		return "1";
	}

	// network type(WIFI ，GPRS , NO-CONNECT )
	public String GetNetworkType() {
		// The starting value is always overwritten; Wi-Fi is tested first, so with Wi-Fi and
		// mobile both connected the result is "WIFI", and with neither it is "NO-CONNECT".
		String netType = "WIFI";// net type
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo gprsNetInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiNetInfo != null
				&& wifiNetInfo.getState() == NetworkInfo.State.CONNECTED) {
			netType = "WIFI";
		} else if (gprsNetInfo != null
				&& gprsNetInfo.getState() == NetworkInfo.State.CONNECTED) {
			netType = "GPRS";
		} else {
			netType = "NO-CONNECT";
		}

		return netType;
	}

	// get 3G type
	public String Get3GType() {
		String net3GType = "";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int networkType = telephonyManager.getNetworkType();

		// UMTS and HSDPA give "WCDMA", EVDO 0 and A give "CDMA2000", GPRS and EDGE give "GSM";
		// unknown and newer types also reach the last branch.
		if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
				|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
			net3GType = "WCDMA";
		} else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
			net3GType = "CDMA";
		} else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
			net3GType = "CDMA2000";
		} else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
				|| networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
			net3GType = "GSM";
		} else {
			// every other network type
			net3GType = "TD_SCDMA";
		}
		return net3GType;
	}

	// 获取运营商
	public String GetProvider() {
		String ProvidersName = "未知运营商";
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = telephonyManager.getSubscriberId();
		// With no subscriber id (for instance no SIM) the unknown-carrier default is kept;
		// otherwise fixed five-digit prefixes are matched, two of them to the same name.
		if (IMSI != null) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				ProvidersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				ProvidersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				ProvidersName = "中国电信";
			} else {
				ProvidersName = "未知运营商";
			}
		}
		return ProvidersName;
	}

	// 获取地区
	public String GetArea() {
		// 获取设备所在国家，国家代码
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String Area = telephonyManager.getNetworkCountryIso();
		// A null or empty country code from the network is replaced by the unknown-region text;
		// any other value is returned as given.
		if (Area == null || Area.equals("")) {
			Area = "未知地区";
		}
		return Area;
	}

	public boolean checkSDcard() {
		// True for every storage state except "shared", so a removed or unmounted card also gives
		// true.
		if (!Environment.getExternalStorageState().equals("shared")) {
			return true;
		}
		return false;
	}

	public String getSDcardDir() {
		// The fallback ends in a slash but File.toString of the mounted directory has none, so
		// callers appending names see both forms.
		String dir = "/mnt/sdcard/";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			dir = Environment.getExternalStorageDirectory().toString();
		}
		return dir;
	}

	public boolean getWifiConnect() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetInfo != null
				&& wifiNetInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}

	public void notiInfo(String str) {
		// Null text leaves current polling alone; otherwise NotiService polling under the
		// "activity" tag is stopped, then started again with interval 20 and the new text.
		if (str != null) {
			ServiceUtils.stopPollingService(this, NotiService.class,
					"activity");
			ServiceUtils.startPollingService(this, 20, NotiService.class,
					"activity", str);
		}
	}

	public void installService(String WebDir, String ServerListFileDir,
			String ServerFileDir, String SDDir, String BuildTime) {

		Log.d("SanGuoActivity", "installService");

		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("URL", WebDir);
		// The server list directory travels under the key "ServerFileListDir", not its parameter's
		// word order, so DownloadService must read that key.
		intent.putExtra("ServerFileListDir", ServerListFileDir);
		intent.putExtra("ServerFileDir", ServerFileDir);
		intent.putExtra("SDDir", SDDir);
		intent.putExtra("BuildTime", BuildTime);
		this.startService(intent);
	}

	// 小米SDk初始化
	private void initSDK() {
		Log.d("SanGuo", "initSDK");
		
		// Online game, custom pay mode and a landscape login dialog; statistics then start under
		// the channel label "xiaomi2".
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId("YOUR_APP_ID"); // APPID
		appInfo.setAppKey("YOUR_APP_KEY"); // APPKEY
		appInfo.setAppType(MiAppType.online); // Online
		appInfo.setPayMode(PayMode.custom); // 支付
		appInfo.setOrientation(ScreenOrientation.horizontal); // 设置登录框默认为横向
		MiCommplatform.Init(this, appInfo);
		MiStatInterface.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY", "xiaomi2");
		MiStatInterface.setUploadPolicy(3, 0L);
	}

	public void startLogin(String cpId, String gameId,
			String serverId, String isGameAccountEnable, String extData) {
		Log.d("SanGuo", "startLogin");
		
		// Posting to the main looper calls the SDK on the UI thread whatever thread this runs on;
		// the method returns at once and the result comes later through unityCallback.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				startLogin();
			}
		});
	}

	//登录
	private void startLogin() {
		Log.d("SanGuo", "startLogin2");
		MiCommplatform.getInstance().miLogin(this,
				new OnLoginProcessListener() {
					@Override
					public void finishLoginProcess(int code,
							MiAccountInfo info) {
						// Success sends uid and session joined by "#", e.g. uid 42 and session s
						// give "1:sdkLogin:42#s"; every other code sends "-1:sdkLogin:login_exit",
						// so failure and cancel look alike.
						switch (code) {
						case 0: // success
							String uid = String.valueOf(info.getUid());
							String sessionid = info.getSessionId();
							unityCallback(1, "sdkLogin", uid + "#" + sessionid);
							break;
						case -102: // login failed
							unityCallback(-1, "sdkLogin", "login_exit");
							break;
						case -12: // cancelled
							unityCallback(-1, "sdkLogin", "login_exit");
							break;
						case -18006: // action already executing
							unityCallback(-1, "sdkLogin", "login_exit");
							break;
						default:
							unityCallback(-1, "sdkLogin", "login_exit");
							break;
						}
					}
				});
	}

	public void startPay(String roleId, String roleName,
			String roleLevel, String customInfo, String amount) {
		Log.d("SanGuo", "startPay");
		
		// The posted runnable takes this call's order and amount, so a second startPay before it
		// runs does not replace them.
		UCSdkConfig.roleID = roleId;
		UCSdkConfig.roleName = roleName;
		UCSdkConfig.roleLevel = roleLevel;
		UCSdkConfig.customInfo = customInfo;
		UCSdkConfig.amount = amount;

		// The UCSdkConfig fields are written first, on the calling thread, so UCActivity's doPay
		// can read them even before the posted pay runs.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				startPay(customInfo, amount);
			}
		});
	}

	//支付
	private void startPay(final String orderId, String payAmount) {
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setCpOrderId(orderId);
		// The order id fills both the order and user-info fields of the request.
		miBuyInfo.setCpUserInfo(orderId);
		// payAmount must be a decimal integer string; null or anything else makes Integer.valueOf
		// throw NumberFormatException inside the posted runnable.
		int amount = Integer.valueOf(payAmount);
		miBuyInfo.setAmount(amount);
		MiCommplatform.getInstance().miUniPay(this, miBuyInfo,
				new OnPayProcessListener() {
					@Override
					public void finishPayProcess(int code) {
						// Only code 0 reports "1:doPay:" plus the order id; every other code sends
						// "-1:doPay:PAY_USER_EXIT".
						switch (code) {
						case 0: // success
							// Reports the order of this payment, whatever was paid for since.
							unityCallback(1, "doPay", orderId);
							break;
						case -18004: // cancelled
							unityCallback(-1, "doPay", "PAY_USER_EXIT");
							break;
						case -18003: // failed
							unityCallback(-1, "doPay", "PAY_USER_EXIT");
							break;
						case -18006: // action already executing
							unityCallback(-1, "doPay", "PAY_USER_EXIT");
							break;
						default:
							unityCallback(-1, "doPay", "PAY_USER_EXIT");
							break;
						}
					}
				});
	}

	public void startUserCenter() {
	}

	public void startLogout() {
		// The listener acts on no code, so logout sends nothing back to the game.
		MiCommplatform.getInstance().miLogout(new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				switch (code) {
				default:
					break;
				}
			}
		});
	}

	public void exitSDK() {
	}

	public static void unityCallback(int code, String action, String msg) {
		// Joins the parts with colons, e.g. (-1, "doPay", "PAY_USER_EXIT") sends
		// "-1:doPay:PAY_USER_EXIT" to DeviceCallback on "Control"; colons inside msg are not
		// escaped.
		String callbackStr = code + ":" + action + ":" + msg;
		UnityPlayer.UnitySendMessage("Control", "DeviceCallback", callbackStr);
	}

	public static void Debug(String msg) {
		UnityPlayer.UnitySendMessage("Control", "InterfaceDebug", msg);
	}

	public void setServer(String Lv, String ServerID) {
	}

	public void fbPlugins(String Lv, String ServerID, String age) {
		Log.i("SanGuo", "fbPlugins----serverid=" + Lv + "-----roleid=" + ServerID);
	}

	public void eventCount(String level, String age) {
		
		Log.i("SanGuo", "eventCount----event=" + level);
	}
}
