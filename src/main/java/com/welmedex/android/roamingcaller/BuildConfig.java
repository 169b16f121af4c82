package com.welmedex.android.roamingcaller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
