package com.velrelor.mazectabproduct;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
