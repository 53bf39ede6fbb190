package com.talrania.shirdiSai;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
