package com.braleren.s100;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Sends frames to the receiver through a bound service and picks the replies out of the byte chunks
 * that the UI thread's handler appends to a response list (message 14). The getters run off the UI
 * thread and wait for at most RESPONSE_TIMEOUT_MS.
 *
 * The ESP32 answers a query (minor 2) with a data reply (minor 4) and acknowledges any other command
 * with a reply of the same major and minor ESP32_ACK, without payload.
 */
public class Common {

    /** The message that carries a frame (Bundle "data") for the service to write to the receiver. */
    public static final int MSG_SEND_TO_BT = 100;
    public static final byte ESP32_ACK = 3;
    static final int RESPONSE_TIMEOUT_MS = 3000;

    private static final byte V9_ACK = (byte) 0x83;
    private static final byte V9_NACK = (byte) 0x84;

    public static void SendCommandToBt(byte[] command, Messenger service, Messenger replyTo) {
        if (service == null)
            return;
        Message msg = Message.obtain(null, MSG_SEND_TO_BT);
        msg.replyTo = replyTo;
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", command);
        msg.setData(bundle);
        try {
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The whole reply frame with the command's major, or null on time-out. */
    public static byte[] GetEsp32Response(Esp32Command.Esp32CommandData command, ArrayList<Esp32Command.Esp32CommandData> list) {
        long end = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        do {
            for (byte[] frame : Frames(list)) {
                if (frame[0] == 0x73 && frame[4] == command.parameters[4] && frame[5] == command.parameters[5])
                    return frame;
            }
        } while (Pause(end));
        return null;
    }

    public static boolean GetEsp32ResponseAndVerifyItIsAck(Esp32Command.Esp32CommandData command, ArrayList<Esp32Command.Esp32CommandData> list) {
        byte[] response = GetEsp32Response(command, list);
        return response != null && response[6] == ESP32_ACK;
    }

    /** True on the V9 ACK of this command's id (and sub-id, where the ACK carries one); false on its NACK or time-out. */
    public static boolean GetV9ResponseAndVerifyItIsAck(V9Command command, ArrayList<Esp32Command.Esp32CommandData> list) {
        long end = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        do {
            for (byte[] frame : Frames(list)) {
                if (IsV9AckOrNack(frame) && frame[5] == command.parameters[4]
                        && (frame[3] < 3 || command.parameters[3] < 2 || frame[6] == command.parameters[5]))
                    return frame[4] == V9_ACK;
            }
        } while (Pause(end));
        return false;
    }

    /** {ack, output} after an ACK and its output message; {ack} or {nack} when no output came; empty on time-out. */
    public static ArrayList<byte[]> GetV9ResponseWithOutput(ArrayList<Esp32Command.Esp32CommandData> list) {
        ArrayList<byte[]> result = new ArrayList<>();
        long end = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
        do {
            result.clear();
            for (byte[] frame : Frames(list)) {
                if (frame[0] != (byte) 0xA0)
                    continue;
                if (result.isEmpty() && IsV9AckOrNack(frame)) {
                    result.add(frame);
                    if (frame[4] == V9_NACK)
                        return result;
                } else if (!result.isEmpty() && !IsV9AckOrNack(frame)) {
                    result.add(frame);
                    return result;
                }
            }
        } while (Pause(end));
        return result;
    }

    /** A byte count with thousands separators, e.g. "12345" gives "12,345". */
    public static String ReformNumer(String number) {
        return String.format("%,d", Long.parseLong(number));
    }

    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** The bytes of a hex string, or null when it is not one. */
    public static byte[] hexStrToByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static boolean IsV9AckOrNack(byte[] frame) {
        return frame[0] == (byte) 0xA0 && frame.length >= 9 && (frame[4] == V9_ACK || frame[4] == V9_NACK);
    }

    private static boolean Pause(long end) {
        if (System.currentTimeMillis() >= end)
            return false;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Joins the chunks received so far and splits them into whole ESP32 and V9 frames; NMEA text and
     * a frame not yet complete are left out.
     */
    static ArrayList<byte[]> Frames(ArrayList<Esp32Command.Esp32CommandData> list) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < list.size(); i++) {
            Esp32Command.Esp32CommandData chunk = list.get(i);
            if (chunk != null)
                joined.write(chunk.parameters, 0, chunk.parameters.length);
        }
        byte[] b = joined.toByteArray();
        ArrayList<byte[]> frames = new ArrayList<>();
        int pos = 0;
        while (pos < b.length) {
            int total = -1;
            if (pos + 9 <= b.length && b[pos] == 0x73 && b[pos + 1] == 0x74 && b[pos + 2] == 0x72 && b[pos + 3] == 0x71)
                total = 9 + ((b[pos + 7] & 0xFF) << 8 | (b[pos + 8] & 0xFF)) + 4;
            else if (pos + 4 <= b.length && b[pos] == (byte) 0xA0 && b[pos + 1] == (byte) 0xA1)
                total = 4 + ((b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF)) + 3;
            if (total < 0) {
                pos++;
                continue;
            }
            if (pos + total > b.length)
                break;
            byte[] frame = new byte[total];
            System.arraycopy(b, pos, frame, 0, total);
            frames.add(frame);
            pos += total;
        }
        return frames;
    }
}
