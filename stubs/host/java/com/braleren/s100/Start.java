/*
 * The start: hosts the app under Robolectric (the host's part only) with the stand-ins running: the
 * S100 receiver paired, an NTRIP caster and the firmware server on loopback. It launches MyBlueTooth
 * and writes out what the screen shows: its texts to the console and a picture to target/start.png.
 * Run it with: mvn -B -q test -Dtest=Start
 */
package com.braleren.s100;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        S100Receiver.Start();
        NtripCaster caster = new NtripCaster("base");
        new FirmwareServer();
        System.out.println("Receiver " + S100Receiver.NAME + " paired; caster on 127.0.0.1:" + caster.Port()
                + "; https://" + FirmwareServer.HOST + " served on loopback");

        MyBlueTooth activity = Robolectric.buildActivity(MyBlueTooth.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    /** Prints the texts the screen shows, in layout order. */
    private static void Print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Print(((ViewGroup) view).getChildAt(i));
    }
}
