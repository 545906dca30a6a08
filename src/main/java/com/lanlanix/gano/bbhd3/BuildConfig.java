package com.lanlanix.gano.bbhd3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
