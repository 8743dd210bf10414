// Stand-in for the store SDK's order in its own coins; no store is reached, so the values are not kept.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
	public void setCpOrderId(String cpOrderId) {
	}

	public void setCpUserInfo(String cpUserInfo) {
	}

	public void setMiBi(int miBi) {
	}
}
