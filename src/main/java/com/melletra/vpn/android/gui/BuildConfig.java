package com.melletra.vpn.android.gui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
