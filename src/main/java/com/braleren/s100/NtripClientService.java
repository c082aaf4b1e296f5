package com.braleren.s100;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rover's foreground service: the Bluetooth link of SendCommandService to the receiver, whose NMEA
 * it reports to the clients and posts as mock locations, and an NTRIP v1 client (prefs ntripcasterip,
 * ntripcasterport, ntripstream, ntripusername, ntrippassword) that sends the receiver's GGA upstream and
 * writes the caster's RTCM to the receiver.
 * To the clients: 3 status (a Bundle with "fix", or one constellation's satellite keys), 18 / 4 the byte
 * counts from the receiver / the caster (arg1), 5 connected to the caster (arg1 its port), 16 the caster
 * went away, 17 mock location is not allowed, plus the 205 and 0 of SendCommandService. From them: the
 * SendCommandService messages, but 3 asks for the last status. The caster part is RunCaster, which a
 * subclass without a caster overrides.
 */
public class NtripClientService extends SendCommandService {

    static final String CHANNEL_ID = "ntrip_client";
    private static boolean running;

    final Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                if (status != null)
                    SendStatus(status);
            } else {
                handler.handleMessage(msg);
            }
        }
    });
    Thread casterThread;
    volatile Socket caster;
    /** The receiver's last GGA sentence, for the caster. */
    volatile String gga;
    volatile String casterInfo = "Connecting to the caster";
    /** Ends the keys of the caster prefs: "_vrs" for the VRS caster. */
    String casterPrefs = "";
    Bundle status;
    int roverBytes;
    int casterBytes;
    final StringBuilder line = new StringBuilder();
    final ByteArrayOutputStream rtcm = new ByteArrayOutputStream();
    double heading;
    double speedKmh;
    double[] baseEcef;
    LLA base;
    boolean mockAdded;
    boolean mockRefused;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        getSystemService(NotificationManager.class).createNotificationChannel(
                NewerApi.newNotificationChannel(CHANNEL_ID, getString(R.string.ntrip_client), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.ntrip_client))
                .setSmallIcon(R.drawable.rover_ntrip_client_img)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            NewerApi.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        if (casterThread == null) {
            casterThread = new Thread(this::RunCaster, "NtripClientService");
            casterThread.start();
        }
        return clientMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
        try {
            if (caster != null)
                caster.close();
        } catch (IOException ignored) {
        }
        if (mockAdded)
            getSystemService(LocationManager.class).removeTestProvider(LocationManager.GPS_PROVIDER);
    }

    /**
     * The NTRIP v1 client: GET /mount with Basic auth, then the caster's bytes go to the receiver and
     * each new GGA goes up. When the caster goes away the clients get 16 and it tries again in 5 s; a
     * refused login ends it.
     */
    void RunCaster() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String host = prefs.getString("ntripcasterip" + casterPrefs, "");
        String mount = prefs.getString("ntripstream" + casterPrefs, "");
        String login = prefs.getString("ntripusername" + casterPrefs, "") + ":" + prefs.getString("ntrippassword" + casterPrefs, "");
        while (!stopped) {
            try (Socket socket = new Socket()) {
                caster = socket;
                int port = Integer.parseInt(prefs.getString("ntripcasterport" + casterPrefs, "2101"));
                socket.connect(new InetSocketAddress(host, port), 10000);
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                out.write(("GET /" + mount + " HTTP/1.0\r\nUser-Agent: NTRIP S100\r\nAuthorization: Basic "
                        + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP) + "\r\n\r\n").getBytes());
                InputStream in = socket.getInputStream();
                String reply = ReadLine(in);
                if (!reply.startsWith("ICY 200")) {
                    casterInfo = reply.contains("401") ? "Bad username or password" : "Caster refused: " + reply;
                    return;
                }
                casterInfo = "Connected to " + host + "/" + mount;
                handler.post(() -> SendCount(5, port));
                socket.setSoTimeout(1000);
                byte[] buffer = new byte[1024];
                String sent = null;
                while (!stopped) {
                    String last = CasterGga();
                    if (last != null && !last.equals(sent)) {
                        out.write(last.getBytes());
                        sent = last;
                    }
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (n < 0)
                        break;
                    byte[] chunk = Arrays.copyOf(buffer, n);
                    handler.post(() -> FromCaster(chunk));
                }
            } catch (IOException | RuntimeException e) {
                Log.d("NtripClientService", e.toString());
            }
            if (stopped)
                return;
            casterInfo = "The caster went away";
            handler.post(() -> SendToClients(16, null));
            SystemClock.sleep(5000);
            if (!Reconnect())
                return;
        }
    }

    /** The GGA sentence for the caster: the receiver's own. */
    String CasterGga() {
        return gga;
    }

    /** Whether RunCaster connects again, 5 s after the caster went away; else it ends there. */
    boolean Reconnect() {
        return true;
    }

    private static String ReadLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            sb.append((char) c);
        return sb.toString().trim();
    }

    /** The caster's bytes: to the receiver, counted (4), logged, and searched for the base position. */
    void FromCaster(byte[] chunk) {
        Write(chunk);
        casterBytes += chunk.length;
        SendCount(4, casterBytes);
        SaveDebug("is_debug_wifi", "debug_wifi_file", chunk);
        ParseRtcm(chunk);
    }

    /** The receiver's bytes: counted (18), logged, and split into NMEA sentences. */
    @Override
    void Received(byte[] chunk) {
        roverBytes += chunk.length;
        SendCount(18, roverBytes);
        SaveDebug("is_debug_bt", "debug_bt_file", chunk);
        for (byte b : chunk) {
            if (b == '$')
                line.setLength(0);
            if (b == '\n') {
                Nmea(line.toString().trim());
                line.setLength(0);
            } else {
                line.append((char) b);
            }
        }
    }

    /** Appends to the raw log named by pref file (root of PolarisGNSS) while pref flag is set. */
    void SaveDebug(String flag, String file, byte[] data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(flag, false))
            AlUtility.SaveFileChunk(this, AlUtility.SpecFolder.PolarisGNSS, prefs.getString(file, ""), true, data, data.length);
    }

    /** One sentence with its checksum checked; GGA, RMC and GSV are read. */
    void Nmea(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (!sentence.startsWith("$") || star < 6)
            return;
        int checksum = 0;
        for (int i = 1; i < star; i++)
            checksum ^= sentence.charAt(i);
        if (!sentence.substring(star + 1).equalsIgnoreCase(String.format("%02X", checksum)))
            return;
        String[] f = sentence.substring(1, star).split(",", -1);
        String type = f[0].substring(2);
        if (type.equals("GGA") && f.length >= 15)
            Gga(sentence, f);
        else if (type.equals("RMC") && f.length >= 9)
            Rmc(f);
        else if (type.equals("GSV") && f.length >= 4)
            Gsv(f);
    }

    /** A position: the status Bundle to the clients, and a mock location when there is a fix. */
    void Gga(String sentence, String[] f) {
        gga = sentence + "\r\n";
        int quality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
        Bundle b = new Bundle();
        b.putString("fix", quality == 1 ? "GPS" : quality == 2 ? "DGPS" : quality == 4 ? "Fixed RTK" : quality == 5 ? "Float RTK" : "Invalid");
        b.putString("info1", casterInfo);
        b.putString("info4", String.format(Locale.US, "%.1f", heading));
        b.putString("info5", "Satellites: " + f[7] + ", HDOP: " + f[8]);
        b.putString("info6", String.format(Locale.US, "%.1f km/h", speedKmh));
        b.putString("rtk_age", f[13].isEmpty() ? "" : f[13] + " s");
        if (base != null) {
            b.putString("base_latitude", String.format(Locale.US, "%.9f", base.getLat()));
            b.putString("base_longitude", String.format(Locale.US, "%.9f", base.getLon()));
            b.putString("base_altitude", String.format(Locale.US, "%.3f", base.getAltitude().getValue()));
        }
        if (!f[2].isEmpty() && !f[4].isEmpty() && !f[9].isEmpty()) {
            double lat = Degrees(f[2], f[3].equals("S"));
            double lon = Degrees(f[4], f[5].equals("W"));
            double msl = Double.parseDouble(f[9]);
            double height = msl + (f[11].isEmpty() ? 0 : Double.parseDouble(f[11]));
            b.putString("latitude", String.format(Locale.US, "%.9f", lat));
            b.putString("longitude", String.format(Locale.US, "%.9f", lon));
            b.putString("infoAlt", String.format(Locale.US, "%.3f", height));
            b.putString("infoMslAlt", String.format(Locale.US, "%.3f", msl));
            if (baseEcef != null) {
                double[] rover = Ecef(lat, lon, height);
                b.putString("baseline_length", String.format(Locale.US, "%.3f m", Math.sqrt(Math.pow(rover[0] - baseEcef[0], 2)
                        + Math.pow(rover[1] - baseEcef[1], 2) + Math.pow(rover[2] - baseEcef[2], 2))));
            }
            if (quality > 0)
                PostMockLocation(lat, lon, height, (float) (Double.parseDouble(f[8]) * (quality == 4 ? 0.01 : quality == 5 ? 0.2 : 3)));
        }
        status = b;
        SendStatus(b);
    }

    /** ddmm.mmmm (or dddmm.mmmm) as signed decimal degrees. */
    private static double Degrees(String value, boolean negative) {
        int dot = value.indexOf('.');
        double degrees = Integer.parseInt(value.substring(0, dot - 2)) + Double.parseDouble(value.substring(dot - 2)) / 60;
        return negative ? -degrees : degrees;
    }

    /** WGS84 geodetic position to ECEF metres. */
    private static double[] Ecef(double lat, double lon, double height) {
        double e2 = 6.69437999014e-3;
        double sinLat = Math.sin(Math.toRadians(lat));
        double cosLat = Math.cos(Math.toRadians(lat));
        double n = 6378137.0 / Math.sqrt(1 - e2 * sinLat * sinLat);
        return new double[]{(n + height) * cosLat * Math.cos(Math.toRadians(lon)),
                (n + height) * cosLat * Math.sin(Math.toRadians(lon)), (n * (1 - e2) + height) * sinLat};
    }

    /** Course and speed over ground, for the next status. */
    void Rmc(String[] f) {
        speedKmh = f[7].isEmpty() ? 0 : Double.parseDouble(f[7]) * 1.852;
        heading = f[8].isEmpty() ? 0 : Double.parseDouble(f[8]);
    }

    /**
     * One GSV sentence of a constellation (talker GP, GB or BD, GL, GA): its first clears the chart's
     * satellites, each satellite with an SNR is added, its last draws the chart.
     */
    void Gsv(String[] f) {
        String talker = f[0].substring(0, 2);
        String key = talker.equals("GP") ? "gps" : talker.equals("GB") || talker.equals("BD") ? "bd"
                : talker.equals("GL") ? "glo" : talker.equals("GA") ? "gali" : null;
        if (key == null)
            return;
        Bundle b = new Bundle();
        if (f[2].equals("1")) {
            b.putString("clear_id_snr_" + key, "yes");
            SendStatus(b);
        }
        for (int i = 4; i + 3 < f.length; i += 4) {
            if (f[i].isEmpty() || f[i + 3].isEmpty())
                continue;
            b = new Bundle();
            b.putInt("id_" + key, Integer.parseInt(f[i]));
            b.putInt("snr_" + key, Integer.parseInt(f[i + 3]));
            SendStatus(b);
        }
        if (f[2].equals(f[1])) {
            b = new Bundle();
            b.putString("draw_bar_chart_" + key, "yes");
            SendStatus(b);
        }
    }

    /** Takes the RTCM 3 frames off the caster's stream; a 1005 or 1006 gives the base position. */
    void ParseRtcm(byte[] chunk) {
        rtcm.write(chunk, 0, chunk.length);
        byte[] b = rtcm.toByteArray();
        int pos = 0;
        while (b.length - pos >= 6) {
            if (b[pos] != (byte) 0xD3 || (b[pos + 1] & 0xFC) != 0) {
                pos++;
                continue;
            }
            int total = ((b[pos + 1] & 0x03) << 8 | (b[pos + 2] & 0xFF)) + 6;
            if (b.length - pos < total)
                break;
            int type = (int) SignedBits(b, pos + 3, 0, 12) & 0xFFF;
            if ((type == 1005 || type == 1006) && total >= 25) {
                // ECEF X, Y and Z in 0.1 mm, at payload bits 34, 74 and 114.
                baseEcef = new double[]{SignedBits(b, pos + 3, 34, 38) * 0.0001,
                        SignedBits(b, pos + 3, 74, 38) * 0.0001, SignedBits(b, pos + 3, 114, 38) * 0.0001};
                ECEF ecef = new ECEF();
                ecef.setXPosition(new DistanceMetric(baseEcef[0], DistanceMetric.Unit.METERS));
                ecef.setYPosition(new DistanceMetric(baseEcef[1], DistanceMetric.Unit.METERS));
                ecef.setZPosition(new DistanceMetric(baseEcef[2], DistanceMetric.Unit.METERS));
                base = ecef.asLLA();
            }
            pos += total;
        }
        rtcm.reset();
        rtcm.write(b, pos, b.length - pos);
    }

    /** The two's complement number in bits offset..offset+length-1 of the bytes from start. */
    private static long SignedBits(byte[] b, int start, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++)
            value = value << 1 | (b[start + i / 8] >> (7 - i % 8) & 1);
        return value << (64 - length) >> (64 - length);
    }

    /** Posts the fix as the GPS provider's mock location; 17 (once) when mock location is not allowed. */
    void PostMockLocation(double lat, double lon, double height, float accuracy) {
        if (getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            if (!mockRefused)
                SendToClients(17, null);
            mockRefused = true;
            return;
        }
        LocationManager locationManager = getSystemService(LocationManager.class);
        if (!mockAdded) {
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            mockAdded = true;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(height);
        location.setSpeed((float) (speedKmh / 3.6));
        location.setBearing((float) heading);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
    }

    void SendStatus(Bundle bundle) {
        for (Messenger client : new ArrayList<>(clients))
            Send(client, 3, bundle);
    }

    void SendCount(int what, int count) {
        for (Messenger client : new ArrayList<>(clients)) {
            try {
                client.send(Message.obtain(null, what, count, 0));
            } catch (RemoteException e) {
                clients.remove(client);
            }
        }
    }
}
