/*
 * Tests the ACR3901U-S1 reader driver against a simulated peer over a Robolectric GATT link. The
 * peer checks the XOR checksum of each command frame and runs the two-step authentication with an
 * AES master key. It answers APDU and escape commands, wrapped in AES under the session key once
 * authentication has succeeded. Each test chains listeners on the reader so that one completed
 * step starts the next, then calls connect. connect runs the main looper until every posted
 * notification is handled, so the asserts see the finished exchange and the frames the peer
 * collected.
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
public class Acr3901us1ReaderTest {

    /**
     * The peer offers two services: the battery pair and the reader's three characteristics.
     * Replies go out as notifications on RESPONSE.
     */
    private static final UUID BATTERY = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID BATTERY_LEVEL = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID READER = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID CARD_STATUS = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID COMMAND = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID RESPONSE = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Sixteen ASCII bytes, so an AES-128 key. The wrong-key test gives the peer another 16-byte
     * key instead.
     */
    private static final byte[] KEY = "0123456789ABCDEF".getBytes();
    private static final byte[] APDU = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    // 20 bytes: the reply frame takes two notifications.
    private static final byte[] CARD_ANSWER = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08, 0x09,
            0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x12, (byte) 0x90, 0x00};

    /**
     * The ACR3901U-S1 side. Frame: command, length (low, high; counts the data and the checksum), data, XOR of all
     * before it. 0x70/0x71 authenticate, 0x72 carries an AES frame under the session key (answered by 0x22),
     * 0x6F APDU (answered by 0x11), 0x6B escape (answered by 0x15, echoed).
     */
    private static class Peer extends GattPeer {
        private final byte[] key;
        /**
         * Refilled on every 0x70 frame and compared on the following 0x71, so each authentication
         * uses a fresh challenge.
         */
        private final byte[] cardRandom = new byte[16];
        /**
         * Set only after a 0x71 frame passes, so a 0x72 frame needs a completed authentication
         * first.
         */
        private byte[] sessionKey;
        /**
         * When set, answer flips the low bit of each reply's checksum byte, so the length stays
         * valid and only the XOR check fails.
         */
        boolean corrupt;

        Peer(BluetoothReader reader, byte[] key) {
            super(reader);
            this.key = key;
        }

        @Override
        int frameLength(byte[] start) {
            // The length field counts the data plus the checksum, so adding the 3 header bytes
            // gives the whole frame. For example, 6B 04 00 … gives 3 + 4 = 7 bytes.
            return 3 + ((start[1] & 0xFF) | (start[2] & 0xFF) << 8);
        }

        @Override
        void onFrame(byte[] frame) throws Exception {
            // A bad checksum throws AssertionError out of the write callback and fails the test.
            assertEquals(xor(frame, 0, frame.length - 1), frame[frame.length - 1]);
            byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
            switch (frame[0]) {
            case 0x70:
                new SecureRandom().nextBytes(cardRandom);
                answer(frame(0x20, aes(Cipher.ENCRYPT_MODE, key, cardRandom)));
                break;
            case 0x71:
                // The peer recovers the two 16-byte blocks by encrypting, so it expects the reader
                // to have run them through AES decryption with the same key.
                byte[] randoms = aes(Cipher.ENCRYPT_MODE, key, data); // reader random, card random
                // The second block must equal this peer's challenge; otherwise the peer answers
                // 0xA1 with data byte 1.
                if (Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), cardRandom)) {
                    // The reader random, encrypted, lets the reader check that the peer holds the
                    // same key.
                    answer(frame(0x21, aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(randoms, 16))));
                    // Eight bytes of the card random followed by eight of the reader random give a
                    // 16-byte AES key.
                    sessionKey = concat(Arrays.copyOf(cardRandom, 8), Arrays.copyOf(randoms, 8));
                } else {
                    answer(frame(0xA1, new byte[] {1}));
                }
                break;
            case 0x72:
                byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
                // Cuts off the 0xFF padding using the inner frame's own length field. For example,
                // a 7-byte escape frame arrives padded to 16 bytes.
                inner = Arrays.copyOf(inner, frameLength(inner));
                // For the APDU, the 0x11 reply is 24 bytes, padded to 32, so the 0x22 frame is 36
                // bytes and goes out as two notifications of 20 and 16 bytes.
                answer(frame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, pad(reply(inner)))));
                break;
            default:
                // Frames sent before authentication, as in the escape test, get an unencrypted
                // reply.
                answer(reply(frame));
            }
        }

        private byte[] reply(byte[] frame) {
            byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
            // Any command other than 0x6F is answered as an escape, echoing its data.
            return frame[0] == 0x6F ? frame(0x11, CARD_ANSWER) : frame(0x15, data);
        }

        private void answer(byte[] frame) {
            if (corrupt) {
                frame[frame.length - 1] ^= 1;
            }
            send(RESPONSE, frame);
        }

        private static byte[] frame(int command, byte[] data) {
            byte[] frame = new byte[data.length + 4];
            frame[0] = (byte) command;
            frame[1] = (byte) (data.length + 1);
            // The length is little-endian. Echoing 01 02 03 gives 15 04 00 01 02 03 11, since
            // 0x15^0x04^1^2^3 = 0x11.
            frame[2] = (byte) ((data.length + 1) >> 8);
            System.arraycopy(data, 0, frame, 3, data.length);
            frame[frame.length - 1] = xor(frame, 0, frame.length - 1);
            return frame;
        }
    }

    /**
     * Every characteristic gets read, write and notify properties and a client-config descriptor
     * through GattPeer.service.
     */
    private static BluetoothGattService[] services() {
        return new BluetoothGattService[] {GattPeer.service(BATTERY, BATTERY_LEVEL),
                GattPeer.service(READER, CARD_STATUS, COMMAND, RESPONSE)};
    }

    @Test
    public void authenticatesThenSendsApduEncrypted() {
        Acr3901us1Reader reader = new Acr3901us1Reader();
        Peer peer = new Peer(reader, KEY);
        // -1 marks that the authentication listener has not run yet.
        int[] authentication = {-1};
        byte[][] answer = new byte[1][];
        // Enabling notifications starts authentication, and a completed authentication sends the
        // APDU. The whole chain runs inside connect.
        reader.setOnEnableNotificationCompleteListener((r, result) -> r.authenticate(KEY));
        reader.setOnAuthenticationCompleteListener((r, error) -> {
            authentication[0] = error;
            r.transmitApdu(APDU);
        });
        reader.setOnResponseApduAvailableListener((r, response, error) -> answer[0] = response);

        peer.connect(services());

        assertEquals(0, authentication[0]);
        // The last frame the reader wrote must be 0x72, which shows the APDU went out encrypted.
        assertEquals(0x72, peer.frames.get(peer.frames.size() - 1)[0]);
        assertArrayEquals(CARD_ANSWER, answer[0]);
    }

    @Test
    public void wrongMasterKeyFailsAuthentication() {
        Acr3901us1Reader reader = new Acr3901us1Reader();
        Peer peer = new Peer(reader, "FEDCBA9876543210".getBytes());
        int[] authentication = {-1};
        reader.setOnEnableNotificationCompleteListener((r, result) -> r.authenticate(KEY));
        reader.setOnAuthenticationCompleteListener((r, error) -> authentication[0] = error);

        peer.connect(services());

        // The test expects the reader to report error code 8 when the keys differ.
        assertEquals(8, authentication[0]);
    }

    @Test
    public void framesCommandWithXorChecksumAndDropsBadReplies() {
        Acr3901us1Reader reader = new Acr3901us1Reader();
        Peer peer = new Peer(reader, KEY);
        byte[][] answer = new byte[1][];
        reader.setOnEscapeResponseAvailableListener((r, response, error) -> answer[0] = response);
        peer.connect(services());

        peer.corrupt = true;
        reader.transmitEscapeCommand(new byte[] {1, 2, 3});
        // The peer's answers are posted to the looper, so nothing reaches the reader until idle
        // runs them.
        GattPeer.idle();
        // No authentication happens here, so the escape goes out in plain form. Its checksum is
        // 0x6B^0x04^1^2^3 = 0x6F.
        assertArrayEquals(new byte[] {0x6B, 0x04, 0x00, 1, 2, 3, 0x6F}, peer.frames.get(0));
        // A reply whose checksum fails never reaches the listener.
        assertNull(answer[0]);

        peer.corrupt = false;
        reader.transmitEscapeCommand(new byte[] {1, 2, 3});
        GattPeer.idle();
        assertArrayEquals(new byte[] {1, 2, 3}, answer[0]);
    }
}
