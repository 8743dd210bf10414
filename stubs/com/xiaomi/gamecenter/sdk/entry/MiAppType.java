// Stand-in for the store SDK's kind of game.
package com.xiaomi.gamecenter.sdk.entry;

public enum MiAppType {
	online
}
