package com.braleren.s100;

/**
 * A binary command for the V9 GNSS chip: A0 A1, payload length (2 bytes big-endian), the payload
 * (its first byte is the message id), the XOR of the payload bytes, then 0D 0A.
 */
public class V9Command {
    byte[] parameters;

    public V9Command(byte[] payload) {
        parameters = new byte[payload.length + 7];
        parameters[0] = (byte) 0xA0;
        parameters[1] = (byte) 0xA1;
        parameters[2] = (byte) (payload.length >> 8);
        parameters[3] = (byte) payload.length;
        byte checksum = 0;
        for (int i = 0; i < payload.length; i++) {
            parameters[4 + i] = payload[i];
            checksum ^= payload[i];
        }
        parameters[payload.length + 4] = checksum;
        parameters[payload.length + 5] = 0x0D;
        parameters[payload.length + 6] = 0x0A;
    }
}
