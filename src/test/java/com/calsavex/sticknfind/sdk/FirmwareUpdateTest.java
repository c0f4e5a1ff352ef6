/*
 * Tests firmware updates through a NexusDeviceManager talking to a StandInTag. One test checks
 * which image files the manager loads for each device type, and that both slots are cleared when
 * the files are missing. Others check a full block-by-block update of an older tag and a forced
 * update that sends the second image. The rest check that a tag below revision 140 gets no request
 * and that a request left unanswered times out. Each test builds its manager with nexus() and then
 * waits on or searches the recorded Events lines.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.calsavex.sticknfind.standin.StandInTag;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FirmwareUpdateTest extends SdkTestBase {

    /**
     * Reads the path relative to the working directory, so these tests expect to run from the
     * module root; the bytes are the reference images compared against what the manager loaded.
     */
    static byte[] asset(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/assets", name));
    }

    static byte[] data(byte[] image) {
        return Arrays.copyOfRange(image, 112, image.length);
    }

    @Test
    public void imagesOfEachTypeLoadFromTheAppsAssetsAndAMissingOneLeavesBothNull() throws Exception {
        // nexus() always builds for TYPE_STICKER, so the first two assertions check the sticker
        // pair, with slot 0 and slot 1 holding the two images.
        NexusDeviceManager m = nexus();
        assertArrayEquals(asset("fwimage.aac"), m.getFirmwareImages()[0]);
        assertArrayEquals(asset("fwimage27.aac"), m.getFirmwareImages()[1]);
        // Reloading for TYPE_BEACON replaces both slots with the files under rel_no_auth, so the
        // earlier images must not survive a reload.
        m.loadFirmwareFile(RuntimeEnvironment.getApplication(), LeDeviceManager.TYPE_BEACON);
        assertArrayEquals(asset("rel_no_auth/bleTag_enc.aac"), m.getFirmwareImages()[0]);
        assertArrayEquals(asset("rel_no_auth/bleTag27_enc.aac"), m.getFirmwareImages()[1]);

        // The system's assets hold none of the image files, so loading through this context must
        // leave both slots null rather than keep the beacon images.
        Context noImages = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        m.loadFirmwareFile(noImages, LeDeviceManager.TYPE_STICKER);
        assertNull(m.getFirmwareImages()[0]);
        assertNull(m.getFirmwareImages()[1]);
    }

    @Test
    public void anOlderTagIsUpdatedBlockByBlockWithTheFirstImage() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:06:01");
        tag.revision = 170;                         // the images are at 190
        LeSnfDevice dev = start(tag, d -> { });
        events.await("requestFirmwareUpdate", 1, 30000);
        // Lets the connection's reads and commands drain, so the update starts on a device with
        // nothing else queued.
        idle(tag, dev);
        dev.startFirmwareUpdate();
        events.await("finishFirmwareUpdate", 1, 30000);
        assertTrue(events.lines.indexOf("startFirmwareUpdate") < events.lines.indexOf("progress 0.0"));
        // one block a step; the last two blocks go out together
        assertEquals(List.of("progress 0.0", "progress 25.0", "progress 75.0"), events.all("progress"));
        // The loader resets its buffer when the address 0 is written, so equality here means every
        // block after the first 112 bytes arrived once and in order.
        assertArrayEquals(data(asset("fwimage.aac")), tag.firmware.toByteArray());
        assertTrue(tag.firmwareWritten);
    }

    @Test
    public void aForcedUpdateAtAnEqualRevisionSendsTheSecondImageToATwentySevenMillimetreTag() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:06:02");
        tag.revision = 190;
        tag.accelerometer = true;
        start(tag, dev -> {
            // Forcing makes the equal revision 190 still produce a request, and onFirmwareRequest
            // starts the update the moment the request is reported, without an idle wait.
            dev.setForceFirmwareUpdate(true);
            events.onFirmwareRequest = dev::startFirmwareUpdate;
        });
        events.await("finishFirmwareUpdate", 1, 30000);
        assertArrayEquals(data(asset("fwimage27.aac")), tag.firmware.toByteArray());
    }

    @Test
    public void aTagBelowRevision140GetsNoUpdate() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:06:03");
        tag.revision = 139;
        // connect() returns only after the device id was read and the device went idle, so a
        // request would already be in the record if one had been made.
        connect(tag);
        assertEquals(List.of(), events.all("requestFirmwareUpdate"));
    }

    @Test
    public void anUpdateRequestedButNotStartedTimesOut() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:06:04");
        tag.revision = 170;
        start(tag, d -> { });
        events.await("requestFirmwareUpdate", 1, 30000);
        // Nothing calls startFirmwareUpdate here, so the only way the SDK can finish is its own
        // timeout, allowed up to 60 s.
        events.await("timeoutFirmwareUpdate", 1, 60000);
    }
}
