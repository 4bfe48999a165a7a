package com.fenbetra.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenbetra.objects.TagValuesBean;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, services and sync adapters: preferences, hashing, hex
 * conversions, the reader clock and tag validation.
 */
public class Utility {

    /**
     * Salt of the tag hash. Every tag writer and validateTag must use this one value, or tags
     * written by one path fail validation on another.
     */
    public static final String TAG_SALT = "R0kwDV5Y";

    private static final SecureRandom random = new SecureRandom();

    // Preferences live in the default shared preferences so a settings screen can set the keys.
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setStringPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPreference(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setIntPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex characters; callers upper-case it where the
     * tag layouts need it.
     */
    public static String generateMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * numchars random lower-case hex characters.
     */
    public static String getRandomHexString(int numchars) {
        StringBuilder sb = new StringBuilder(numchars);
        while (sb.length() < numchars) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    /**
     * Upper-case hex of len bytes from offset, without separators, e.g. "416C69656E3E".
     */
    public static String byteArrayToString(byte[] b, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Bytes of a hex string without separators, e.g. "A004" gives {0xA0, 0x04}.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static int hex2decimal(String s) {
        return Integer.parseInt(s, 16);
    }

    /**
     * Text of a hex-encoded ASCII string, e.g. "416C69656E" gives "Alien".
     */
    public static String hexToString(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.US_ASCII);
    }

    public static byte[] stringToByteArray(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Upper-case hex of the ASCII bytes, e.g. "12" gives "3132".
     */
    public static String toHex(String s) {
        return byteArrayToString(stringToByteArray(s), 0, s.length());
    }

    /**
     * Left-pads s with pad until it is len characters long.
     */
    public static String padStr(String s, String pad, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /**
     * The phone's current time in the clock format the format number names; 2, the only one
     * asked for, is the Alien reader's "Set Time" format.
     */
    public static String getScoreTime(Context context, int format) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Decodes a tag in the layouts the writers build (24 hex characters):
     * permanent: hex(number) + YY + "1FF" + MD5(TAG_SALT + key).upper, cut to 20, + key (4 chars);
     * one-time: hex(number) + "1EE" + MD5(TAG_SALT + code).upper, cut to 24 - (len(code) + 1),
     * + "E" + code, where code is the event id, or a random code ending "DD" on a blank stock tag.
     * A tag is a FenbeTra tag when its hash part matches. A blank stock tag gives year -1 and
     * participant ""; a one-time tag of another event gives year -3 and is not usable. Spaces
     * are ignored and case does not matter. Never returns null.
     */
    public static TagValuesBean validateTag(String tag, int deviceType, int eventId, int oneTimeTags) {
        TagValuesBean bean = new TagValuesBean();
        String epc = tag == null ? "" : tag.replaceAll("\\s+", "").toUpperCase(Locale.US);
        bean.setTagId(epc);
        bean.setParticipantId("");

        // Device 3 is typed race numbers: the number is the participant.
        if (deviceType == 3 && !epc.isEmpty()) {
            bean.setFenbeTraTag(true);
            bean.setParticipantId(epc);
            return bean;
        }
        if (epc.length() == 24) {
            // Permanent tag: the last four characters are the key of the hash.
            String key = epc.substring(20);
            String fullHash = generateMD5(TAG_SALT + key).toUpperCase(Locale.US);
            for (int i = 0; i + 5 < 20; i += 2) {
                String yy = epc.substring(i, i + 2);
                if (yy.matches("\\d\\d") && epc.startsWith("1FF", i + 2)
                        && fullHash.startsWith(epc.substring(i + 5, 20))) {
                    bean.setFenbeTraTag(true);
                    bean.setParticipantId(hexToString(epc.substring(0, i)));
                    bean.setYear(Integer.parseInt(yy));
                    bean.setPublicKey(key);
                    bean.setHash(epc.substring(i + 5, 20));
                    bean.setFullHash(fullHash);
                    return bean;
                }
            }

            // One-time tag: the code follows the last "E" (neither code holds an "E").
            int e = epc.lastIndexOf('E');
            if (e > 0 && e < 23) {
                String code = epc.substring(e + 1);
                String fullHash1 = generateMD5(TAG_SALT + code).toUpperCase(Locale.US);
                for (int i = 0; i + 3 < e; i += 2) {
                    if (epc.startsWith("1EE", i) && fullHash1.startsWith(epc.substring(i + 3, e))) {
                        bean.setOneTimeTag(true);
                        bean.setPublicKey(code);
                        bean.setHash(epc.substring(i + 3, e));
                        bean.setFullHash(fullHash1);
                        if (code.endsWith("DD")) {
                            bean.setFenbeTraTag(true);
                            bean.setYear(-1);
                        } else if (code.equals(String.valueOf(eventId))) {
                            bean.setFenbeTraTag(true);
                            bean.setEventId(eventId);
                            bean.setParticipantId(hexToString(epc.substring(0, i)));
                        } else {
                            bean.setYear(-3);
                        }
                        return bean;
                    }
                }
            }
        }
        return bean;
    }
}
