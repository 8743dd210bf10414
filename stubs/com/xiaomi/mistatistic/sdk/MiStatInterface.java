// Stand-in for the store's statistics SDK: it uploads nothing and only logs each call under the tag
// "MiStatInterface".
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
	private static final String TAG = "MiStatInterface";

	public static void initialize(Context context, String appId, String appKey, String channel) {
		Log.d(TAG, "initialize " + channel);
	}

	public static void setUploadPolicy(int policy, long interval) {
		Log.d(TAG, "setUploadPolicy " + policy);
	}

	public static void recordPageStart(Context context, String pageName) {
		Log.d(TAG, "recordPageStart");
	}

	public static void recordPageEnd() {
		Log.d(TAG, "recordPageEnd");
	}
}
