/*
 * Checks LogDelegate's filtering through a Recorder that keeps each line as "tag:msg" instead of
 * printing it. One test covers which levels feed passes at a given verbosity; the other covers how
 * setVerbose clamps values it does not accept.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogDelegateTest {

    /**
     * Overriding log captures exactly what feed lets through; the stamp, date and pid are dropped
     * so the lines compare as plain strings.
     */
    static class Recorder extends LogDelegate {
        final List<String> lines = new ArrayList<String>();
        Recorder(int verbose) { super(verbose); }
        @Override
        public void log(long stamp, String date, int pid, String tag, String msg) {
            lines.add(tag + ":" + msg);
        }
    }

    @Test
    public void feedDropsLevelsAboveTheVerbosityAndPassesTheRest() {
        Recorder log = new Recorder(LogDelegate.VERBOSE_MED);
        // At VERBOSE_MED, the level above it (VERBOSE_ALL) is dropped while MED and the lower LOW
        // pass, so a level passes when it is not above the set verbosity.
        log.feed(LogDelegate.VERBOSE_ALL, "T", "dropped");
        log.feed(LogDelegate.VERBOSE_MED, "T", "kept");
        log.feed(LogDelegate.VERBOSE_LOW, "U", "also kept");
        assertEquals(List.of("T:kept", "U:also kept"), log.lines);
    }

    @Test
    public void setVerboseKeepsOneAndTwoAndTurnsTheRestIntoLow() {
        Recorder log = new Recorder(0);
        // Each pair is an argument and the mVerbose it must leave: 1 and 2 stay, 0 stays 0, and
        // -1, 3 and 7 all become 0.
        int[][] cases = { {1, 1}, {2, 2}, {0, 0}, {-1, 0}, {3, 0}, {7, 0} };
        for (int[] c : cases) {
            log.setVerbose(c[0]);
            assertEquals("setVerbose(" + c[0] + ")", c[1], log.mVerbose);
        }
    }
}
