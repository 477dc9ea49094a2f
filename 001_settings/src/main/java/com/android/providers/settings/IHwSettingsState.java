/*
 * Hook for reporting a problem with a settings file, with its exception.
 */
package com.android.providers.settings;

import java.io.File;

public interface IHwSettingsState {  
    void reportSettingsStateProblem(File file,Exception e);  
}
