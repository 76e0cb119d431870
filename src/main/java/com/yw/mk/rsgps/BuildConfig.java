package com.yw.mk.rsgps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
