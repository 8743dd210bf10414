package com.dorlemex.sanguo2.mi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
