/*
 * Plays the head unit against a HelpnetLpaCommunicator. joinAndAuthenticate installs a delegate
 * that keeps each sent payload, answers app authentication, and builds a head-unit CanDataCryptor
 * from the device ID the communicator sent plus SEED_TWO. sendCan then encrypts CAN message
 * batches, wraps them in CAN data commands with a rising transmission ID, runs the main looper and
 * checks each acknowledgement. Provider listeners and getters are compared with what was sent, and
 * a new communicator reads the same values back after release. Other tests cover a concurrent
 * release and acquire, and PermanentDataStore's database retention and location trimming.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Vehicle info (J15): the head unit's CAN data through a communicator joined as HelpNetManager
 * joins it, read back through VehicleInfoProvider and from PermanentDataStore's database.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleInfoProviderTest {

    /**
     * CAN IDs placed at the head of each message built by msg.
     */
    private static final int VIN = 0x99F00007, SPEED = 0x12F85050, BRAKE = 0x12F85150;
    private static final int LAT = 0x99F00003, LON = 0x99F00004;
    /**
     * Head-unit copy of seed two; it must equal what the Base64 field in the auth finish payload
     * carries, or the communicator cannot decrypt what sendCan encrypts.
     */
    private static final byte[] SEED_TWO = {0, 1, 2, 3, 4, 5};

    private final Context context = RuntimeEnvironment.getApplication();
    private final LpaCommunicator.Settings settings = new LpaCommunicator.Settings.Builder()
            .setEnabledFeatures(LpaCommunicator.Settings.VEHICLE_LOCATION | LpaCommunicator.Settings.DRIVING_STATUS)
            .setCommunicatingVehicleInfo(new int[] {VehicleInfo.GROUP_ALL})
            .build();
    /**
     * VINs reported through onVinAvailable, in order.
     */
    private final List<String> vins = new ArrayList<>();
    /**
     * Events from every provider listener, in arrival order, so the asserts also fix the order of
     * callbacks.
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Payload of the last packet the communicator sent through its delegate, already stripped of
     * LPAP framing.
     */
    private byte[] lastSent;
    /**
     * Built at the end of joinAndAuthenticate; sendCan needs it, so joinAndAuthenticate must run
     * first.
     */
    private CanDataCryptor headUnitCryptor;
    /**
     * Post-incremented by each sendCan, so the acknowledgement is checked against transmissionId -
     * 1.
     */
    private byte transmissionId;

    @Test
    public void canDataBecomeVehicleInfoLocationAndDrivingStatusKeptForTheVin() throws IOException {
        // The first CAN batch carries the VIN message, which is what brings the VIN out through
        // onVinAvailable.
        HelpnetLpaCommunicator lpa = joinAndAuthenticate();
        sendCan(lpa, 10000000, msg(VIN, "JTALDEVO000000001".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(Arrays.asList("JTALDEVO000000001"), vins);

        VehicleInfoProvider provider = lpa.acquireVehicleInfoProvider(vins.get(0));
        provider.addVehicleInfoListener(new int[] {VehicleInfo.GROUP_ALL},
                (p, infos) -> { for (VehicleInfo i : infos) heard.add(i.getId() + "=" + i.intValue()); });
        provider.addVehicleLocationListener((p, location) -> heard.add(location));
        provider.addDrivingStatusListener(new DrivingStatusListener() {
            @Override
            public void onRunningStatusChanged(boolean running) {
                heard.add("running " + running);
            }

            @Override
            public void onParkingBrakeStatusChanged(boolean engaged) {
                heard.add("brake " + engaged);
            }
        });

        // Stopped with the brake released at 35.5 N 139.75 E, then off at 60 km/h.
        sendCan(lpa, 10000100, msg(SPEED, 0, 0), msg(BRAKE, 0), msg(LAT, 0x07, 0x9E, 0x12, 0xC0), msg(LON, 0x1D, 0xFC, 0xB2, 0x60));
        // Time 10001000 reads as 10:00:10.00, the time the stored speed reports after being read
        // back.
        sendCan(lpa, 10001000, msg(SPEED, 0, 60));
        VehicleLocation parked = new VehicleLocation(35.5, 139.75, Instant.parse("2025-01-01T10:00:01Z").toEpochMilli());
        // The first batch gives both driving status events and the location before the id=value
        // entries. The second batch gives only the running change and one value, so unchanged
        // values are not reported again.
        assertEquals(Arrays.asList("running false", "brake false", parked, "80=0", "152=0", "running true", "152=60"), heard);

        assertEquals(60, provider.getVehicleInfo(VehicleInfo.VEHICLE_SPEED).intValue());
        VehicleInfo[] infos = provider.getVehicleInfo(new int[] {VehicleInfo.PARKING_BRAKE_STATUS, VehicleInfo.FUEL_LEVEL});
        assertFalse(infos[0].booleanValue());
        // Nothing was sent for fuel level, so its slot in the array is null.
        assertNull(infos[1]);
        assertEquals(parked, provider.getLastKnownVehicleLocation());
        assertTrue(provider.getRunningStatus());
        assertFalse(provider.getParkingBrakeStatus());

        // Both holders let go, the database is closed; a new provider reads it back.
        provider.release();
        // Both the provider and the communicator are released before a fresh communicator opens
        // the VIN's data again, so the values below come from storage.
        lpa.release();
        VehicleInfoProvider again = new HelpnetLpaCommunicator(context, settings).acquireVehicleInfoProvider("JTALDEVO000000001");
        assertNotSame(provider, again);
        VehicleInfo speed = again.getVehicleInfo(VehicleInfo.VEHICLE_SPEED);
        assertEquals(60, speed.intValue());
        assertEquals(Instant.parse("2025-01-01T10:00:10Z").toEpochMilli(), speed.getTime());
        assertFalse(again.getVehicleInfo(VehicleInfo.PARKING_BRAKE_STATUS).booleanValue());
        assertEquals(parked, again.getLastKnownVehicleLocation());
        again.release();
    }

    @Test
    public void testVinPreferenceStandsInForTheHeadUnitsVin() throws IOException {
        // With this preference set, the reported VIN is a fixed test value even though no VIN
        // message is sent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_test_vin", true).commit();
        HelpnetLpaCommunicator lpa = joinAndAuthenticate();
        sendCan(lpa, 10000000, msg(SPEED, 0, 0));
        assertEquals(Arrays.asList("12345678912345678"), vins);
        lpa.release();
    }

    @Test
    public void releaseWhileAnotherThreadAcquiresTheSameProviderEndsOnBothThreads() throws InterruptedException {
        HelpnetLpaCommunicator lpa = new HelpnetLpaCommunicator(context, settings);
        VehicleInfoProvider provider = lpa.acquireVehicleInfoProvider("VIN0");
        VehicleInfoProvider[] acquired = new VehicleInfoProvider[1];
        // The array lets the lambda hand back the provider the other thread acquires.
        Thread acquirer = new Thread(() -> acquired[0] = lpa.acquireVehicleInfoProvider("VIN0"));
        // The acquirer waits for the provider in getInstance while the releaser holds it.
        Thread releaser = new Thread(() -> {
            // Holding the provider's monitor makes acquirer block on it, so release runs while a
            // getInstance for the same VIN is waiting.
            synchronized (provider) {
                acquirer.start();
                // Spins until the acquirer is actually waiting on the monitor, so the race is
                // forced and does not depend on timing.
                while (acquirer.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                provider.release();
            }
        });
        // Daemon threads and five-second joins keep a deadlock from hanging the run; the assert
        // then reports it.
        acquirer.setDaemon(true);
        releaser.setDaemon(true);
        releaser.start();
        releaser.join(5000);
        acquirer.join(5000);
        assertFalse("release or getInstance never ended", releaser.isAlive() || acquirer.isAlive());
        // The released instance is not handed out again; the waiting acquire ends with a new
        // provider.
        assertNotSame(provider, acquired[0]);
        acquired[0].release();
    }

    @Test
    public void storeKeepsFiveClosedDatabasesAndEveryOpenOne() {
        // Left open during the loop, so it must survive the cleanup even though it is the oldest.
        PermanentDataStore first = new PermanentDataStore(context, "VIN0");
        first.insertLocation(1, 1, 1);
        for (int n = 1; n <= 6; n++) {
            PermanentDataStore store = new PermanentDataStore(context, "VIN" + n);
            store.insertLocation(1, 1, 1);
            store.close();
        }
        // VIN1 is the oldest closed one past the five newest; VIN0 is still open.
        assertArrayEquals(new boolean[] {true, false, true, true, true, true, true}, databasesExist());
        first.close();
    }

    @Test
    public void storeTrimsLocationsToTheNewestByTime() {
        PermanentDataStore store = new PermanentDataStore(context, "VIN0");
        // Inserted from newest to oldest, so insertion order and time order run opposite ways.
        for (int n = 5; n >= 1; n--) {
            store.insertLocation(n, n, n * 1000L);
        }
        // Keeping 3 of 5 removes 2, and the newest by time (5000) stays although it was inserted
        // first.
        assertEquals(2, store.trimLocations(3));
        assertEquals(5000L, store.loadLatestLocation().getTime());
        // From 3 down to 1 removes 2 more, and the newest is still kept.
        assertEquals(2, store.trimLocations(1));
        assertEquals(5000L, store.loadLatestLocation().getTime());
        store.close();
    }

    private boolean[] databasesExist() {
        List<String> names = Arrays.asList(context.databaseList());
        boolean[] exist = new boolean[7];
        for (int n = 0; n < exist.length; n++) {
            for (String name : names) {
                // Matches by the file name's suffix, so the prefix the store adds to the VIN does
                // not matter.
                exist[n] |= name.endsWith("_VIN" + n + ".db");
            }
        }
        return exist;
    }

    /** Joins a communicator as HelpNetManager does and runs app authentication as the head unit. */
    private HelpnetLpaCommunicator joinAndAuthenticate() throws IOException {
        HelpnetLpaCommunicator lpa = new HelpnetLpaCommunicator(context, settings);
        lpa.setDelegate(packet -> {
            // Unwraps the outgoing frame so tests can read the payload fields directly.
            lastSent = LpapPacket.getPayloadDataFromPacket(packet);
            return true;
        });
        lpa.addHeadUnitStatusListener(new LpaCommunicator.HeadUnitStatusListener() {
            @Override
            public void onHeadUnitConnected(HeadUnitInfo headUnitInfo) {
            }

            @Override
            public void onHeadUnitDisconnected(HeadUnitInfo headUnitInfo) {
            }

            @Override
            public void onVinAvailable(String vin, HeadUnitInfo headUnitInfo) {
                vins.add(vin);
            }

            @Override
            public void onHeadUnitIdAvailable(String headUnitId, HeadUnitInfo headUnitInfo) {
            }
        });
        // Lower-layer connectivity is reported before any payload is fed in.
        lpa.notifyLowerLayerConnectivityChanged(true);

        // App auth start: the answer (B2 00, name, model, version, device ID, ...) gives seed one.
        lpa.notifyLpapPayloadReceived(new byte[] {(byte) 0xB1, 0x00});
        // Starts after the two response command bytes. Name and model are length-prefixed and
        // skipped, the version is a short, and the device ID is then read in full.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(lastSent, 2, lastSent.length - 2));
        in.skipBytes(in.readUnsignedByte());
        in.skipBytes(in.readUnsignedByte());
        in.readShort();
        byte[] deviceId = new byte[in.readUnsignedByte()];
        in.readFully(deviceId);

        // App auth finish: encrypted, seed two in Base64, flags 0, brand "HU".
        lpa.notifyLpapPayloadReceived(new byte[] {(byte) 0xB1, 0x01, 1, 'A', 'A', 'E', 'C', 'A', 'w', 'Q', 'F', 0, 'H', 'U'});
        // The head unit's side uses the device ID as seed one and SEED_TWO as seed two, mirroring
        // the communicator.
        headUnitCryptor = new CanDataCryptor();
        headUnitCryptor.setSeedOne(deviceId);
        headUnitCryptor.setSeedTwo(SEED_TWO);
        return lpa;
    }

    /** One CAN message as the head unit lays it out: ID, size, data. */
    private static byte[] msg(int canId, int... data) {
        // 4-byte ID, then 1-byte size, then the data.
        ByteBuffer buffer = ByteBuffer.allocate(5 + data.length).putInt(canId).put((byte) data.length);
        for (int b : data) {
            buffer.put((byte) b);
        }
        return buffer.array();
    }

    private static byte[] msg(int canId, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).putInt(canId).put((byte) data.length).put(data).array();
    }

    /** Sends encrypted CAN data (type 1) stamped 2025-01-01 at the given HHMMSScc, GMT. */
    private void sendCan(LpaCommunicator lpa, int time, byte[]... messages) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The plain block starts with a zero byte and a message count, then the messages back to
        // back.
        plain.write(new byte[] {0, (byte) messages.length});
        for (byte[] message : messages) {
            plain.write(message);
        }
        byte[] data = headUnitCryptor.encrypt(plain.toByteArray());
        // The header is 16 bytes: 4 command bytes, date int, time int, type byte, then a 24-bit
        // length. For 300 bytes of data, the short holds 0x0001 and the byte holds 0x2C.
        ByteBuffer payload = ByteBuffer.allocate(16 + data.length)
                .put(new byte[] {(byte) 0xC1, 0x00, 0x02, transmissionId++})
                .putInt(20250101).putInt(time).put((byte) 1)
                .putShort((short) (data.length >> 8)).put((byte) data.length).put(data);
        lpa.notifyLpapPayloadReceived(payload.array());
        // Listener calls are posted to the main looper; idling runs them before the caller checks
        // heard.
        shadowOf(Looper.getMainLooper()).idle();
        // The communicator must acknowledge with C2 01, the same transmission ID and 1.
        assertArrayEquals(new byte[] {(byte) 0xC2, 0x01, (byte) (transmissionId - 1), 1}, lastSent);
    }
}
