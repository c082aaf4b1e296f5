/*
 * Stand-in for the S100 receiver (a device): it plays the receiver's ESP32 and V9 GNSS chip on the
 * Bluetooth socket that Robolectric's shadow device hands out, checking each frame it is sent and
 * computing its answers. While linked it sends NMEA at 1 Hz from its own position, with a GPS fix
 * that becomes RTK fixed while RTCM 3 frames (CRC checked) reach it, or its radio gives corrections.
 * It keeps a small store of logs (listing, erase, and sending them over
 * loopback to the app's port 9000 once its Wi-Fi is on), restarts on 13/1 (the link drops for REBOOT_MS),
 * and fetches its firmware from the app's port 5000 when switched to Wi-Fi for an upgrade.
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
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class S100Receiver {
    public static final String NAME = "S100_0001";
    public static final String MAC = "00:11:22:33:44:55";
    /** The ESP32 firmware version: major, minor, patch, build. */
    public final byte[] esp32Version = {1, 2, 0, 3};
    /** Runs as an RTK base (its saved mode): then it sends RTCM 3 by itself, 1005 once a second. */
    public volatile boolean base;
    /** Takes corrections from its own radio: RTK fixed as while RTCM 3 reaches it over the link. */
    public volatile boolean radioCorrections;
    /** The RTK mode set by 0x6A 0x06: mode, operational function and their parameters. */
    private byte[] rtkMode = new byte[35];
    private volatile byte[] loggingStatus = {0, 'B'};
    private static final int FREE_SPACE = 1 << 30;
    /** Answers the free-space query. */
    public volatile boolean answersFreeSpace = true;
    /** GPS, GLONASS, Galileo and BeiDou, as the constellation query's bits. */
    private static final byte CONSTELLATIONS = 0x0F;
    /** The base's ECEF position in metres (WGS84; about 25.033 N, 121.5654 E, 50 m). */
    public final double[] baseEcef = {-3026980.8609, 4926951.4041, 2682408.1951};
    /** Where the antenna is: WGS84 degrees, height above mean sea level and the geoid's separation (m). */
    public final double latitude = 22.302711, longitude = 114.177216, altitude = 30.0, separation = -2.5;
    /** The sky per constellation: id, elevation, azimuth, SNR. */
    private static final int[][] GPS = {{2, 45, 120, 44}, {5, 60, 40, 47}, {12, 30, 200, 40}, {15, 72, 300, 48}, {24, 20, 90, 36}, {29, 50, 250, 45}};
    private static final int[][] BEIDOU = {{6, 55, 180, 43}, {14, 35, 60, 41}, {21, 65, 280, 46}, {26, 25, 140, 38}, {33, 40, 330, 42}};
    private static final int[][] GLONASS = {{65, 50, 100, 42}, {72, 30, 220, 39}, {80, 60, 320, 44}, {81, 15, 20, 33}};
    private static final int[][] GALILEO = {{3, 40, 80, 43}, {8, 55, 190, 45}, {13, 25, 290, 37}, {26, 70, 10, 47}};
    private long nextEpoch, lastBaseRtcm;
    private long lastRtcm;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private BluetoothSocket socket;
    private boolean wasConnected;
    private volatile boolean running = true;
    private final Thread thread = new Thread(this::Run, "S100Receiver");
    static final int REBOOT_MS = 5000;
    /** A log: its name in the 21-character form (type letter B or R, "yyyy/MM/dd HH:mm:ss", format letter R for RTCM). */
    private record Log(String name, String remark, byte[] content) {
    }
    private final List<Log> logs = new CopyOnWriteArrayList<>();
    private volatile long rebootAt;
    private volatile long bootedAt;
    private volatile boolean wifiOn;
    /** At most this many bytes of a log are sent; then the receiver drops the Wi-Fi link. */
    public volatile int logBytesSent = Integer.MAX_VALUE;
    /** The firmware fetched whole from the app at the last upgrade, or null. */
    public volatile byte[] firmware;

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
        wifiOn = false;
    }

    /** Records a log, as logging on the receiver would. */
    public void AddLog(String name, String remark, byte[] content) {
        logs.add(new Log(name, remark, content));
    }

    public int LogCount() {
        return logs.size();
    }

    private void Run() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                if (System.currentTimeMillis() < bootedAt) {
                    Thread.sleep(5);
                    continue;
                }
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
            } else if (b.length - pos >= 6 && b[pos] == (byte) 0xD3 && (b[pos + 1] & 0xFC) == 0) {
                int total = 6 + ((b[pos + 1] & 0x03) << 8 | (b[pos + 2] & 0xFF));
                if (b.length - pos < total)
                    break;
                if (Crc24q(b, pos, total - 3) == ((b[pos + total - 3] & 0xFF) << 16 | (b[pos + total - 2] & 0xFF) << 8 | (b[pos + total - 1] & 0xFF)))
                    lastRtcm = System.currentTimeMillis();
                pos += total;
            } else if (b.length - pos >= 13 || (b[pos] != 0x73 && b[pos] != (byte) 0xA0 && b[pos] != (byte) 0xD3)) {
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
            case 9: // log count
                return new byte[]{(byte) (logs.size() >> 8), (byte) logs.size()};
            case 10: // log size
            case 11: // log name and remark
                int index = payload.length == 2 ? (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF) : -1;
                if (index < 0 || index >= logs.size())
                    return null;
                Log log = logs.get(index);
                int size = log.content().length;
                if (major == 10)
                    return new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size};
                return (log.name() + log.remark()).getBytes(StandardCharsets.US_ASCII);
            case 21: // did the last upgrade get the whole firmware
                return new byte[]{(byte) (firmware != null ? 1 : 0)};
            case 8: // logging status: on or off, and whose ('B'ase or 'R'over)
                return loggingStatus.clone();
            case 14: // free space on the log storage
                return !answersFreeSpace ? null : new byte[]{(byte) (FREE_SPACE >> 24), (byte) (FREE_SPACE >> 16), (byte) (FREE_SPACE >> 8), (byte) FREE_SPACE};
        }
        return null;
    }

    /** Carries out an ESP32 command that sets something. */
    private void Esp32Set(int major, byte[] payload) {
        switch (major) {
            case 3: // Wi-Fi on for the log download
                wifiOn = true;
                Background(this::SendLogs);
                break;
            case 12: // erase all logs
                logs.clear();
                break;
            case 13: // restart, once the acknowledgement is out
                rebootAt = System.currentTimeMillis() + 100;
                break;
            case 18: // Wi-Fi on for the firmware upgrade
                firmware = null;
                wifiOn = true;
                Background(this::FetchFirmware);
                break;
            case 19: // Wi-Fi off
                wifiOn = false;
                break;
            case 7: // log start (1) or stop (0), and whose
                if (payload.length >= 2)
                    loggingStatus = new byte[]{payload[0], payload[1]};
                break;
        }
    }

    /** Called about every 5 ms: what the receiver sends by itself. */
    private void Tick() throws IOException {
        if (rebootAt != 0 && System.currentTimeMillis() >= rebootAt) {
            // The link drops; the next one is taken once the receiver has started again.
            rebootAt = 0;
            wifiOn = false;
            bootedAt = System.currentTimeMillis() + REBOOT_MS;
            shadowOf(socket).getInputStreamFeeder().close();
            socket.close();
            return;
        }
        if (base && System.currentTimeMillis() - lastBaseRtcm >= 1000) {
            lastBaseRtcm = System.currentTimeMillis();
            // 1005: station 0, ITRF year 0, GPS only, a reference station, ECEF in 0.0001 m.
            Send(RtcmFrame(new int[]{12, 12, 6, 1, 1, 1, 1, 38, 1, 1, 38, 2, 38}, new long[]{1005, 0, 0, 1, 0, 0, 1,
                    Math.round(baseEcef[0] * 10000), 0, 0, Math.round(baseEcef[1] * 10000), 0, Math.round(baseEcef[2] * 10000)}));
        }
        long now = System.currentTimeMillis();
        if (radioCorrections)
            lastRtcm = now;
        if (now < nextEpoch)
            return;
        nextEpoch = now + 1000;
        SimpleDateFormat utc = new SimpleDateFormat("HHmmss.00,ddMMyy", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] time = utc.format(new Date(now)).split(",");
        String position = Angle(latitude, 2) + (latitude < 0 ? ",S," : ",N,") + Angle(longitude, 3) + (longitude < 0 ? ",W" : ",E");
        boolean rtk = lastRtcm > 0 && now - lastRtcm < 30000;
        StringBuilder used = new StringBuilder();
        for (int i = 0; i < 12; i++)
            used.append(i < GPS.length ? String.format(Locale.US, "%02d,", GPS[i][0]) : ",");
        Send((Sentence("GPRMC," + time[0] + ",A," + position + ",0.00,0.0," + time[1] + ",,,A")
                + Sentence(String.format(Locale.US, "GNGGA,%s,%s,%d,%02d,0.8,%.3f,M,%.3f,M,%s,%s", time[0], position, rtk ? 4 : 1,
                GPS.length + BEIDOU.length + GLONASS.length + GALILEO.length, altitude, separation,
                rtk ? String.format(Locale.US, "%.1f", (now - lastRtcm) / 1000.0) : "", rtk ? "0000" : ""))
                + Sentence("GNGSA,A,3," + used + "1.4,0.8,1.1")
                + Gsv("GP", GPS) + Gsv("GB", BEIDOU) + Gsv("GL", GLONASS) + Gsv("GA", GALILEO)).getBytes(StandardCharsets.US_ASCII));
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
        int crc = Crc24q(frame, 0, n + 3);
        frame[n + 3] = (byte) (crc >> 16);
        frame[n + 4] = (byte) (crc >> 8);
        frame[n + 5] = (byte) crc;
        return frame;
    }

    /** Degrees as NMEA's d..dmm.mmmmmmm with the given number of degree digits. */
    private static String Angle(double degrees, int digits) {
        double a = Math.abs(degrees);
        return String.format(Locale.US, "%0" + digits + "d%010.7f", (int) a, (a - (int) a) * 60);
    }

    private static String Gsv(String talker, int[][] sky) {
        StringBuilder out = new StringBuilder();
        int count = (sky.length + 3) / 4;
        for (int i = 0; i < count; i++) {
            StringBuilder s = new StringBuilder(talker + "GSV," + count + "," + (i + 1) + "," + sky.length);
            for (int j = i * 4; j < Math.min(sky.length, i * 4 + 4); j++)
                s.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", sky[j][0], sky[j][1], sky[j][2], sky[j][3]));
            out.append(Sentence(s.toString()));
        }
        return out.toString();
    }

    private static String Sentence(String body) {
        int checksum = 0;
        for (char c : body.toCharArray())
            checksum ^= c;
        return "$" + body + String.format("*%02X\r\n", checksum);
    }

    /** The CRC-24Q of RTCM 3 over length bytes from start. */
    static int Crc24q(byte[] b, int start, int length) {
        int crc = 0;
        for (int i = start; i < start + length; i++) {
            crc ^= (b[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0)
                    crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    private static void Background(Runnable job) {
        Thread wifi = new Thread(job, "S100ReceiverWifi");
        wifi.setDaemon(true);
        wifi.start();
    }

    /** Connects to the app's port 9000 over loopback and sends each log it is asked for with 0x8002/2. */
    private void SendLogs() {
        while (wifiOn) {
            try (Socket app = new Socket(InetAddress.getLoopbackAddress(), 9000)) {
                DataInputStream in = new DataInputStream(app.getInputStream());
                while (wifiOn) {
                    byte[] frame = new byte[9];
                    in.readFully(frame);
                    frame = Arrays.copyOf(frame, 13 + ((frame[7] & 0xFF) << 8 | (frame[8] & 0xFF)));
                    in.readFully(frame, 9, frame.length - 9);
                    byte[] payload = Arrays.copyOfRange(frame, 9, frame.length - 4);
                    int major = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
                    int index = payload.length == 2 ? (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF) : -1;
                    if (major == 0x8002 && frame[6] == 2 && Arrays.equals(frame, Esp32Frame(major, 2, payload)) && index >= 0 && index < logs.size()) {
                        byte[] content = logs.get(index).content();
                        app.getOutputStream().write(content, 0, Math.min(content.length, logBytesSent));
                        if (content.length > logBytesSent)
                            return;
                    }
                }
                return;
            } catch (IOException e) {
                Sleep(100);
            }
        }
    }

    /** Fetches /esp32_alpha2.bin from the app's port 5000 over loopback; keeps it only when all of it came. */
    private void FetchFirmware() {
        long end = System.currentTimeMillis() + 20000;
        while (wifiOn && firmware == null && System.currentTimeMillis() < end) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), 5000, "/esp32_alpha2.bin").openConnection();
                c.setConnectTimeout(1000);
                c.setReadTimeout(2000);
                byte[] body = c.getInputStream().readAllBytes();
                c.disconnect();
                if (c.getResponseCode() == 200 && body.length > 0 && body.length == c.getContentLengthLong())
                    firmware = body;
            } catch (IOException e) {
                Sleep(200);
            }
        }
    }

    private static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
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
        boolean hasSubId = (id >= 0x62 && id <= 0x6F || id == 0x7A) && payload.length > 1;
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
            case 0x02: // software version: kernel, ODM and revision, each as 0, major, minor, patch
                return payload.length == 2 ? new byte[]{(byte) 0x80, 1, 0, 2, 1, 0, 0, 1, 4, 2, 0, 24, 5, 1} : null;
            case 0x64:
                if (payload.length == 2 && payload[1] == 0x1A) // constellation query
                    return new byte[]{0x64, (byte) 0x8C, 0, CONSTELLATIONS};
                return null;
            case 0x6A:
                if (payload.length == 2 && payload[1] == 0x07) { // RTK mode query
                    byte[] output = new byte[41];
                    output[0] = 0x6A;
                    output[1] = (byte) 0x83;
                    System.arraycopy(rtkMode, 0, output, 2, rtkMode.length);
                    return output;
                }
                if (payload.length == 37 && payload[1] == 0x06) { // RTK mode: 0 rover, 1 base
                    rtkMode = Arrays.copyOfRange(payload, 2, payload.length);
                    base = payload[2] == 1;
                    return new byte[0];
                }
                return null;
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
