/*
 * Stand-in for a device: the UHF handheld RFID reader that
 * com.fenbetra.devices.bthandheld.handheldService drives over BLE (a device, not code).
 * Registered at a MAC address with com.idevicesinc.sweetblue.BleManager.addPeripheral, it takes
 * the binary frames written to it (A0, len, reader id, cmd, data, check; len counts the bytes
 * after itself; all bytes of a good frame add up to 0 mod 256; bad frames get no answer) and
 * answers each in frames of the same form, each frame starting a new notification of at most
 * 20 bytes: 72 firmware version; 89 real-time inventory (one frame per tag in the field, then a
 * summary frame with 7 data bytes); 85 select a tag by EPC (access EPC match); 81 read, 82 write
 * and 83 lock on the selected tag, with its access password and locks. A written EPC is what the
 * next inventory reports. Status bytes are those of com.fenbetra.devices.bthandheld.ERROR.
 */
package com.fenbetra.stubs;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleHandheldReader implements BleManager.Peripheral {
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final int SUCCESS = 0x10, NO_TAG = 0x36, ACCESS_DENIED = 0x40;

    private static class SimTag {
        byte[] epc, access = new byte[4];
        boolean accessLocked, epcLocked;
        int rssi;
    }

    private final byte major, minor;
    private final List<SimTag> field = new ArrayList<>();
    private byte[] match;
    private byte[] input = new byte[0];
    private BleDevice link;

    public BleHandheldReader(int major, int minor) {
        this.major = (byte) major;
        this.minor = (byte) minor;
    }

    /** Puts a tag (EPC as hex) in the reader's field. */
    public synchronized void addTag(String epc, int rssi) {
        SimTag t = new SimTag();
        t.epc = hex(epc);
        t.rssi = rssi;
        field.add(t);
    }

    @Override
    public synchronized void onWrite(UUID characteristic, byte[] data, BleDevice link) {
        this.link = link;
        byte[] joined = Arrays.copyOf(input, input.length + data.length);
        System.arraycopy(data, 0, joined, input.length, data.length);
        input = joined;
        while (input.length >= 2) {
            if (input[0] != (byte) 0xA0) {
                input = Arrays.copyOfRange(input, 1, input.length);
                continue;
            }
            int total = (input[1] & 0xFF) + 2;
            if (input.length < total)
                break;
            byte[] frame = Arrays.copyOf(input, total);
            input = Arrays.copyOfRange(input, total, input.length);
            int sum = 0;
            for (byte b : frame)
                sum += b;
            if ((sum & 0xFF) == 0)
                answer(frame[3], Arrays.copyOfRange(frame, 4, total - 1));
        }
    }

    private void answer(byte cmd, byte[] d) {
        switch (cmd & 0xFF) {
            case 0x72:
                send(cmd, major, minor);
                return;
            case 0x89:
                for (SimTag t : field)
                    send(cmd, concat(new byte[]{1}, pcOf(t), t.epc, new byte[]{(byte) t.rssi}));
                int n = field.size();
                send(cmd, (byte) 0, (byte) 0, (byte) n, (byte) 0, (byte) 0, (byte) 0, (byte) n);
                return;
            case 0x85:
                match = Arrays.copyOfRange(d, 2, 2 + d[1]);
                send(cmd, (byte) SUCCESS);
                return;
        }
        SimTag tag = selected();
        if (tag == null) {
            send(cmd, (byte) NO_TAG);
            return;
        }
        if ((cmd & 0xFF) == 0x81) {
            if (d[0] != 0 || tag.accessLocked) {
                send(cmd, (byte) ACCESS_DENIED);
                return;
            }
            byte[] mem = Arrays.copyOfRange(concat(new byte[4], tag.access), d[1] * 2, (d[1] + d[2]) * 2);
            send(cmd, concat(new byte[]{0, 1, (byte) (16 + mem.length)}, record(tag), mem,
                    new byte[]{(byte) mem.length, 0, 1}));
            return;
        }
        byte[] pwd = Arrays.copyOf(d, 4);
        boolean secured = Arrays.equals(pwd, tag.access);
        byte[] before = record(tag);
        int status = SUCCESS;
        if ((cmd & 0xFF) == 0x82) {
            byte[] value = Arrays.copyOfRange(d, 7, 7 + d[6] * 2);
            if (d[4] == 1 && d[5] == 2 && !(tag.epcLocked && !secured))
                tag.epc = value;
            else if (d[4] == 0 && d[5] == 2 && !(tag.accessLocked && !secured))
                tag.access = value;
            else
                status = ACCESS_DENIED;
        } else if ((cmd & 0xFF) == 0x83) {
            // target 3 = EPC bank, 4 = access password; type 0/2 = (perma) unlock, 1/3 = (perma) lock
            boolean lock = d[5] == 1 || d[5] == 3;
            if (!secured)
                status = ACCESS_DENIED;
            else if (d[4] == 3)
                tag.epcLocked = lock;
            else if (d[4] == 4)
                tag.accessLocked = lock;
        } else {
            return;
        }
        send(cmd, concat(new byte[]{0, 1, 16}, before, new byte[]{(byte) status, 0, 1}));
    }

    private SimTag selected() {
        for (SimTag t : field)
            if (match == null || Arrays.equals(t.epc, match))
                return t;
        return null;
    }

    /** PC, EPC and the EPC's stored CRC-16 (poly 1021, preset FFFF, inverted). */
    private static byte[] record(SimTag t) {
        byte[] pcEpc = concat(pcOf(t), t.epc);
        int crc = 0xFFFF;
        for (byte b : pcEpc) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc;
        return concat(pcEpc, new byte[]{(byte) (crc >> 8), (byte) crc});
    }

    /** Protocol control word: EPC length in words in its top 5 bits. */
    private static byte[] pcOf(SimTag t) {
        return new byte[]{(byte) (t.epc.length / 2 << 3), 0};
    }

    private void send(byte cmd, byte... data) {
        byte[] frame = concat(new byte[]{(byte) 0xA0, (byte) (data.length + 3), 1, cmd}, data, new byte[1]);
        int sum = 0;
        for (byte b : frame)
            sum += b;
        frame[frame.length - 1] = (byte) -sum;
        for (int off = 0; off < frame.length; off += 20)
            link.peripheralNotify(RX, Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20)));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
