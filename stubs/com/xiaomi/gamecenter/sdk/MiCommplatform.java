// Stand-in for the store's login and payment SDK; no store is reached. Login answers with the
// account that a caller has put here (setLoginAccount), and with the cancel code when there is
// none; logout forgets that account. Payment answers with the failure code unless a caller has
// called setPaid(true).
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
	private static final String TAG = "MiCommplatform";
	private static final int SUCCESS = 0;
	private static final int LOGIN_CANCEL = -12;
	private static final int PAY_FAILURE = -18003;

	private static MiCommplatform instance;
	private static MiAccountInfo account;
	private static boolean paid;

	public static void Init(Context context, MiAppInfo appInfo) {
		instance = new MiCommplatform();
		Log.d(TAG, "Init");
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public static void setLoginAccount(MiAccountInfo accountInfo) {
		account = accountInfo;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (account != null) {
			listener.finishLoginProcess(SUCCESS, account);
		} else {
			listener.finishLoginProcess(LOGIN_CANCEL, null);
		}
	}

	public void miLogout(OnLoginProcessListener listener) {
		account = null;
		listener.finishLoginProcess(SUCCESS, null);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		listener.finishPayProcess(paid ? SUCCESS : PAY_FAILURE);
	}
}
