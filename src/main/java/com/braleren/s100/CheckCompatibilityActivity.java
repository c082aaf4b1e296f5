/*
 * Shows a busy dialog, binds the command service and, once a 205 message reports BtState 3,
 * queries the version a single time on a background thread before opening the tabs. Message 14
 * chunks are appended on the UI thread to the shared response list that the background query reads
 * while it waits. Unbinding happens after the query finishes and again in onDestroy, where the
 * bound flag turns the second call into a no-op.
 */
package com.braleren.s100;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Links to the chosen receiver through SendCommandService, reads its ESP32 version, then opens the
 * tabs. Their 1042 ("exit the app") goes back to MyBlueTooth; any other end returns RESULT_OK with
 * the device as "name|MAC".
 */
public class CheckCompatibilityActivity extends AppCompatActivity {

    final Messenger inMessenger = new Messenger(new IncomingHandler());
    Messenger outMessenger = null;
    boolean mIsBound;
    /**
     * Stops a repeated BtState 3 message from starting a second version query.
     */
    boolean bVersionAsked;
    CustomProgressDialog progressBusy;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14:
                    byte[] data = msg.getData().getByteArray("data");
                    Esp32Command.getResponseList().add(new Esp32Command.Esp32CommandData(data, data.length));
                    break;
                case 205:
                    if (msg.getData().getInt("BtState") == 3 && !bVersionAsked) {
                        bVersionAsked = true;
                        new CheckVersionTask().execute();
                    }
                    break;
            }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);
            Esp32Command.setMessenger(inMessenger, outMessenger);
            try {
                // Message 1 carries inMessenger as replyTo so the service's replies reach
                // IncomingHandler; if this send fails, no 205 arrives, the query never starts and
                // the dialog stays up.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
            } catch (RemoteException ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            outMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlUtility.SetAppSharedPreferences(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
        progressBusy = CustomProgressDialog.createDialog(this);
        progressBusy.show();
        bindService(new Intent(this, SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set here rather than in onServiceConnected, so doUnbindService still unbinds when the
        // connection never comes up.
        mIsBound = true;
    }

    class CheckVersionTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            return Esp32Command.QueryEsp32Version();
        }

        @Override
        protected void onPostExecute(Integer version) {
            AlUtility.SetCurrentEsp32Ver(version);
            progressBusy.dismiss();
            // Unbinds before the tabs start, so this activity gets no further service messages
            // while it waits for their result.
            doUnbindService();
            startActivityForResult(new Intent(CheckCompatibilityActivity.this, TabbedActivity.class), 0);
        }
    }

    void doUnbindService() {
        if (!mIsBound)
            return;
        try {
            // Message 2 goes out before unbinding; NullPointerException is caught because
            // outMessenger is still null if the service never connected or was disconnected.
            Message msg = Message.obtain(null, 2);
            msg.replyTo = inMessenger;
            outMessenger.send(msg);
        } catch (RemoteException | NullPointerException ignored) {
        }
        unbindService(mConnection);
        mIsBound = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code but 1042, including RESULT_CANCELED from the back key, becomes RESULT_OK; with
        // neither preference set the extra is just "|".
        if (resultCode == 1042) {
            setResult(1042);
        } else {
            android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            setResult(RESULT_OK, new Intent().putExtra("device", settings.getString("bluetooth_name", "") + "|" + settings.getString("bluetooth_mac", "")));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }
}
