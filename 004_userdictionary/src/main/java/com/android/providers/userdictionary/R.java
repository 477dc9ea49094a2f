package com.android.providers.userdictionary;

public final class R {
    public static final class string {
        public static final int app_label = 0x7f010000;
    }
}
