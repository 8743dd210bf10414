// Stand-in for the store SDK's login screen orientation.
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
	horizontal
}
