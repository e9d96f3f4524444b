package com.dratero.volleyballislandfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
