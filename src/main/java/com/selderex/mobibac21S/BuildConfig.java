package com.selderex.mobibac21S;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
