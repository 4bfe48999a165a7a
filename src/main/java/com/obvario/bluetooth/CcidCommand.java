package com.obvario.bluetooth;

/**
 * A CCID message sent to an ACR1255U-J1 reader and still waiting for its reply; the reply is matched to it by the
 * sequence number and handled according to the message type.
 */
class CcidCommand {

    private final byte messageType;
    private final byte sequence;

    /**
     * @param messageType the CCID message type sent (0x62 power on, 0x63 power off, 0x65 slot status, 0x6B escape,
     *            0x6F transfer block).
     * @param responseType the message type of the expected reply (0x80, 0x81, 0x83); replies are matched by sequence.
     * @param sequence the sequence number of the message.
     */
    CcidCommand(byte messageType, byte responseType, byte sequence) {
        this.messageType = messageType;
        this.sequence = sequence;
    }

    byte getMessageType() {
        return messageType;
    }

    byte getSequence() {
        return sequence;
    }
}
