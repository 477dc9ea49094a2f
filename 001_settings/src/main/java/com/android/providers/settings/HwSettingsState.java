package com.android.providers.settings;

import java.io.File;

public class HwSettingsState implements IHwSettingsState{
    /**
     * Reports are dropped here: nothing is logged, stored or rethrown.
     */
    @Override
    public void reportSettingsStateProblem(File file, Exception e) {
    }
}
