package com.belvelio.app.ipay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
