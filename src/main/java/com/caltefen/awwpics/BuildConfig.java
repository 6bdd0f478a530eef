package com.caltefen.awwpics;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
