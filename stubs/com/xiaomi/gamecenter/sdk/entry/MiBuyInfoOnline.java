// Stand-in for the store SDK's order in its own coins.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
	private String cpOrderId;
	private String cpUserInfo;
	private int miBi;

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public void setCpUserInfo(String cpUserInfo) {
		this.cpUserInfo = cpUserInfo;
	}

	public void setMiBi(int miBi) {
		this.miBi = miBi;
	}
}
