/*
 * Drives Xiaomi game center login and pay for a given Activity using the static UCSdkConfig
 * fields. Constructing it initialises the platform with UCSdkConfig.appID and appKey, reports
 * "1:sdkInit:ok" and starts login at once, so those keys must be set before the constructor runs.
 * doPay reads the order and amount that SanGuoActivity.startPay stored, and results return through
 * SanGuoActivity.unityCallback in the same text format. Nothing here is posted to the main looper,
 * so every call runs on the caller's thread.
 */
package com.dorlemex.sanguo2.mi;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;
import com.xiaomi.gamecenter.sdk.entry.PayMode;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

public class UCActivity {

	private Activity act;

	public UCActivity(Activity activity) {
		act = activity;
		sdkInit();
	}

	public void sdkInit() {
		SanGuoActivity.Debug("sdkInit");
		
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(UCSdkConfig.appID); // APPID
		appInfo.setAppKey(UCSdkConfig.appKey); // APPKEY
		appInfo.setAppType(MiAppType.online); // Online
		appInfo.setPayMode(PayMode.custom); // 支付
		appInfo.setOrientation(ScreenOrientation.horizontal); // 设置登录框默认为横向
		MiCommplatform.Init(act, appInfo);
		// Success is reported as soon as Init returns, with no result checked, and the login
		// prompt follows immediately.
		SanGuoActivity.unityCallback(1, "sdkInit", "ok");
		ucSdkLogin();
	}

	private void ucSdkLogin() {
		SanGuoActivity.Debug("ucSdkLogin");
		MiCommplatform.getInstance().miLogin(act,
				new OnLoginProcessListener() {
					@Override
					public void finishLoginProcess(int code,
							MiAccountInfo info) {
						// Same mapping as SanGuoActivity's login: only code 0 sends uid#session,
						// every other code sends "-1:sdkLogin:login_exit".
						switch (code) {
						case 0: // success
							String uid = String.valueOf(info.getUid());
							String sessionid = info.getSessionId();
							SanGuoActivity.unityCallback(1, "sdkLogin", uid
									+ "#" + sessionid);
							break;
						case -102: // login failed
							SanGuoActivity.unityCallback(-1, "sdkLogin",
									"login_exit");
							break;
						case -12: // cancelled
							SanGuoActivity.unityCallback(-1, "sdkLogin",
									"login_exit");
							break;
						case -18006: // action already executing
							SanGuoActivity.unityCallback(-1, "sdkLogin",
									"login_exit");
							break;
						default:
							SanGuoActivity.unityCallback(-1, "sdkLogin",
									"login_exit");
							break;
						}
					}
				});
	}

	public void logout() {
		MiCommplatform.getInstance().miLogout(new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				// No code is acted on, so logout reports nothing to the game.
				switch (code) {
				default:
					break;
				}
			}
		});
	}

	public void doPay() {
		SanGuoActivity.Debug("doPay");

		MiBuyInfoOnline online = new MiBuyInfoOnline();
		// customInfo serves as both order id and user info; if no startPay has set amount,
		// Integer.valueOf gets null and throws NumberFormatException before any SDK call.
		online.setCpOrderId(UCSdkConfig.customInfo);
		online.setCpUserInfo(UCSdkConfig.customInfo);
		int amount = Integer.valueOf(UCSdkConfig.amount);
		online.setMiBi(amount);

		MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setCpOrderId(UCSdkConfig.customInfo);
		miBuyInfo.setCpUserInfo(UCSdkConfig.customInfo);
		miBuyInfo.setAmount(amount);
		final String orderId = UCSdkConfig.customInfo;
		MiCommplatform.getInstance().miUniPay(act, miBuyInfo,
				new OnPayProcessListener() {
					@Override
					public void finishPayProcess(int code) {
						switch (code) {
						case 0: // success
							// Reports the order of this payment, whatever was paid for since.
							SanGuoActivity.unityCallback(1, "doPay",
									orderId);
							break;
						case -18004: // cancelled
							SanGuoActivity.unityCallback(-1, "doPay",
									"PAY_USER_EXIT");
							break;
						case -18003: // failed
							SanGuoActivity.unityCallback(-1, "doPay",
									"PAY_USER_EXIT");
							break;
						case -18006: // action already executing
							SanGuoActivity.unityCallback(-1, "doPay",
									"PAY_USER_EXIT");
							break;
						default:
							SanGuoActivity.unityCallback(-1, "doPay",
									"PAY_USER_EXIT");
							break;
						}
					}
				});
	}
}
