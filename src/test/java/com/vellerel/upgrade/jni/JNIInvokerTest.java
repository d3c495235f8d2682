/*
 * Robolectric tests for JNIInvoker's upgrade runs, which take a semicolon-separated path list and
 * fill one result byte per path. The tests also check how callback strings of the form
 * phase@percent set phase and progress, that the wake lock is released after a run, and that a
 * nested upgrade is refused.
 */
package com.vellerel.upgrade.jni;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class JNIInvokerTest {
    /**
     * Fresh files per test; paths that are never created count as failed entries.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written from inside the anonymous subclass's callback, since it cannot assign the test's
     * locals.
     */
    private String nested;
    private boolean asked, held;

    @Test
    public void upgradeReportsEachFileUnderAReleasedWakeLock() throws Exception {
        JNIInvoker invoker = new JNIInvoker();
        byte[] retList = new byte[3];
        // Three entries, the third never created, so the expected result is {1, 1, 0}.
        String list = folder.newFile("a.bin") + ";" + folder.newFile("b.bin") + ";" + folder.getRoot() + "/missing";
        // A file name holding '@' followed by a non-number makes the run throw.
        assertThrows(NumberFormatException.class, () -> invoker.upgrade(context, folder.newFile("1@a") + "", retList));
        // One missing entry turns the result into "upgrade failed"; an all-present list gives
        // "upgrade done".
        assertEquals("upgrade failed", invoker.upgrade(context, list, retList));
        assertArrayEquals(new byte[] {1, 1, 0}, retList);
        assertEquals(100, invoker.getProgress());
        assertEquals(3, invoker.getPhase());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        boolean[] values = new boolean[3], notify = new boolean[1];
        // Returns false because one entry failed, copying the per-file bytes into values as
        // booleans.
        assertFalse(invoker.getUpgradeResult(values, notify));
        assertArrayEquals(new boolean[] {true, true, false}, values);
        assertTrue(notify[0]);
    }

    @Test
    public void upgradeLV2RunsTheList() throws Exception {
        JNIInvoker invoker = new JNIInvoker();
        byte[] retList = new byte[1];
        assertThrows(NumberFormatException.class, () -> invoker.upgradeLV2(context, 5, folder.newFile("1@a") + "", retList));
        assertEquals("upgrade done", invoker.upgradeLV2(context, 5, folder.newFile("a.bin").getPath(), retList));
        assertEquals(1, retList[0]);
        assertTrue(invoker.getUpgradeResult(new boolean[1], new boolean[1]));
    }

    @Test
    public void getVersionHoldsJarAndLibVersions() {
        String version = new JNIInvoker().getVersion();
        assertTrue(version.contains("V1.0.7 Build20170817"));
        assertTrue(version.contains("NativeDown stand-in 1.0"));
    }

    @Test
    public void callbackKeepsProgressForPhaseThreeOnly() {
        JNIInvoker invoker = new JNIInvoker();
        // "3@40" sets phase 3 and progress 40; "2@90" then changes only the phase, so progress
        // stays 40.
        invoker.callback("3@40");
        invoker.callback("2@90");
        assertEquals(2, invoker.getPhase());
        assertEquals(40, invoker.getProgress());
        // A string without '@' is stored as strBack and leaves phase and progress as they were.
        invoker.callback("writing");
        assertEquals("writing", invoker.getStrBack());
        assertEquals(2, invoker.getPhase());
        assertEquals(40, invoker.getProgress());
        invoker.clearStrback();
        assertEquals("", invoker.getStrBack());
    }

    @Test
    public void secondUpgradeDuringARunIsRefused() throws Exception {
        new JNIInvoker() {
            @Override
            public int callback(String strvalue) {
                // The asked flag limits the reentrant call to the first callback; a null result
                // means refusal, taken while the wake lock is still held.
                if (!asked) {
                    asked = true;
                    nested = upgrade(context, strvalue, new byte[1]);
                    held = ShadowPowerManager.getLatestWakeLock().isHeld();
                }
                return super.callback(strvalue);
            }
        }.upgrade(context, folder.newFile("a.bin").getPath(), new byte[1]);
        assertNull(nested);
        assertTrue(held);
    }
}
