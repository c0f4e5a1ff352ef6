/*
 * STAND-IN, not a real tag: a plain Bluetooth LE sticker tag for running the SDK under Robolectric,
 * written from what the SDK sends and expects. It advertises to the adapter's scan callbacks and is
 * the GATT peer of the BluetoothDevice the SDK connects to: three services in a tag's order, the
 * status, authentication and command (IO) characteristics, link-info notifications and a firmware
 * loader that takes an update to its end. Every GATT callback is delivered later, in order, on the
 * tag's own thread, as a real stack does (Robolectric's shadow calls back inline). Its state is in
 * public fields; checksums are not computed and nothing is decoded.
 */
package com.calsavex.sticknfind.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInTag {
    static final UUID LINK_INFO = UUID.fromString("b7f29069-a960-421e-909a-11a6040bf14c");
    static final UUID FW_LOADER = UUID.fromString("fefd358f-0207-4654-bd83-9108e1edf99f");
    static final UUID COMMAND = UUID.fromString("cd54cc79-ce6c-4cf4-9747-447e0fbe6295");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    /** One entry of the temperature log: start time, interval and values in quarter degrees. */
    public static class LogEntry {
        final int time, interval;
        final int[] quarterDegrees;
        public LogEntry(int time, int interval, int... quarterDegrees) {
            this.time = time; this.interval = interval; this.quarterDegrees = quarterDegrees;
        }
    }

    public final String address;
    public final BluetoothDevice device;

    // The tag's state; the status characteristic and the replies are made from it.
    public volatile String name = "Sticker";
    public volatile int flags = 0;
    public volatile int battery = 80;
    public volatile int rawTemperature = 100;        // quarter degrees, 25 °C
    public volatile int temperatureOffset = 0;
    public volatile int broadcastRate = 120;
    public volatile int revision = 200;
    public volatile int statusLength = 19;            // a tag with older firmware reports fewer bytes
    public volatile byte[] deviceId = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    public volatile int batteryType = 1, deviceType = 1, caps = 0x0003, batteryVoltageRaw = 853;
    public volatile boolean accelerometer = false;
    public volatile int rssiCalibration = 60;         // tx power at 1 m, as a magnitude
    public volatile int remoteRssi = 70, channel = 17;
    public volatile boolean linkInfoNotifying = true;
    public volatile int deviceTime = 0;
    public volatile int[] advertisementSettings = {160, 30, 1600, 3600, 1600, 6, 0x76};  // as didReadAdvertisementSettings gives them
    public volatile byte[] authKey, deviceKey, advertisementKey;
    public final List<LogEntry> temperatureLog = Collections.synchronizedList(new ArrayList<LogEntry>());
    public volatile int loaderVersion = 0x01;

    /** Every command the IO characteristic ran: the command byte, then what it carried. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The data blocks the firmware loader received since it was last told to start at 0. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile boolean firmwareWritten = false;

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in tag");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothGattService linkInfo, loader, command;
    private final BluetoothGattCharacteristic quality, status, io, auth, fwAddr, fwData, fwCmd, fwChecksum, fwSettings;
    private final Map<Integer, byte[]> stored = new HashMap<Integer, byte[]>();
    private final Random random = new Random();
    private volatile Peer peer;
    private volatile boolean connected, notifying;
    private boolean authorized, advertisementKeyVerified;
    private byte[] challenge = new byte[16], advertisementChallenge = new byte[16], pieces;
    private int frame, declaredSize;

    public StandInTag(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The shadow keeps services in a hash set: these hash codes give a tag's order.
        linkInfo = service(LINK_INFO, 0);
        loader = service(FW_LOADER, 1);
        command = service(COMMAND, 2);
        quality = add(linkInfo, "56e715fe-b615-45bb-ba42-ea98b6bf4484", READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        quality.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        add(linkInfo, "635fb116-6aca-4c8b-94ad-f4700d9b7e9b", READ);
        add(linkInfo, "6f4b467e-113a-45d8-802c-5ff673989115", READ);
        fwAddr = add(loader, "8afc16d1-59c3-4e3e-bc96-0f817afe4f7c", READ | WRITE);
        fwData = add(loader, "436409b4-f199-4a2c-89b7-0d0954de1f03", WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        fwCmd = add(loader, "fbc0a06e-ab30-409f-bda6-8b341840a33e", READ | WRITE);
        fwChecksum = add(loader, "6b7b3970-45d2-4b0f-b1dc-e3daa79c39fc", READ | WRITE);
        fwSettings = add(loader, "3a7b1479-40a5-436e-af46-3c4cdba625c8", READ | WRITE);
        status = add(command, "8da71352-6804-4fc0-b8dd-34a5389ed0d0", READ);
        io = add(command, "673e2b62-5b2c-4bb0-876d-87bcaa06d66f", READ | WRITE);
        auth = add(command, "8ebe9041-413b-4641-8efa-d922470dd636", READ | WRITE);
        fwAddr.setValue(new byte[4]);
        fwChecksum.setValue(new byte[16]);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        thread.scheduleWithFixedDelay(this::notifyLinkInfo, 2, 2, TimeUnit.SECONDS);
    }

    /** Hands a connectable advertisement, or a broadcast-mode one, to the adapter's scan callbacks. */
    public void advertise(boolean broadcastMode) {
        byte[] n = name.getBytes();
        byte[] record = new byte[31];
        byte[] head = {2, 1, (byte) (broadcastMode ? 0x04 : 0x06), (byte) (n.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(n, 0, record, head.length, Math.min(n.length, 26 - head.length));
        post(() -> {
            for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                cb.onLeScan(device, -remoteRssi, record);
            }
        });
    }

    /** Notifies a raw link-info frame, as the tag's link layer would. */
    public void notifyLinkInfo(byte[] value) {
        post(() -> {
            Peer p = peer;
            if (!connected || !notifying || p == null) return;
            quality.setValue(value);
            p.app.onCharacteristicChanged(p.g, quality, value);
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** Runs a task on the tag's thread after every callback queued before it. */
    public void execute(Runnable task) {
        post(task);
    }

    /** Stops the tag's thread. */
    public void stop() {
        shadowOf(device).setGattConnectionInterceptor(null);
        thread.shutdownNow();
    }

    private void post(Runnable task) {
        try {
            thread.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException stopped) {
            // a stopped tag answers nothing
        }
    }

    private void notifyLinkInfo() {
        if (linkInfoNotifying) {
            frame++;
            notifyLinkInfo(new byte[] {(byte) frame, (byte) (frame >> 8), 1, (byte) channel, (byte) ((remoteRssi - 40) & 0x3f)});
        }
    }

    private static BluetoothGattService service(UUID uuid, int order) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public int hashCode() {
                return order;
            }
        };
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService s, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(new byte[1]);
        s.addCharacteristic(c);
        return c;
    }

    /** A new BluetoothGatt of the SDK's: become its peer and come up connected once connectGatt returned. */
    private void attach(BluetoothGatt g) {
        Thread caller = Thread.currentThread();
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.addDiscoverableService(linkInfo);
        shadow.addDiscoverableService(loader);
        shadow.addDiscoverableService(command);
        shadow.allowCharacteristicNotification(quality);
        Peer p = new Peer(g, app);
        shadow.setGattCallback(p);
        post(() -> {
            try {
                caller.join(200);
            } catch (InterruptedException e) {
                return;
            }
            if (shadow.isClosed()) return;
            synchronized (this) {
                authorized = false;
                challenge = random16();
                peer = p;
                connected = true;
                notifying = false;
            }
            shadow.notifyConnection(address);
        });
    }

    /** Receives the shadow's inline calls and delivers them to the SDK later, on the tag's thread. */
    private class Peer extends BluetoothGattCallback {
        final BluetoothGatt g;
        final BluetoothGattCallback app;

        Peer(BluetoothGatt g, BluetoothGattCallback app) {
            this.g = g;
            this.app = app;
        }

        void later(Runnable r) {
            post(() -> {
                if (!shadowOf(g).isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                notifying = false;
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(() -> {
                c.setValue(read(c));
                // Every read and write is answered with GATT_SUCCESS whatever the shadow passed
                // in, while a real Bluetooth LE stack can report a failed status, so the SDK's
                // handling of a failed GATT read or write is never reached through this stub.
                app.onCharacteristicRead(g, c, c.getValue(), BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> {
                write(c, value);
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            later(() -> {
                notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS);
            });
        }
    }

    private synchronized byte[] read(BluetoothGattCharacteristic c) {
        if (c == status) {
            ByteBuffer b = le(19).put((byte) flags).put((byte) battery).putShort((short) rawTemperature)
                    .putShort((short) temperatureOffset).putShort((short) 0).putShort((short) broadcastRate);
            return Arrays.copyOf(b.putShort(17, (short) revision).array(), statusLength);
        }
        if (c == auth) {
            if (authorized) return new byte[] {(byte) 0xaa, 0x55};
            return authKey == null && deviceKey == null ? new byte[16] : challenge.clone();
        }
        if (c == fwAddr) return le(4).putInt(firmware.size()).array();
        return c.getValue();
    }

    private synchronized void write(BluetoothGattCharacteristic c, byte[] v) {
        if (c == auth) {
            if (v.length == 18 && (v[0] & 0xff) == 0xaa && v[1] == 0x55 && authKey == null && deviceKey == null) {
                authKey = Arrays.copyOfRange(v, 2, 18);
                authorized = true;
            } else if (Arrays.equals(v, aes(authKey, challenge)) || Arrays.equals(v, aes(deviceKey, challenge))) {
                authorized = true;
            } else {
                challenge = random16();
            }
        } else if (c == io) {
            if (v[0] == 0x78) {                         // a piece of a longer command
                int at = v[1] & 0xff;
                byte[] grown = Arrays.copyOf(at == 0 || pieces == null ? new byte[0] : pieces, at + v.length - 3);
                System.arraycopy(v, 3, grown, at, v.length - 3);
                pieces = grown;
                if ((v[2] & 0x80) != 0) run(v[2] & 0x7f, pieces);
            } else {
                run(v[0] & 0xff, Arrays.copyOfRange(v, 1, v.length));
            }
        } else if (c == fwAddr && v.length == 4) {
            int a = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (a == 0) firmware.reset(); else declaredSize = a;
        } else if (c == fwData) {
            firmware.write(v, 0, v.length);
        } else if (c == fwCmd) {
            switch (v[0] & 0xff) {
                case 0x10: fwCmd.setValue(new byte[] {(byte) loaderVersion}); break;
                case 0x22: fwCmd.setValue(new byte[] {(byte) (firmware.size() == 0 || firmware.size() == declaredSize ? 0xa2 : 0xa3)}); break;
                case 0x1a: firmware.reset(); break;
                case 0x33: firmwareWritten = true; break;
                default: break;
            }
        }
    }

    /** Runs one command of the IO characteristic; a command that reads leaves its reply to be read. */
    private void run(int cmd, byte[] data) {
        byte[] logged = new byte[data.length + 1];
        logged[0] = (byte) cmd;
        System.arraycopy(data, 0, logged, 1, data.length);
        commands.add(logged);
        byte[] reply = null;
        switch (cmd) {
            case 0x0b: authKey = data.clone(); break;
            case 0x22: deviceKey = data.clone(); break;
            case 0x10:
                if (data.length >= 4) deviceTime = le(data).getInt();
                else reply = le(4).putInt(deviceTime).array();
                break;
            case 0x11: reply = le(2).putShort((short) rawTemperature).array(); break;
            case 0x12: reply = new byte[] {(byte) battery}; break;
            case 0x13:
                if (data.length > 0) name = new String(data);
                else reply = name.getBytes();
                break;
            case 0x17: {
                ByteBuffer b = le(105).putInt(0xaa5543f1).putInt(2);
                for (int i = 96; i < 105; i++) b.put(i, (byte) rssiCalibration);
                reply = b.array();
                break;
            }
            case 0x19:
                if (data.length >= 16) {
                    ByteBuffer b = le(data);
                    advertisementSettings = new int[] {b.getShort(2) & 0xffff, b.getShort(6) & 0xffff, b.getShort(0) & 0xffff,
                            b.getInt(8), b.getShort(4) & 0xffff, data[14] & 0xff, data[15] & 0xff};
                } else {
                    int[] s = advertisementSettings;
                    ByteBuffer b = le(16).putShort((short) s[2]).putShort((short) s[0]).putShort((short) s[4])
                            .putShort((short) s[1]).putInt(s[3]);
                    reply = b.put(13, (byte) s[5]).put(14, (byte) s[6]).array();
                }
                break;
            case 0x1a:                                  // one advertisement slot: read, set or clear
                if (data.length == 1) reply = concat(new byte[] {data[0]}, stored.get(0x1a00 | data[0] & 0xff));
                else if (data.length > 5 && (data[1] | data[2] | data[3] | data[4]) == 0) stored.remove(0x1a00 | data[0] & 0xff);
                else stored.put(0x1a00 | data[0] & 0xff, Arrays.copyOfRange(data, 1, data.length));
                break;
            case 0x1b:                                  // advertisement key and its challenge
                if (data.length == 0) {
                    reply = advertisementKey == null ? new byte[0]
                            : concat(new byte[] {1, (byte) (advertisementKeyVerified ? 1 : 0)}, advertisementChallenge);
                } else if (data.length == 17 && (data[0] & 0xff) == 0x81) {
                    advertisementKeyVerified = Arrays.equals(Arrays.copyOfRange(data, 1, 17), aes(advertisementKey, advertisementChallenge));
                } else if (data.length == 17) {
                    advertisementKey = Arrays.copyOfRange(data, 1, 17);
                    advertisementChallenge = random16();
                    advertisementKeyVerified = false;
                } else {
                    advertisementKey = null;
                }
                break;
            case 0x1c: reply = deviceId.clone(); break;
            case 0x1f:                                  // temperature log: read a block, erase, interval
                if (data.length == 3) reply = logBlock(((data[0] & 0xff) << 2) | ((data[1] & 0xff) >> 4));
                else if (data.length == 1 && (data[0] & 0xff) == 0xff) temperatureLog.clear();
                else stored.put(cmd, data.clone());
                break;
            case 0x26:
                reply = le(6).put((byte) batteryType).put((byte) deviceType).putShort((short) caps)
                        .putShort((short) batteryVoltageRaw).array();
                break;
            case 0x32:
                if (data.length > 0) stored.put(cmd, data.clone());
                else reply = accelerometer ? new byte[] {3} : new byte[0];
                break;
            case 0x37:                                  // extended commands: a sub-command, then its data
                if (data.length == 1) reply = concat(data, stored.get(0x3700 | data[0] & 0xff));
                else stored.put(0x3700 | data[0] & 0xff, Arrays.copyOfRange(data, 1, data.length));
                break;
            default:
                if (data.length > 0) stored.put(cmd, data.clone());
                else reply = stored.containsKey(cmd) ? stored.get(cmd) : new byte[0];
                break;
        }
        if (reply != null) io.setValue(concat(new byte[] {(byte) (cmd | 0x80)}, reply));
    }

    /** Block n of the log: entry n/4, part n%4; part 0 starts with the entry's header. */
    private byte[] logBlock(int block) {
        int entry = block >> 2, part = block & 3;
        if (entry >= temperatureLog.size()) return new byte[] {(byte) 0xff};
        LogEntry e = temperatureLog.get(entry);
        ByteBuffer b = le(1 + (part == 0 ? 16 : 0) + 16).put((byte) 0);
        if (part == 0) b.putInt(e.time).putInt(e.time).putInt(1).putShort((short) e.interval).putShort((short) 0);
        for (int i = part * 8; i < Math.min(e.quarterDegrees.length, part * 8 + 8); i++) {
            b.putShort((short) (e.quarterDegrees[i] & 0x0fff));
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        if (b == null) return a;
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private byte[] random16() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    private static byte[] aes(byte[] key, byte[] block) {
        if (key == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
