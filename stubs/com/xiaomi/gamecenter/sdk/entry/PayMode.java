// Stand-in for the store SDK's payment mode.
package com.xiaomi.gamecenter.sdk.entry;

public enum PayMode {
	custom
}
