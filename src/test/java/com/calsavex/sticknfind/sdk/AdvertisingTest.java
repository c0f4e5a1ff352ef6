package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.sticknfind.standin.StandInTag;


import org.junit.Test;

public class AdvertisingTest extends SdkTestBase {
    static final byte[] KEY = "0123456789abcdef".getBytes();

    static byte[] last(StandInTag tag, int cmd) {
        synchronized (tag.commands) {
            for (int i = tag.commands.size() - 1; i >= 0; i--) {
                if ((tag.commands.get(i)[0] & 0xff) == cmd) return tag.commands.get(i);
            }
        }
        return null;
    }

    static boolean answered(StandInTag tag) {
        synchronized (tag.commands) {
            for (byte[] c : tag.commands) if (c[0] == 0x1b && c.length == 18 && c[1] == (byte) 0x81) return true;
        }
        return false;
    }

    @Test
    public void theStoredAdvertisementKeyAnswersTheTagsChallenge() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:01");
        LeSnfDevice dev = connect(tag);
        assertTrue(dev.writeAdvertisementKey(KEY, (byte) 0x80));
        dev.readAdvertisementKey();
        assertEquals("setBroadcastKey true", events.await("setBroadcastKey"));
        idle(tag, dev);
        assertArrayEquals(new byte[] {0x1d, 4}, last(tag, 0x1d));
    }

    @Test
    public void aWrongKeyOrNoStoredKeyIsReportedFalse() throws Exception {
        nexus();
        StandInTag wrong = tag("C0:FF:EE:00:02:02");
        LeSnfDevice dev = connect(wrong);
        dev.writeAdvertisementKey(KEY, (byte) 0x80);
        idle(wrong, dev);
        wrong.advertisementKey = "fedcba9876543210".getBytes();
        dev.readAdvertisementKey();
        assertEquals("setBroadcastKey false", events.await("setBroadcastKey"));
        assertTrue(answered(wrong));

        StandInTag noKey = tag("C0:FF:EE:00:02:03");
        LeSnfDevice other = connect(noKey);
        other.writeAdvertisementKey(KEY, (byte) 1);          // kept by the tag only
        events.clear();
        other.readAdvertisementKey();
        assertEquals("setBroadcastKey false", events.await("setBroadcastKey"));
        idle(noKey, other);
        assertFalse(answered(noKey));
        assertEquals(1, events.all("setBroadcastKey").size());
    }
}
