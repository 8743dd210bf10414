package com.dorlemex.sanguo2.mi;

/**
 * Shared mutable state: startPay writes the role and order fields, and UCActivity's pay flow reads
 * them later.
 */
public class UCSdkConfig {
	// dev
	public static int cpId = 1;
	public static int gameId = 1;
	public static int serverId = 1;
	public static String gameName = "玉契OL";
	public static boolean debugMode = true;

	// sdkVer
	public static String appID;
	public static String appKey;
	// new
	public static String roleID;
	public static String roleName;
	public static String roleLevel;
	public static String customInfo;
	public static String amount;
	public static String extData;
	public static boolean isGameAccountEnable;
}
