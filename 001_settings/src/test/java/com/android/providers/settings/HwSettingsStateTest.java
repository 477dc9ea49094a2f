/*
 * Checks that reporting a settings-state problem writes one error-level log entry under the
 * HwSettingsState tag, and that the entry carries the file path and the very exception that was
 * passed in.
 */
package com.android.providers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HwSettingsStateTest {
    @Test
    public void reportLogsFileAndException() {
        IHwSettingsState state = new HwSettingsState();
        Exception problem = new IllegalStateException("bad xml");
        state.reportSettingsStateProblem(new File("/data/system/users/0/settings_secure.xml"), problem);

        // ShadowLog keeps log calls in memory during the Robolectric test, so the expected count
        // of 1 means the report produced a single entry for this tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HwSettingsState");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertTrue(logs.get(0).msg.contains("/data/system/users/0/settings_secure.xml"));
        // assertSame compares identity, so a copied or wrapped exception would fail this check.
        assertSame(problem, logs.get(0).throwable);
    }
}
