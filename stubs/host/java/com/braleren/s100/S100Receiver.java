/*
 * Stand-in for the S100 receiver (a device): it plays the receiver's ESP32 and V9 GNSS chip on the
 * Bluetooth socket that Robolectric's shadow device hands out, checking each frame it is sent and
 * computing its answers.
 */
package com.braleren.s100;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class S100Receiver {
    public static final String NAME = "S100_0001";
    public static final String MAC = "00:11:22:33:44:55";
    /** The ESP32 firmware version: major, minor, patch, build. */
    public final byte[] esp32Version = {1, 2, 0, 3};
    /** Runs as an RTK base (its saved mode): then it sends RTCM 3 by itself, 1005 once a second. */
    public volatile boolean base;
    /** The base's ECEF position in metres (WGS84; about 25.033 N, 121.5654 E, 50 m). */
    public final double[] baseEcef = {-3026980.8609, 4926951.4041, 2682408.1951};
    private long lastRtcm;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private BluetoothSocket socket;
    private boolean wasConnected;
    private volatile boolean running = true;
    private final Thread thread = new Thread(this::Run, "S100Receiver");

    /** Pairs the receiver with the default adapter (switched on) and starts playing it. */
    public static S100Receiver Start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        S100Receiver receiver = new S100Receiver();
        receiver.thread.setDaemon(true);
        receiver.thread.start();
        return receiver;
    }

    public void Stop() {
        running = false;
    }

    private void Run() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                if (socket == null || (wasConnected && !socket.isConnected()))
                    NewSocket();
                wasConnected |= socket.isConnected();
                ShadowBluetoothSocket shadow = shadowOf(socket);
                int n = shadow.getOutputStreamSink().available();
                if (n > 0) {
                    n = shadow.getOutputStreamSink().read(buffer, 0, Math.min(n, buffer.length));
                    input.write(buffer, 0, n);
                    Answer();
                } else {
                    Thread.sleep(5);
                }
                if (socket.isConnected())
                    Tick();
            } catch (IOException | InterruptedException e) {
                NewSocket();
            }
        }
    }

    /** Hands the next link a fresh socket: the shadow keeps one shared socket, and a closed one stays closed. */
    private void NewSocket() {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        wasConnected = false;
        input.reset();
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
    }

    /** Takes each whole frame off the input and answers it; NMEA text and noise are dropped. */
    private void Answer() throws IOException {
        byte[] b = input.toByteArray();
        int pos = 0;
        while (pos < b.length) {
            if (b.length - pos >= 13 && b[pos] == 0x73 && b[pos + 1] == 0x74 && b[pos + 2] == 0x72 && b[pos + 3] == 0x71) {
                int total = 13 + ((b[pos + 7] & 0xFF) << 8 | (b[pos + 8] & 0xFF));
                if (b.length - pos < total)
                    break;
                AnswerEsp32(Arrays.copyOfRange(b, pos, pos + total));
                pos += total;
            } else if (b.length - pos >= 7 && b[pos] == (byte) 0xA0 && b[pos + 1] == (byte) 0xA1) {
                int total = 7 + ((b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF));
                if (b.length - pos < total)
                    break;
                AnswerV9(Arrays.copyOfRange(b, pos, pos + total));
                pos += total;
            } else if (b.length - pos >= 13 || (b[pos] != 0x73 && b[pos] != (byte) 0xA0)) {
                pos++;
            } else {
                break;
            }
        }
        input.reset();
        input.write(b, pos, b.length - pos);
    }

    private void AnswerEsp32(byte[] frame) throws IOException {
        int major = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
        int minor = frame[6];
        byte[] payload = Arrays.copyOfRange(frame, 9, frame.length - 4);
        // A frame whose CRC does not check out is not answered.
        if (!Arrays.equals(frame, Esp32Frame(major, minor, payload)))
            return;
        byte[] data = minor == 2 ? Esp32Query(major, payload) : null;
        if (minor == 2 && data == null)
            return;
        if (minor != 2)
            Esp32Set(major, payload);
        Send(Esp32Frame(major, minor == 2 ? 4 : Common.ESP32_ACK, data == null ? new byte[0] : data));
    }

    /** The data that answers an ESP32 query, or null for a query the receiver does not know. */
    private byte[] Esp32Query(int major, byte[] payload) {
        switch (major) {
            case 5:
                return esp32Version;
        }
        return null;
    }

    /** Carries out an ESP32 command that sets something. */
    private void Esp32Set(int major, byte[] payload) {
    }

    /** Called about every 5 ms: what the receiver sends by itself. */
    private void Tick() throws IOException {
        if (base && System.currentTimeMillis() - lastRtcm >= 1000) {
            lastRtcm = System.currentTimeMillis();
            // 1005: station 0, ITRF year 0, GPS only, a reference station, ECEF in 0.0001 m.
            Send(RtcmFrame(new int[]{12, 12, 6, 1, 1, 1, 1, 38, 1, 1, 38, 2, 38}, new long[]{1005, 0, 0, 1, 0, 0, 1,
                    Math.round(baseEcef[0] * 10000), 0, 0, Math.round(baseEcef[1] * 10000), 0, Math.round(baseEcef[2] * 10000)}));
        }
    }

    /** An RTCM 3 frame: D3, 10-bit length, the fields packed MSB first, CRC-24Q. */
    private static byte[] RtcmFrame(int[] widths, long[] values) {
        int bits = 0;
        for (int w : widths)
            bits += w;
        int n = (bits + 7) / 8;
        byte[] frame = new byte[n + 6];
        frame[0] = (byte) 0xD3;
        frame[1] = (byte) (n >> 8);
        frame[2] = (byte) n;
        int pos = 24;
        for (int i = 0; i < widths.length; i++)
            for (int b = widths[i] - 1; b >= 0; b--, pos++)
                if ((values[i] >> b & 1) != 0)
                    frame[pos / 8] |= 0x80 >> (pos % 8);
        int crc = 0;
        for (int i = 0; i < n + 3; i++) {
            crc ^= (frame[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0)
                    crc ^= 0x1864CFB;
            }
        }
        frame[n + 3] = (byte) (crc >> 16);
        frame[n + 4] = (byte) (crc >> 8);
        frame[n + 5] = (byte) crc;
        return frame;
    }

    private void AnswerV9(byte[] frame) throws IOException {
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length - 3);
        byte checksum = 0;
        for (byte p : payload)
            checksum ^= p;
        int id = payload.length > 0 ? payload[0] & 0xFF : 0;
        byte[] output = payload.length > 0 && checksum == frame[frame.length - 3] && frame[frame.length - 2] == 0x0D
                && frame[frame.length - 1] == 0x0A ? V9Command(payload) : null;
        if (output == null) {
            Send(new V9Command(new byte[]{(byte) 0x84, (byte) id}).parameters);
            return;
        }
        boolean hasSubId = id >= 0x62 && id <= 0x6F && payload.length > 1;
        Send(new V9Command(hasSubId ? new byte[]{(byte) 0x83, (byte) id, payload[1]} : new byte[]{(byte) 0x83, (byte) id}).parameters);
        if (output.length > 0)
            Send(new V9Command(output).parameters);
    }

    /**
     * Carries out a V9 command: the payload of its output message, empty when it has none, or null
     * when the receiver does not understand it.
     */
    private byte[] V9Command(byte[] payload) {
        switch (payload[0]) {
            case 0x0E: // update rate
                return payload.length == 3 ? new byte[0] : null;
        }
        return null;
    }

    private static byte[] Esp32Frame(int major, int minor, byte[] payload) {
        return new Esp32Command.Esp32CommandData(major, (byte) minor, payload.length, payload).parameters;
    }

    private synchronized void Send(byte[] bytes) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /**
     * Robolectric's shadow device hands its shared socket out for the secure RFCOMM call only; this
     * shadow (named in robolectric.properties) hands the same socket out for the insecure call too.
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }
}
