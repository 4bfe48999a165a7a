/*
 * Stand-in for a device: the LAN-type RFID reader behind a BLE serial bridge that
 * com.fenbetra.devices.btalien.alienService drives (a device, not code). Registered at a MAC
 * address with com.idevicesinc.sweetblue.BleManager.addPeripheral, it takes the ASCII command
 * lines written to the bridge (one command per CRLF; a blank line is no command) and answers each
 * as the reader's console does: the echoed command, CRLF, the reply lines, CRLF NUL CRLF and the
 * "Alien>" prompt, sent back as notifications of at most 20 bytes. Failures are "Error ..."
 * lines. It holds the tags put in its field (addTag) with EPC, access password and locks, and a
 * tag list: tags stored before the phone connected (storeTag), plus, while AutoMode is ON, the
 * field tags matching the acquire mask on each "t" / "Get TagList", in the custom format alienService
 * sets (epc,first,last,count,rssi). Writes (programEPC etc.) act on the first field tag matching
 * the mask, so a new EPC shows in the next list.
 */
package com.fenbetra.stubs;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleBridgeReader implements BleManager.Peripheral {
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final String NO_TAG = "Error 21: No tag found.";
    private static final String LOCKED = "Error 25: Tag memory is locked.";
    private static final String BAD_PASSWORD = "Error 26: Wrong access password.";

    private static class SimTag {
        String epc, access = "00000000";
        boolean accessLocked, epcLocked;
        int rssi;
    }

    private static class ListEntry {
        long first, last;
        int count, rssi;
    }

    private final String version;
    private final List<SimTag> field = new ArrayList<>();
    private final Map<String, ListEntry> tagList = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final StringBuilder input = new StringBuilder();
    private final SimpleDateFormat clock = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    private final SimpleDateFormat stamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    private long clockOffset;

    public BleBridgeReader(String version) {
        this.version = version;
    }

    /** Puts a tag in the reader's field. */
    public synchronized void addTag(String epc, int rssi) {
        SimTag t = new SimTag();
        t.epc = epc.toUpperCase(Locale.US);
        t.rssi = rssi;
        field.add(t);
    }

    /** A tag the reader read before the phone connected: it waits on the tag list. */
    public synchronized void storeTag(String epc, int rssi) {
        ListEntry e = new ListEntry();
        e.first = e.last = now();
        e.count = 1;
        e.rssi = rssi;
        tagList.put(epc.toUpperCase(Locale.US), e);
    }

    @Override
    public synchronized void onWrite(UUID characteristic, byte[] data, BleDevice link) {
        input.append(new String(data, StandardCharsets.US_ASCII));
        int end;
        while ((end = input.indexOf("\n")) != -1) {
            String command = input.substring(0, end).replace("\r", "").trim();
            input.delete(0, end + 1);
            if (command.isEmpty())
                continue;
            byte[] out = (command + "\r\n" + answer(command) + "\r\n\0\r\nAlien>").getBytes(StandardCharsets.US_ASCII);
            for (int off = 0; off < out.length; off += 20) {
                byte[] chunk = new byte[Math.min(20, out.length - off)];
                System.arraycopy(out, off, chunk, 0, chunk.length);
                link.peripheralNotify(RX, chunk);
            }
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String answer(String command) {
        String lower = command.toLowerCase(Locale.US);
        if (lower.equals("get readerversion"))
            return "ReaderVersion = " + version;
        if (lower.equals("t") || lower.equals("get taglist"))
            return tagList();
        if (lower.equals("automodereset")) {
            settings.put("automode", "OFF");
            return "All AutoMode settings have been reset!";
        }
        if (lower.equals("clear taglist")) {
            tagList.clear();
            return "Tag List has been cleared!";
        }
        int eq = command.indexOf('=');
        if (eq == -1)
            return "Error 1: Command not understood.";
        String name = command.substring(0, eq).trim();
        String value = command.substring(eq + 1).trim();
        if (lower.startsWith("set ")) {
            name = name.substring(4).trim();
            if (name.equalsIgnoreCase("Time")) {
                try {
                    clockOffset = clock.parse(value).getTime() - System.currentTimeMillis();
                } catch (ParseException e) {
                    return "Error 4: Malformed time.";
                }
            }
            settings.put(name.toLowerCase(Locale.US), value);
            return name + " = " + value;
        }
        return tagCommand(name.toLowerCase(Locale.US), value.replace(" ", "").toUpperCase(Locale.US));
    }

    /** The tag commands, on the first field tag matching the mask. */
    private String tagCommand(String name, String value) {
        SimTag tag = null;
        for (SimTag t : field)
            if (matchesMask(t)) {
                tag = t;
                break;
            }
        if (tag == null)
            return NO_TAG;
        String readerPwd = setting("acqg2accesspwd", "00000000").replace(" ", "").toUpperCase(Locale.US);
        boolean secured = tag.access.equals(readerPwd);
        switch (name) {
            case "g2read": {
                String[] a = value.split(",");
                if (!a[0].equals("0"))
                    return "Error 1: Command not understood.";
                if (tag.accessLocked && !secured)
                    return LOCKED;
                String reserved = "00000000" + tag.access;
                int word = Integer.parseInt(a[1]), count = Integer.parseInt(a[2]);
                return "G2Read = " + reserved.substring(word * 4, (word + count) * 4).replaceAll("(.{2})(?!$)", "$1 ");
            }
            case "programaccesspwd":
                if (tag.accessLocked && !secured)
                    return LOCKED;
                tag.access = value;
                return "ProgramAccessPwd = Success!";
            case "lockaccesspwd":
                if (!tag.access.equals(value))
                    return BAD_PASSWORD;
                tag.accessLocked = true;
                return "LockAccessPwd = Success!";
            case "unlockepc":
                if (!tag.access.equals(value))
                    return BAD_PASSWORD;
                tag.epcLocked = false;
                return "UnlockEPC = Success!";
            case "programepc":
                if (tag.epcLocked && !secured)
                    return LOCKED;
                tag.epc = value;
                return "ProgramEPC = Success!";
            case "lockepc":
                if (!tag.access.equals(value))
                    return BAD_PASSWORD;
                tag.epcLocked = true;
                return "LockEPC = Success!";
            default:
                return "Error 1: Command not understood.";
        }
    }

    private String setting(String name, String def) {
        String v = settings.get(name);
        return v == null ? def : v;
    }

    /** Mask "bank,startBit,bitLength,hex bytes" on the EPC bank (the EPC starts at bit 32); "0" = none. */
    private boolean matchesMask(SimTag t) {
        String[] m = setting("acqg2mask", "0").split(",", 4);
        if (m.length < 4)
            return true;
        String bytes = m[3].replace(" ", "").toUpperCase(Locale.US);
        int from = (Integer.parseInt(m[1].trim()) - 32) / 4;
        return t.epc.length() >= from + bytes.length() && t.epc.substring(from, from + bytes.length()).equals(bytes);
    }

    /** Reads the field when AutoMode is ON, drops entries older than PersistTime, lists the rest. */
    private String tagList() {
        long now = now();
        int persist = Integer.parseInt(setting("persisttime", "-1"));
        if (persist >= 0)
            for (Iterator<ListEntry> i = tagList.values().iterator(); i.hasNext(); )
                if (i.next().last < now - persist * 1000L)
                    i.remove();
        if (setting("automode", "OFF").equalsIgnoreCase("ON"))
            for (SimTag t : field)
                if (matchesMask(t)) {
                    ListEntry e = tagList.get(t.epc);
                    if (e == null) {
                        e = new ListEntry();
                        e.first = now;
                        tagList.put(t.epc, e);
                    }
                    e.last = now;
                    e.count++;
                    e.rssi = t.rssi;
                }
        if (tagList.isEmpty())
            return "(No Tags)";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ListEntry> e : tagList.entrySet()) {
            if (sb.length() > 0)
                sb.append("\r\n");
            ListEntry v = e.getValue();
            sb.append(e.getKey()).append(',').append(stamp.format(new Date(v.first))).append(',')
                    .append(stamp.format(new Date(v.last))).append(',').append(v.count).append(',')
                    .append(String.format(Locale.US, "%.1f", (double) v.rssi));
        }
        if (persist == 0)
            tagList.clear();
        return sb.toString();
    }
}
