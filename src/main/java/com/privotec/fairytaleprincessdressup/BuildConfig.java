package com.privotec.fairytaleprincessdressup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
