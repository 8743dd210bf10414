// Stand-in for the store SDK's order; no store is reached, so the values are not kept.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
	public void setCpOrderId(String cpOrderId) {
	}

	public void setCpUserInfo(String cpUserInfo) {
	}

	public void setAmount(int amount) {
	}
}
