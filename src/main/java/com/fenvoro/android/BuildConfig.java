package com.fenvoro.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
