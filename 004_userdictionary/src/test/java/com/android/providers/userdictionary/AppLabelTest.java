/*
 * Checks that the app_label resource and the label the package manager loads for the application
 * both read "User Dictionary".
 */
package com.android.providers.userdictionary;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLabelTest {
    @Test
    public void appLabelComesFromResourcesAndManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("User Dictionary", app.getString(R.string.app_label));
        // loadLabel resolves the label declared in the manifest, so this fails if the manifest's
        // label differs from app_label.
        assertEquals("User Dictionary", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
    }
}
