/*
 * Keeps one Bluetooth link to the receiver on a background thread and relays bytes between it and
 * the Messenger clients. RunLink, on linkThread, does the blocking connect and reads, but posts
 * each change of outputStream and state, and all client traffic, to the main-looper handler. So
 * clients, pendingFrames, btState and outputStream are only touched on that thread. Frames asked
 * for before a link exists wait in pendingFrames and go out, in order, just before state 3 is
 * reported. A client whose send throws RemoteException is dropped, which is why each broadcast
 * walks a copy of clients.
 */
package com.braleren.s100;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The bound service that owns the Bluetooth SPP link to the receiver (default pref bluetooth_mac).
 * Clients register with 1 and unregister with 2; 3 sets the mux to null; 7, 10 (which registers too)
 * and 300 ask for the link state, answered as 205 ("BtState": 2 connecting, 3 connected). Bytes read
 * from the receiver go to the clients as 14 ("data"); Common.MSG_SEND_TO_BT writes a frame. When the
 * link cannot be kept the clients get 0.
 */
public class SendCommandService extends Service {

    /**
     * The RFCOMM service record that each connect attempt asks the device for.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Connect attempts or empty links allowed in a row; a link that delivered any bytes starts the
     * count afresh.
     */
    static final int RECONNECT_TRIES = 10;
    static final int RECONNECT_DELAY_MS = 1000;

    /**
     * Messengers from registrations (1 or 10), without duplicates; an entry leaves on 2 or when a
     * send to it fails.
     */
    final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Frames written while outputStream is null; they are kept across lost links and sent once the
     * next link opens.
     */
    final ArrayList<byte[]> pendingFrames = new ArrayList<>();
    final Handler handler = new IncomingHandler();
    final Messenger messenger = new Messenger(handler);
    /**
     * Last reported state: 0 before any attempt, then 2 or 3 as RunLink posts them; new
     * registrants get it straight away.
     */
    int btState = 0;
    BluetoothSocket socket;
    OutputStream outputStream;
    Thread linkThread;
    /**
     * volatile because onDestroy sets it on the main thread while RunLink's loop reads it on
     * linkThread.
     */
    volatile boolean stopped;

    class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 10:
                    // replyTo may be null; such a message still reaches SendState, which ignores
                    // it.
                    if (msg.replyTo != null && !clients.contains(msg.replyTo))
                        clients.add(msg.replyTo);
                    SendState(msg.replyTo);
                    break;
                case 2:
                    clients.remove(msg.replyTo);
                    break;
                case 3:
                    // Goes through Write, so with no link yet this frame waits in pendingFrames
                    // like any other.
                    Write(new Esp32Command.Esp32CommandData(0, (byte) 1, 5, new byte[]{0, 0, 0, 0, 0}).parameters);
                    break;
                case 7:
                    // A copy, since Send removes a client whose Messenger has died.
                    for (Messenger client : new ArrayList<>(clients))
                        SendState(client);
                    break;
                case 300:
                    SendState(msg.replyTo);
                    break;
                case Common.MSG_SEND_TO_BT:
                    Write(msg.getData().getByteArray("data"));
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the first bind starts the link; later binds share the same thread and Messenger.
        if (linkThread == null) {
            linkThread = new Thread(this::RunLink, "SendCommandService");
            linkThread.start();
        }
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Closing the socket makes a blocked connect or read in RunLink throw, and with stopped
        // set the loop ends without sending 0.
        stopped = true;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Connects to the receiver, then hands each chunk it sends to the clients until the link fails. When
     * the receiver closes the link (it restarts) this connects again, reporting 2 and then 3; the
     * clients get 0 when the link fails or RECONNECT_TRIES links in a row brought nothing.
     */
    void RunLink() {
        // tries counts failures since the last data. Nine failed connects, then a link that sent
        // one chunk, set tries to -1; the loop's ++ makes it 0, so ten more tries are allowed.
        for (int tries = 0; !stopped && tries < RECONNECT_TRIES; tries++) {
            handler.post(() -> SetState(2));
            InputStream inputStream;
            try {
                String mac = PreferenceManager.getDefaultSharedPreferences(this).getString("bluetooth_mac", "");
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                inputStream = socket.getInputStream();
                OutputStream connected = socket.getOutputStream();
                // outputStream is set before the loop, or Write would add each frame back to the
                // list being walked; pending frames therefore reach the receiver before any client
                // sees state 3.
                handler.post(() -> {
                    outputStream = connected;
                    for (byte[] frame : pendingFrames)
                        Write(frame);
                    pendingFrames.clear();
                    SetState(3);
                });
            } catch (IOException | RuntimeException e) {
                Log.d("SendCommandService", e.toString());
                // A failed connect waits RECONNECT_DELAY_MS and counts as one try; an interrupted
                // wait ends the loop.
                if (Pause())
                    continue;
                break;
            }
            try {
                byte[] buffer = new byte[1024];
                int n;
                while (!stopped && (n = inputStream.read(buffer)) >= 0) {
                    // A copy, because buffer is overwritten by the next read before the posted
                    // Received runs.
                    byte[] chunk = Arrays.copyOf(buffer, n);
                    handler.post(() -> Received(chunk));
                    tries = -1;
                }
            } catch (IOException | RuntimeException e) {
                Log.d("SendCommandService", e.toString());
                // A read error, unlike end of stream, ends the loop at once, and the clients get
                // 0.
                break;
            }
            // End of stream: later Writes queue in pendingFrames until the next link opens.
            handler.post(() -> outputStream = null);
            if (!Pause())
                break;
        }
        // Reached when the tries run out, a read fails or a pause is interrupted; after onDestroy
        // the clients are not told.
        if (!stopped)
            handler.post(() -> SendToClients(0, null));
    }

    /** Hands bytes read from the receiver to the clients (on the handler's thread). */
    void Received(byte[] chunk) {
        SendToClients(14, chunk);
    }

    /**
     * Sleeps between tries; returns false only when linkThread is interrupted.
     */
    boolean Pause() {
        try {
            Thread.sleep(RECONNECT_DELAY_MS);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * On a write error the clients get 0 but outputStream is kept, so the next Write goes to the
     * same stream.
     */
    void Write(byte[] frame) {
        if (outputStream == null) {
            pendingFrames.add(frame);
            return;
        }
        try {
            outputStream.write(frame);
            outputStream.flush();
        } catch (IOException e) {
            Log.d("SendCommandService", e.toString());
            SendToClients(0, null);
        }
    }

    void SetState(int state) {
        // Stored before the broadcast, so a client registering later gets this value from
        // SendState.
        btState = state;
        for (Messenger client : new ArrayList<>(clients))
            SendState(client);
    }

    void SendState(Messenger client) {
        if (client == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putInt("BtState", btState);
        Send(client, 205, bundle);
    }

    /**
     * With null data the message carries no Bundle, as for 0.
     */
    void SendToClients(int what, byte[] data) {
        Bundle bundle = null;
        if (data != null) {
            bundle = new Bundle();
            bundle.putByteArray("data", data);
        }
        for (Messenger client : new ArrayList<>(clients))
            Send(client, what, bundle);
    }

    /**
     * Callers iterate a copy of clients, so removing a client here is allowed in the middle of a
     * broadcast.
     */
    void Send(Messenger client, int what, Bundle bundle) {
        Message msg = Message.obtain(null, what);
        if (bundle != null)
            msg.setData(bundle);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }
}
