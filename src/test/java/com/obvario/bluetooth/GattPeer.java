/*
 * Base for the simulated peripherals of the Bluetooth tests. connect opens a Robolectric
 * BluetoothGatt with this object as its callback, adds the services, reports the connection and
 * idles the main looper; the callbacks Robolectric fires are forwarded to the reader. Each
 * characteristic write is buffered until frameLength says a frame is complete, then recorded in
 * frames and passed to onFrame. Answers go out through send as notifications posted on the looper.
 * The static helpers supply the checksum, AES and padding that subclasses use.
 */
package com.obvario.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays the card reader's side of the GATT link in the tests. It is the callback Robolectric's BluetoothGatt calls:
 * it passes each event on to the reader as Android would, collects the command frames the reader writes and answers
 * them with notifications of at most 20 bytes, posted on the main looper.
 */
abstract class GattPeer extends BluetoothGattCallback {

    /**
     * The standard Client Characteristic Configuration descriptor, which a client writes to turn
     * notifications on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Gets every forwarded callback. Notifications are delivered by calling it directly.
     */
    final BluetoothReader reader;
    /**
     * Every complete command frame, in arrival order.
     */
    final List<byte[]> frames = new ArrayList<>();
    /**
     * Holds the writes of a frame that is not yet complete. It is shared by all characteristics
     * and reset once a frame is complete.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Posting on the main looper delivers notifications only when the looper is idled, after the
     * write callback has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by connect; send and its posted tasks use it, so send needs connect first.
     */
    private BluetoothGatt gatt;

    GattPeer(BluetoothReader reader) {
        this.reader = reader;
    }

    /** Length of the whole frame that starts with these bytes. */
    abstract int frameLength(byte[] start);

    /** Answers one whole command frame. */
    abstract void onFrame(byte[] frame) throws Exception;

    /** Connects the reader to this peer offering these services, and runs what follows. */
    void connect(BluetoothGattService... services) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, this);
        for (BluetoothGattService service : services) {
            // Makes the services visible to the reader's service discovery.
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Runs the whole chain that the connection starts, for example an entire authentication,
        // before connect returns.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, including tasks posted while it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The writable descriptor lets the reader enable notifications on any characteristic.
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Notifies the frame on this characteristic, 20 bytes at a time. */
    void send(UUID uuid, byte[] frame) {
        BluetoothGattCharacteristic characteristic = null;
        // If several services hold the UUID, the last one wins. If none does, c stays null and the
        // posted task fails.
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                characteristic = service.getCharacteristic(uuid);
            }
        }
        final BluetoothGattCharacteristic c = characteristic;
        // A 36-byte frame becomes parts [0,20) and [20,36), posted in that order.
        for (int i = 0; i < frame.length; i += 20) {
            final byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            handler.post(() -> {
                c.setValue(part);
                reader.onCharacteristicChanged(gatt, c);
            });
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        reader.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        reader.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        reader.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        // A write longer than 20 bytes fails the test, which keeps the reader to 20-byte writes.
        if (value.length > 20) {
            throw new AssertionError("write of " + value.length + " bytes");
        }
        pending.write(value, 0, value.length);
        byte[] buffer = pending.toByteArray();
        // frameLength reads bytes 1 and 2, so at least 3 bytes must be buffered before asking it.
        if (buffer.length >= 3 && buffer.length >= frameLength(buffer)) {
            pending.reset();
            // The frame is recorded before onFrame, so it appears in frames even if onFrame fails.
            frames.add(buffer);
            try {
                onFrame(buffer);
            } catch (Exception e) {
                // Checked exceptions, such as those from the cipher, become test failures.
                throw new AssertionError(e);
            }
        }
        // Forwarded after onFrame, so the answer is already queued when the reader sends its next
        // write.
        reader.onCharacteristicWrite(g, characteristic, status);
    }

    /**
     * XOR of buffer[from, to); the peer passes the frame without its last byte.
     */
    static byte xor(byte[] buffer, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= buffer[i];
        }
        return x;
    }

    /** AES-CBC, zero IV, on whole blocks. */
    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        // With NoPadding the data must be a multiple of 16 bytes, or doFinal throws. That is why
        // replies go through pad first.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    /** Pads with 0xFF to whole AES blocks. */
    static byte[] pad(byte[] data) {
        // Rounds up to the next 16: a 24-byte frame becomes 32 bytes, with 8 bytes of 0xFF.
        byte[] padded = new byte[(data.length + 15) / 16 * 16];
        Arrays.fill(padded, (byte) 0xFF);
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
