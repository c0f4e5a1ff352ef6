package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TemperatureTest extends SdkTestBase {

    @Test
    public void calibrationWithNoTemperatureKnownIsRefusedAndNothingSent() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:01");
        // A 17-byte status stops just before the revision at bytes 17 and 18; with such a status
        // the test expects no temperature event and a refused calibration.
        tag.statusLength = 17;
        LeSnfDevice dev = connect(tag);
        assertEquals(List.of(), events.all("temperature"));
        assertFalse(dev.setTemperatureCalibration(20f));
        idle(tag, dev);
        // No 0x21 command reached the tag, so the refusal sent nothing.
        assertEquals(null, last(tag, 0x21));
    }

    @Test
    public void calibrationToTwentyDegreesMakesTheNextReadingTwenty() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:02");
        LeSnfDevice dev = connect(tag);
        // The default raw value of 100 quarter degrees is 25 °C.
        assertEquals("temperature 25", events.await("temperature"));
        assertTrue(dev.setTemperatureCalibration(20f));
        events.clear();
        dev.readTemperature();
        // Calibrating to 20 while 25 is read makes the next reading 20, so the offset applies to
        // later readings.
        assertEquals("temperature 20", events.await("temperature"));
    }

    @Test
    public void aCalibrationReadBackFromTheTagChangesTheReportedTemperature() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:03");
        LeSnfDevice dev = connect(tag);
        dev.setTemperatureCalibration(20f);
        events.await("writeUserTemperatureCal");
        manager.disconnect(dev);
        assertTrue(within(5000, () -> !tag.isConnected()));
        events.clear();
        manager.connect(dev);                       // a new connection starts uncalibrated
        events.await("deviceId");
        idle(tag, dev);
        assertEquals("temperature 25", events.await("temperature"));

        // Reads the calibration back from the tag; the expected reply's second byte, 0x14, is 20,
        // the temperature set above.
        dev.sendCSVCCommand((byte) 0xa1, new byte[0], 0);
        assertEquals("userTemperatureCal 01140000000000000000000000000000", events.await("userTemperatureCal"));
        events.clear();
        dev.readTemperature();
        assertEquals("temperature 20", events.await("temperature"));
    }

    @Test
    public void theLogIsReadEntryByEntryOverSeveralBlocksAndReportedSortedByTime() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:04");
        // Values are in quarter degrees (80 → 20.0, 84 → 21.0), and the entries are added out of
        // time order, so the report's order 100, 200, 300 comes from sorting.
        tag.temperatureLog.add(new StandInTag.LogEntry(300, 60, 80, 84));
        // Ten values exceed the eight that one log block carries, so this entry takes two blocks.
        tag.temperatureLog.add(new StandInTag.LogEntry(100, 60, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        tag.temperatureLog.add(new StandInTag.LogEntry(200, 60, -8));
        LeSnfDevice dev = connect(tag);
        assertTrue(dev.readTemperatureLog());
        // A second call while the first read is still running returns false.
        assertFalse(dev.readTemperatureLog());
        assertEquals("temperatureLog 100=[0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, 2.25, 2.5] 200=[-2.0] 300=[20.0, 21.0]",
                events.await("temperatureLog"));
        // One update per entry, counting up to the three entries.
        assertEquals(List.of("updateTemperatureLog 1", "updateTemperatureLog 2", "updateTemperatureLog 3"),
                events.all("updateTemperatureLog"));
    }

    @Test
    public void eraseAndLoggingIntervalReachTheTag() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:05");
        tag.temperatureLog.add(new StandInTag.LogEntry(300, 60, 80));
        LeSnfDevice dev = connect(tag);
        assertTrue(dev.enableTemperatureLoggingWithInterval(600));
        assertTrue(dev.eraseTemperatureLog());
        idle(tag, dev);
        assertTrue(tag.temperatureLog.isEmpty());
        List<String> log = new ArrayList<String>();
        for (byte[] c : tag.commands) if (c[0] == 0x1f) log.add(Events.hex(c));
        // 600 is 0x0258, sent little-endian as 58 02 after 0x1f; the erase is the single byte
        // 0xff.
        assertEquals(List.of("1f5802", "1fff"), log);
    }
}
