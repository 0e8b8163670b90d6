package com.ralladex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
