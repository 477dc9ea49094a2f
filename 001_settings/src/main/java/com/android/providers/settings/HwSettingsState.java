package com.android.providers.settings;

import android.util.Log;

import java.io.File;

public class HwSettingsState implements IHwSettingsState{
    /**
     * Reports the problem in the log, with the file's path and the exception.
     */
    @Override
    public void reportSettingsStateProblem(File file, Exception e) {
        Log.e("HwSettingsState", "Problem with settings file " + file.getPath(), e);
    }
}
