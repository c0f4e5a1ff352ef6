package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.List;

import org.junit.Test;

public class TemperatureTest extends SdkTestBase {

    static boolean sent(StandInTag tag, int cmd) {
        synchronized (tag.commands) {
            for (byte[] c : tag.commands) if ((c[0] & 0xff) == cmd) return true;
        }
        return false;
    }

    @Test
    public void calibrationWithNoTemperatureKnownIsRefusedAndNothingSent() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:01");
        tag.statusLength = 17;
        LeSnfDevice dev = connect(tag);
        assertEquals(List.of(), events.all("temperature"));
        assertFalse(dev.setTemperatureCalibration(20f));
        idle(tag, dev);
        assertFalse(sent(tag, 0x21));
    }

    @Test
    public void calibrationToTwentyDegreesMakesTheNextReadingTwenty() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:01:02");
        LeSnfDevice dev = connect(tag);
        assertEquals("temperature 25", events.await("temperature"));
        assertTrue(dev.setTemperatureCalibration(20f));
        events.clear();
        dev.readTemperature();
        assertEquals("temperature 20", events.await("temperature"));
    }
}
