// Stand-in for the store SDK's application settings; no store is reached, so the values are not kept.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
	public void setAppId(String appId) {
	}

	public void setAppKey(String appKey) {
	}

	public void setAppType(MiAppType appType) {
	}

	public void setPayMode(PayMode payMode) {
	}

	public void setOrientation(ScreenOrientation orientation) {
	}
}
