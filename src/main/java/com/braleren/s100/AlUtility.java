/*
 * Static helpers used across the app: file access under per-purpose folders in the app's first
 * external media directory, number parsing and formatting, a firmware revision lookup on a remote
 * list, mock-location and permission prompts, and a WGS84 to UTM conversion. Every file helper
 * builds its path from GetAppRootPath plus the string that GetSpecFolder picks, so each one needs
 * a Context. Two static fields hold process-wide state: the shared preferences and the current
 * ESP32 version. They stay null and 0 until their setters run, and IsSupportedEsp32 and
 * GetCurrentEsp32VerString read the version.
 */
package com.braleren.s100;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class AlUtility {

    //Public Enums -------------------------------------------------------------------------------------------------------------------------------------------
    public enum OutputInfo {
        outInfoNone,
        outInfoRatio,
        outInfoLatitude,
        outInfoLongitude,
        outInfoHeading,
        outInfoSpeedMph,
        outInfoSpeedKmh,
        outInfoHdop,
        outInfoVdop,
        outInfoPdop,
        outInfoRtkAge,
        outInfoBaselineLength,
        outInfoAltitude,
        outInfoBaaeLat,
        outInfoBaaeLon,
        outInfoBaaeAlt,
        outInfoMslAltitude
    }

    /**
     * Filled in by GetDirFileList: path is set even when the folder can't be read, and list stays
     * null in that case.
     */
    public static class AlQryFileList {
        String path;
        String[] list;
    }

    public enum SpecFolder {
        CorrectionData,
        Logs,
        NtripClient,
        Stakeout,
        POI,
        PolarisGNSS
    }


    //Private Constants ---------------------------------------------------------------------------------------------------------------------------------

    private static final Integer MINIMUM_REQUIRED_ESP32_VER = 1000002;

    //Private Variables ---------------------------------------------------------------------------------------------------------------------------------
    private static SharedPreferences settings;

    /**
     * Returns 0 until SetCurrentEsp32Ver is called, so IsSupportedEsp32 reports false before then.
     */
    public static Integer GetCurrentEsp32Ver() {
        return currentEsp32Ver;
    }

    public static void SetCurrentEsp32Ver(Integer inCurrentEsp32Ver) {
        currentEsp32Ver = inCurrentEsp32Ver;
    }

    private static Integer currentEsp32Ver = 0;

    //Public Functions -------------------------------------------------------------------------------------------------------------------------------------

    public static SharedPreferences GetAppSharedPreferences() {
        // Null until SetAppSharedPreferences runs, so the app must call the setter before any
        // caller reads this.
        return settings;
    }

    public static void SetAppSharedPreferences(SharedPreferences inSet) {
        settings = inSet;
    }

    //Private Functions -------------------------------------------------------------------------------------------------------------------------------------
    private static String GetSpecFolder(SpecFolder sf) {
        // Each value starts with a slash, except PolarisGNSS, which maps to the app root itself.
        switch (sf) {
            case NtripClient:
                return "/NtripClient";
            case Logs:
                return "/Logs";
            case Stakeout:
                return "/Stakeout";
            case POI:
                return "/POI";
            case CorrectionData:
                return "/CorrectionData";
            case PolarisGNSS:
                return "";
        }
        return "/";
    }

    private static String GetAppRootPath(Context ctx) {
        // Only the first external media directory is used.
        return ctx.getExternalMediaDirs()[0].getAbsolutePath();
    }

    private static boolean GetDirFileList(String rootPath, SpecFolder sf, AlQryFileList fs) {
        try {
            // GetSpecFolder already begins with a slash, so the path holds a double separator,
            // which java.io.File collapses.
            String sfDirPath = rootPath + "/" + GetSpecFolder(sf);
            File f = new File(sfDirPath);
            // The path is recorded before the readability check so a caller can report which
            // folder failed.
            fs.path = f.getPath();
            if (!f.canRead()) return false;
            fs.list = f.list();
            return true;
        } catch (Exception e) {
            Log.d("GetDirFileList", Objects.requireNonNull(e.getMessage()));
        }
        return false;
    }

    public static boolean GetDirFileList(Context ctx, SpecFolder sf, AlQryFileList fs) {
        return GetDirFileList(GetAppRootPath(ctx), sf, fs);
    }

    public static boolean MakeDirectory(Context ctx, SpecFolder sf) {
        try {
            String sfDirPath = GetAppRootPath(ctx) + "/" + GetSpecFolder(sf);
            // mkdirs also returns false when the folder already exists, so false here does not
            // always mean failure.
            return new File(sfDirPath).mkdirs();
        } catch (Exception e) {
            Log.d("MakeDirectory", Objects.requireNonNull(e.getMessage()));
        }
        return false;
    }

    public static String GetFullFilePath(Context ctx, SpecFolder sf, String fileName) {
        try {
            // Unlike the other builders, this one adds no slash before the folder string, so the
            // result has single separators.
            return (GetAppRootPath(ctx) + GetSpecFolder(sf) + "/" + fileName);
        } catch (Exception e) {
            Log.d("MakeDirectory", Objects.requireNonNull(e.getMessage()));
        }
        return "";
    }

    public static File GetSpecFile(Context ctx, SpecFolder sf, String fileName) {
        return new File(GetAppRootPath(ctx) + "/" + GetSpecFolder(sf), fileName);

    }

    private static boolean SaveFileChunk(String rootPath, SpecFolder sf, String fileName, boolean append, byte[] data, int len) {
        try {
            String sfDirPath = rootPath + "/" + GetSpecFolder(sf);
            File directory = new File(sfDirPath);
            // A false result is only logged, because an existing folder also makes mkdirs return
            // false.
            boolean bMade = directory.mkdirs();
            if (!bMade) {
                Log.d("S100", "Folder already existed :" + sfDirPath);
            }
            File file = new File(directory, fileName);
            // With append true the bytes go to the end of the file; otherwise the file is
            // truncated first. Only the first len bytes of data are written.
            try (FileOutputStream f = new FileOutputStream(file, append)) {
                f.write(data, 0, len);
                f.flush();
            }
        } catch (Exception e) {
            Log.d("S100", Objects.requireNonNull(e.getMessage()));
            return false;
        }
        return true;
    }

    public static boolean SaveFileChunk(Context ctx, SpecFolder sf, String fileName, boolean append, byte[] data, int len) {
        return SaveFileChunk(GetAppRootPath(ctx), sf, fileName, append, data, len);
    }

    public static boolean VerifyFlashTestFile(Context ctx, SpecFolder sf, String fileName) {
        try {
            String sfDirPath = GetAppRootPath(ctx) + "/" + GetSpecFolder(sf);
            File directory = new File(sfDirPath);

            byte[] inbuf = readFile(new File(directory, fileName));
            // Only a file of exactly 8192 bytes can pass.
            if (inbuf.length != 8192) return false;

            // Expected pattern is a repeating signed byte counter
            int expect = 0;
            for (int b : inbuf) {
                if (b != expect) return false;
                expect++;
                // The cast wraps the counter: after 127, expect becomes 128 and the cast makes it
                // -128, which matches the byte read as a signed value. 8192 bytes is 32 full runs
                // of 256 values.
                expect = (byte) expect;
            }
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // The narrowing cast changes the value once the length reaches 2^31, and the check
            // below uses that to reject larger files.
            int length = (int) longlength;
            if (length != longlength) throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            // The file is closed in finally, so it is released whether readFully succeeds or
            // throws.
            f.close();
        }
    }

    public static String GetDateTimeFileName(String prefix, String postfix) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault());
        // The time is written in GMT, so names don't depend on the device's time zone. The pattern
        // gives year-month-day-hour_minute_second between prefix and postfix.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        return prefix + sdf.format(new Date()) + postfix;
    }

    public static void SaveFileStream(Context ctx, SpecFolder sf, String fn, InputStream inputStream) throws IOException {
        RandomAccessFile randomAccessFile = null;
        try {
            String sfDirPath = GetAppRootPath(ctx) + "/" + GetSpecFolder(sf);
            File directory = new File(sfDirPath);
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            File f = new File(directory, fn);
            //noinspection ResultOfMethodCallIgnored
            f.createNewFile();
            randomAccessFile = new RandomAccessFile(f, "rw");
            // Truncating to zero drops any old content, so a shorter download leaves no stale
            // tail.
            randomAccessFile.setLength(0);
            int c;
            byte[] buffer = new byte[1024];
            while ((c = inputStream.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The caller's stream is always closed here and must not be reused. Errors are
            // printed and passed on, so the caller can tell a partial file from a complete one.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static long GetFileLength(Context ctx, SpecFolder sf, String fn) {
        String sfDirPath = GetAppRootPath(ctx) + "/" + GetSpecFolder(sf);
        File directory = new File(sfDirPath);
        // File.length returns 0 for a missing file, so callers can't tell a missing file from an
        // empty one.
        return (new File(directory, fn).length());
    }

    // Falls back to the locale's number format when plain parsing fails.
    public static double GetDoubleFromStringLocalize(String inVal) {
        // Returns 0.0 when the input is null or empty, or when neither parse succeeds.
        double rv = 0.0;
        if (null == inVal || inVal.length() == 0) {
            Log.e("S100", "Null or empty value!");
            return (rv);
        }
        try {
            rv = Double.parseDouble(inVal);
        } catch (Exception e) {
            try {
                // Lets comma-decimal input such as "2,5" be read in a locale that uses a comma as
                // the decimal separator.
                rv = NumberFormat.getInstance(Locale.getDefault()).parse(inVal).doubleValue();
            } catch (ParseException e1) {
                Log.d("S100", e1.getMessage());
            }
        }
        return (rv);
    }

    public static String CheckServerFirmwareInfo() {
        int reallength = 1024;
        String url = "https://firmware.example/alpha/PhoenixS100Fw/List.xml";
        String serverfirmwareinfo = "";

        try {
            URL url_ = new URL(url);
            URLConnection conn = url_.openConnection();
            int CONNECT_TIMEOUT = 4000; // 4 seconds
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            int READ_TIMEOUT = 4000; // 4 seconds
            conn.setReadTimeout(READ_TIMEOUT);

            InputStream is = conn.getInputStream();
            String charset = "UTF-8";
            char[] chars = new char[reallength];
            StringBuilder sb = new StringBuilder();
            try (InputStreamReader in = new InputStreamReader(is, charset)) {
                int l;
                // The body is read in chunks of up to 1024 chars until the reader returns -1.
                while ((l = in.read(chars, 0, reallength)) > 0) {
                    sb.append(chars, 0, l);
                }
            }
            int idx = sb.toString().indexOf("rev='");
            // Takes the 8 characters that follow the first rev=' in the body, if it has one.
            if (idx >= 0) serverfirmwareinfo = sb.toString().substring(idx + 5, idx + 13);
        } catch (Exception ignored) { //For example, timeout
        }
        // Empty when the marker is absent or on any exception, such as a timeout or a body that
        // ends fewer than 8 characters after the marker.
        return (serverfirmwareinfo);
    }


    public static boolean IsSupportedEsp32() {
        // The stored version is 0 by default, so this is false until a version is set.
        return (GetCurrentEsp32Ver()) >= MINIMUM_REQUIRED_ESP32_VER;
    }

    public static String GetCurrentEsp32VerString() {
        int verMajor = GetCurrentEsp32Ver() / 1000000;
        int verMinor = (GetCurrentEsp32Ver() % 1000000) / 10000;
        int verPatch = (GetCurrentEsp32Ver() % 10000) / 100;
        int verBuild = GetCurrentEsp32Ver() % 100;
        return String.format("%02d", verMajor) + "." + String.format("%02d", verMinor) + "." + String.format("%02d", verPatch) + "." + String.format("%02d", verBuild);
    }

    public static void showNoMockAlertAndExit(Context ctx, Activity a, boolean exitApp) {
        // The settings screen opens before the exit, and exit happens only when exitApp is true.
        new AlertDialog.Builder(ctx).setTitle(R.string.need_mock).setMessage(R.string.no_mock_details).setPositiveButton(R.string.ok, (dialog, which) -> {
            //Open the settings, then exit if requested
            a.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            //noinspection CallToSystemExit
            if (exitApp) System.exit(0);
        }).show();
    }

    public static boolean isMockLocationEnabled(Activity a) {
        try {
            AppOpsManager opsManager = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
            // Any failure, such as a missing service, is treated as mock locations not allowed.
            return (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), "com.braleren.s100") == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return false;
        }
    }

    public static void getPermission(Activity a, String p) {
        // A request goes out only if the permission is denied and the device runs Android S or
        // later. Request code 2 comes back in the activity's permission callback.
        if ((ContextCompat.checkSelfPermission(a, p) == PackageManager.PERMISSION_DENIED) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)) {
            ActivityCompat.requestPermissions(a, new String[]{p}, 2);
        }
    }

    public static double MeterToFeet(double m2convert) {
        // The factor is 1 / 0.3048.
        return m2convert * 3.2808399;
    }


    /**
     * Used both as the raw projection output and as the final UTM result, where zone and utmBand
     * are also set.
     */
    public static class MctInfo {
        public double x;
        public double y;
        public byte zone;
        public byte utmBand;
    }

    /**
     * phi and lamda are in radians, and longOrigin is the central meridian in degrees. Returns
     * unscaled values: x is the northing and y the easting offset from the central meridian.
     */
    public static MctInfo transverse_mercator_projection(double longOrigin, double a, double flattening, double phi, double lamda) {

        double sinphi = Math.sin(phi);
        double cosphi = Math.cos(phi);
        double tanphi = Math.tan(phi);
        // With the flattening f, 2f − f² gives the eccentricity squared, about 0.0066944
        // for WGS84.
        double ep2 = 2 * flattening - flattening * flattening;

        // nu is the radius of curvature in the prime vertical at latitude phi.
        double nu = a / Math.sqrt(1 - Math.pow(sinphi, 2) * ep2);
        double oneMinusEp2 = 1 - ep2;
        double T = Math.pow(tanphi, 2);
        double eta = (ep2 / oneMinusEp2) * Math.pow(cosphi, 2);
        // A is the longitude difference from the central meridian in radians, scaled by cos(phi).
        // The series below grow in its powers, so accuracy falls off far from the meridian.
        double A = (lamda - Math.PI * longOrigin / 180) * cosphi;

        // Meridian arc series coefficients
        double k1 = 0.75 * ep2 + 1 + Math.pow(ep2, 2) * 0.703125 + Math.pow(ep2, 3) * 0.68359375
                + Math.pow(ep2, 4) * 0.67291259765625 + Math.pow(ep2, 5) * 0.6661834716796875;
        double k2 = 0.75 * ep2 + Math.pow(ep2, 2) * 0.9375 + Math.pow(ep2, 3) * 1.025390625
                + Math.pow(ep2, 4) * 1.07666015625 + Math.pow(ep2, 5) * 1.1103057861328125;
        double k3 = Math.pow(ep2, 2) * 0.234375 + Math.pow(ep2, 3) * 0.41015625 + Math.pow(ep2, 4) * 0.538330078125
                + Math.pow(ep2, 5) * 0.63226318359375;
        double k4 = Math.pow(ep2, 3) * 0.068359375 + Math.pow(ep2, 4) * 0.15380859375
                + Math.pow(ep2, 5) * 2.3856334149326806;

        double K3 = k3 * 0.25 * a * oneMinusEp2;
        double K4 = k4 * (-1.0 / 6) * a * oneMinusEp2;
        // M is the meridian arc length from the equator to phi, built from the series coefficients
        // above.
        double M = k1 * a * oneMinusEp2 * phi + cosphi * ((k2 * -0.5 * a * oneMinusEp2 * 2 + K3 * 4 + K4 * 6) * sinphi
                - (K3 * 8 + K4 * 32) * Math.pow(sinphi, 3) + K4 * 32 * Math.pow(sinphi, 5));

        double I = M;
        double II = (nu / 2) * tanphi;
        double III = (5 - T + (9 * eta) + Math.pow(eta, 2) * 4) * (1.0 / 24) * nu * tanphi;
        double IIIA = (61 - Math.pow(tanphi, 6) * 58) * (1.0 / 720) * nu * tanphi;
        double IV = nu;
        double V = (1 - T + eta) * (1.0 / 6) * nu;
        double VI = (5 - 18 * tanphi * tanphi + Math.pow(tanphi, 4) - (14 * eta) - 58 * eta * T) * (1.0 / 120) * nu;

        MctInfo rv = new MctInfo();
        // x is the northing series in even powers of A, and y below is the easting series in odd
        // powers.
        rv.x = I + II * (Math.pow(A, 2)) + III * (Math.pow(A, 4)) + IIIA * (Math.pow(A, 6));
        rv.y = IV * A + V * (Math.pow(A, 3)) + VI * (Math.pow(A, 5));
        return rv;
    }

    public static MctInfo TMCT_convert_WGS84_to_utm(double lat_, double lon_) {
        double Latitude = lat_ * Math.PI / 180;
        double Longitude = lon_ * Math.PI / 180;

        MctInfo rv = new MctInfo();

        // The point (0, 0) returns an all-zero result with no zone or band set.
        if (Latitude == 0 && Longitude == 0) return rv;

        //-----------------------------------------------------------------------------
        //  Compute the Zone and Band.

        rv.zone = (byte) ((int) ((lon_ + 180) / 6) + 1);
        // Example: lon 10 gives (190 / 6) = 31, plus 1, so zone 32, and its central meridian is 32
        // * 6 - 183 = 9 degrees.
        double LongOrigin = (rv.zone * 6) - 183;

        if (lat_ >= -80 && lat_ < -32) {
            // Three base offsets cover three latitude ranges. For example, lat 50 falls in the
            // last branch: (130 / 8) = 16, giving 69 + 16 = 85.
            rv.utmBand = (byte) (67 + (int) ((lat_ + 80) / 8.0));
        } else if ((lat_ >= -32 && lat_ < 8) || (lat_ >= 80 && lat_ <= 84)) {
            rv.utmBand = (byte) (68 + (int) ((lat_ + 80) / 8.0));
        } else {
            rv.utmBand = (byte) (69 + (int) ((lat_ + 80) / 8.0));
        }

        //------------------------------------------------------------------------------
        //  Adjust zone & Central Meridian for special Zones.
        if (rv.utmBand == 'V') {
            // In band 'V', longitudes from 3 to 6 degrees are moved into zone 32 and take its
            // meridian.
            if (lon_ >= 3 && lon_ < 6) {
                rv.zone = 32;
                LongOrigin = (rv.zone * 6) - 183;
            }
        } else if (rv.utmBand == 'X' && lon_ >= 0) {
            // In band X only the odd zones 31, 33, 35 and 37 are used from 0° to 42° E.
            if (lon_ < 9) {
                rv.zone = 31;
            } else if (lon_ >= 9 && lon_ < 21) {
                rv.zone = 33;
            } else if (lon_ >= 21 && lon_ < 33) {
                rv.zone = 35;
            } else if (lon_ < 42) {
                rv.zone = 37;
            }
            LongOrigin = (rv.zone * 6) - 183;
        }

        //------------------------------------------------------------------------------
        //  Project onto the WGS84 ellipsoid

        double a = 6378137.0; // 6378k
        double flattening = 0.0033528106647474805; // WGS84 flattening

        MctInfo projection = transverse_mercator_projection(LongOrigin, a, flattening, Latitude, Longitude);

        // 0.9996 is the UTM scale factor on the central meridian.
        rv.x = projection.x * 0.9996;
        rv.y = projection.y * 0.9996;

        // A 500 km false easting keeps eastings positive on both sides of the central meridian.
        rv.y += 500 * 1000;

        if (rv.x <= 0) {
            // A 10,000 km false northing is added when the raw northing is not positive, which
            // happens south of the equator.
            rv.x += 10000 * 1000;
        }
        return (rv);
    }

}
