/*
 * Checks Acr1255uj1Reader against Peer, an in-memory ACR1255U-J1 that GattPeer connects over the
 * battery and vendor GATT services. Peer reassembles each frame, verifies both checksums, decrypts
 * once a session key exists, and answers escape and APDU commands. The tests cover mutual
 * authentication followed by an encrypted APDU, a wrong master key, and the byte layout of a plain
 * escape frame with a bad reply. The listeners set before connect run the exchange, and their
 * results are held in one-element arrays so the lambdas can write them.
 */
package com.obvario.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class Acr1255uj1ReaderTest {

    private static final UUID BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    private static final UUID VENDOR = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID VENDOR_NOTIFY = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID VENDOR_WRITE = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    private static final byte[] KEY = "0123456789ABCDEF".getBytes();
    private static final byte[] APDU = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    // 20 bytes: the reply frame takes two notifications.
    private static final byte[] CARD_ANSWER = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08, 0x09,
            0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x12, (byte) 0x90, 0x00};
    private static final byte[] AUTH_REQUEST = {(byte) 0xE0, 0x00, 0x00, 0x45, 0x00};
    private static final byte[] AUTH_CHALLENGE = {(byte) 0xE0, 0x00, 0x00, 0x46, 0x00};

    /**
     * The ACR1255U-J1 side, on the vendor write characteristic. Frame: 0x05, length (big endian), payload (under the
     * session key once authenticated), XOR of length and payload, 0x0A. Payload: a CCID message: type, data length
     * (big endian), 0, sequence, status, XOR of the six before it and of the data, data. Escape 0x6B (answered by
     * 0x83: the authentication steps, else an echo), APDU 0x6F (answered by 0x80).
     */
    private static class Peer extends GattPeer {
        /**
         * The master key this device holds; a key different from the reader's makes the challenge
         * check fail.
         */
        private final byte[] key;
        /**
         * rndA is kept between the two authentication steps so the reader's challenge can be
         * checked against it.
         */
        private final byte[] rndA = new byte[16];
        /**
         * The session key stays null until authentication succeeds. While it is null, frames
         * travel unencrypted in both directions.
         */
        private byte[] sessionKey;
        /**
         * When set, answer flips the low bit of the frame checksum so the reader should drop the
         * reply.
         */
        boolean corrupt;

        Peer(BluetoothReader reader, byte[] key) {
            super(reader);
            this.key = key;
        }

        @Override
        int frameLength(byte[] start) {
            // The length field counts only the CCID bytes, so 5 more cover the start byte, two
            // length bytes, checksum and terminator. For a 10-byte message the frame is 15 bytes.
            return 5 + ((start[1] & 0xFF) << 8 | (start[2] & 0xFF));
        }

        @Override
        void onFrame(byte[] frame) throws Exception {
            assertEquals(0x05, frame[0]);
            assertEquals(0x0A, frame[frame.length - 1]);
            // The frame checksum covers the two length bytes and the CCID bytes, everything
            // between the start byte and the checksum itself.
            assertEquals(xor(frame, 1, frame.length - 2), frame[frame.length - 2]);
            byte[] ccid = Arrays.copyOfRange(frame, 3, frame.length - 2);
            if (sessionKey != null) {
                // Once a session key exists, the whole CCID message is decrypted before its header
                // is read.
                ccid = aes(Cipher.DECRYPT_MODE, sessionKey, ccid);
            }
            int length = (ccid[1] & 0xFF) << 8 | (ccid[2] & 0xFF);
            // The message checksum at index 6 is the XOR of bytes 0 to 5 combined with the XOR of
            // the data.
            assertEquals(xor(ccid, 0, 6) ^ xor(ccid, 7, 7 + length), ccid[6]);
            byte[] data = Arrays.copyOfRange(ccid, 7, 7 + length);
            byte sequence = ccid[4];

            // Type 0x6F is an APDU and is always given the fixed card answer. Anything else is an
            // escape command.
            if (ccid[0] == 0x6F) {
                answer(0x80, sequence, CARD_ANSWER);
            } else if (Arrays.equals(AUTH_REQUEST, data)) {
                new SecureRandom().nextBytes(rndA);
                // Step one returns rndA encrypted under the master key, so only a reader holding
                // the same key can recover it.
                answer(0x83, sequence, concat(authReply(0x45), aes(Cipher.ENCRYPT_MODE, key, rndA)));
            } else if (data.length == 37 && Arrays.equals(AUTH_CHALLENGE, Arrays.copyOf(data, 5))) {
                // AES encryption is applied to the 32 challenge bytes to recover rndB followed by
                // rndA. This only works if the reader used the same master key.
                byte[] randoms = aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(data, 5, 37)); // rndB, rndA
                if (Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), rndA)) {
                    answer(0x83, sequence,
                            concat(authReply(0x46), aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(randoms, 16))));
                    // The session key is built from the first 8 bytes of rndA and of rndB. It is
                    // set after answer has sent step two, so that reply still goes out
                    // unencrypted.
                    sessionKey = concat(Arrays.copyOf(rndA, 8), Arrays.copyOf(randoms, 8));
                } else {
                    // A mismatched rndA gets an empty reply, which the reader reports as failed
                    // authentication.
                    answer(0x83, sequence, new byte[0]);
                }
            } else {
                answer(0x83, sequence, data);
            }
        }

        private static byte[] authReply(int step) {
            return new byte[] {(byte) 0xE1, 0x00, 0x00, (byte) step, 0x00};
        }

        private void answer(int type, byte sequence, byte[] data) throws Exception {
            byte[] ccid = new byte[7 + data.length];
            ccid[0] = (byte) type;
            ccid[1] = (byte) (data.length >> 8);
            ccid[2] = (byte) data.length;
            ccid[4] = sequence;
            System.arraycopy(data, 0, ccid, 7, data.length);
            // Bytes 3 and 5 stay zero, so they add nothing to the checksum. The checksum is
            // written after the data copy because it covers the data too.
            ccid[6] = (byte) (xor(ccid, 0, 6) ^ xor(data, 0, data.length));
            if (sessionKey != null) {
                // Encrypted replies are padded first, so the frame length becomes a multiple of
                // the AES block.
                ccid = aes(Cipher.ENCRYPT_MODE, sessionKey, pad(ccid));
            }
            byte[] frame = new byte[ccid.length + 5];
            frame[0] = 0x05;
            frame[1] = (byte) (ccid.length >> 8);
            frame[2] = (byte) ccid.length;
            System.arraycopy(ccid, 0, frame, 3, ccid.length);
            frame[frame.length - 2] = (byte) (xor(frame, 1, frame.length - 2) ^ (corrupt ? 1 : 0));
            frame[frame.length - 1] = 0x0A;
            // Replies go out on the characteristic GattPeer delivers to the reader.
            send(VENDOR_WRITE, frame);
        }
    }

    private static BluetoothGattService[] services() {
        return new BluetoothGattService[] {GattPeer.service(BATTERY, BATTERY_LEVEL),
                GattPeer.service(VENDOR, VENDOR_NOTIFY, VENDOR_WRITE)};
    }

    @Test
    public void authenticatesThenSendsApduEncrypted() {
        Acr1255uj1Reader reader = new Acr1255uj1Reader();
        Peer peer = new Peer(reader, KEY);
        // The value -1 stays in place if the listener never fires, so the assert on 0 also proves
        // authentication completed.
        int[] authentication = {-1};
        byte[][] answer = new byte[1][];
        // Authentication is started only once notifications are enabled, and the APDU is sent only
        // after authentication completes.
        reader.setOnEnableNotificationCompleteListener((r, result) -> r.authenticate(KEY));
        reader.setOnAuthenticationCompleteListener((r, error) -> {
            authentication[0] = error;
            r.transmitApdu(APDU);
        });
        reader.setOnResponseApduAvailableListener((r, response, error) -> answer[0] = response);

        peer.connect(services());

        assertEquals(0, authentication[0]);
        byte[] last = peer.frames.get(peer.frames.size() - 1);
        // The CCID message is 7 header bytes plus the 5-byte APDU, which is 12 bytes. Padding
        // takes it to 16, so the length byte reads 16.
        assertEquals(16, last[2]); // the 12-byte CCID message, padded to an AES block and encrypted
        assertArrayEquals(CARD_ANSWER, answer[0]);
    }

    @Test
    public void wrongMasterKeyFailsAuthentication() {
        Acr1255uj1Reader reader = new Acr1255uj1Reader();
        Peer peer = new Peer(reader, "FEDCBA9876543210".getBytes());
        int[] authentication = {-1};
        reader.setOnEnableNotificationCompleteListener((r, result) -> r.authenticate(KEY));
        reader.setOnAuthenticationCompleteListener((r, error) -> authentication[0] = error);

        peer.connect(services());

        // With mismatched keys, Peer sends an empty step-two reply and the reader reports error 8.
        assertEquals(8, authentication[0]);
    }

    @Test
    public void framesCcidCommandWithChecksumsAndDropsBadReplies() {
        Acr1255uj1Reader reader = new Acr1255uj1Reader();
        Peer peer = new Peer(reader, KEY);
        byte[][] answer = new byte[1][];
        reader.setOnEscapeResponseAvailableListener((r, response, error) -> answer[0] = response);
        peer.connect(services());

        peer.corrupt = true;
        reader.transmitEscapeCommand(new byte[] {1, 2, 3});
        GattPeer.idle();
        // Expected frame: length 10 (7+3); type 0x6B; data length 3; sequence 0; checksum
        // 0x6B^0x03^(1^2^3) = 0x68. The frame checksum is 0x00^0x0A^(XOR of the CCID bytes, 0) =
        // 0x0A, followed by the 0x0A terminator.
        assertArrayEquals(new byte[] {0x05, 0x00, 0x0A, 0x6B, 0x00, 0x03, 0x00, 0x00, 0x00, 0x68, 1, 2, 3, 0x0A, 0x0A},
                peer.frames.get(0));
        // The reply's frame checksum was corrupted, so no escape response may reach the listener.
        assertNull(answer[0]);

        // The next reply (sequence 1) is matched past the unanswered command.
        peer.corrupt = false;
        // The second command carries sequence 1. Its good reply must be delivered even though the
        // first command never got a valid answer.
        reader.transmitEscapeCommand(new byte[] {1, 2, 3});
        GattPeer.idle();
        assertArrayEquals(new byte[] {1, 2, 3}, answer[0]);
    }
}
