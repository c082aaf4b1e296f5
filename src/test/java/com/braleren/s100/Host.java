package com.braleren.s100;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part that the tests share. */
class Host {
    /** Lets the main looper run the app's handlers, as Android would, until the condition holds; fails after 20 s. */
    static void Until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: the awaited condition did not hold within 20 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Creates the service and registers its binder for bindService, as Android would bind it. */
    static <T extends Service> ServiceController<T> Bind(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), controller.get().onBind(intent));
        return controller;
    }

    /** The user picked this app as the mock location app in the developer options. */
    static void AllowMockLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }
}
