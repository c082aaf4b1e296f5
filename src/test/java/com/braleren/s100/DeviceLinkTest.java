/*
 * Checks the link to the receiver and the reply matching in Common. One test binds
 * SendCommandService to an S100Receiver and registers a Messenger that feeds data chunks (14) into
 * Esp32Command's response list and records link states (205). It then runs QueryEsp32Version off
 * the main thread. The other tests build frames with V9Command and Esp32Command.Esp32CommandData
 * and hand them to Common as chunk lists. They cover ack against nack and silence, an ESP32 ack
 * for another command, the frame's last bytes following its payload, and a reply split across
 * chunks behind an NMEA sentence.
 */
package com.braleren.s100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    /**
     * A new receiver for each test instance, stopped in tearDown.
     */
    private final S100Receiver receiver = S100Receiver.Start();

    @After
    public void tearDown() {
        receiver.Stop();
    }

    /** Runs a task off the UI thread while the main looper delivers the service's messages, as Android would. */
    static <T> T RunWhileLooping(Callable<T> task) throws Exception {
        Future<T> future = Executors.newSingleThreadExecutor().submit(task);
        Host.Until(future::isDone);
        // get rethrows a failure of the task, wrapped in ExecutionException, so it fails the test.
        return future.get();
    }

    @Test
    public void queriesTheEsp32VersionThroughTheBoundService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetooth_mac", S100Receiver.MAC).commit();
        // Created only; calling onBind by hand starts the service's link thread, which connects to
        // the address under bluetooth_mac.
        SendCommandService service = Robolectric.buildService(SendCommandService.class).create().get();
        Messenger out = new Messenger(service.onBind(new Intent()));
        ArrayList<Integer> states = new ArrayList<>();
        Messenger in = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each data chunk becomes a response entry for QueryEsp32Version to read, with the
                // whole array as the entry's length.
                if (msg.what == 14)
                    Esp32Command.getResponseList().add(new Esp32Command.Esp32CommandData(msg.getData().getByteArray("data"), msg.getData().getByteArray("data").length));
                if (msg.what == 205)
                    states.add(msg.getData().getInt("BtState"));
            }
        });
        Message register = Message.obtain(null, 1);
        register.replyTo = in;
        out.send(register);
        Esp32Command.setMessenger(in, out);

        int version = RunWhileLooping(Esp32Command::QueryEsp32Version);

        // The version the receiver answers with; state 3 shows the reply came over a connected
        // link.
        assertEquals(1020003, version);
        assertTrue(states.contains(3));
    }

    private static ArrayList<Esp32Command.Esp32CommandData> Chunks(byte[]... chunks) {
        ArrayList<Esp32Command.Esp32CommandData> list = new ArrayList<>();
        for (byte[] chunk : chunks)
            list.add(new Esp32Command.Esp32CommandData(chunk, chunk.length));
        return list;
    }

    @Test
    public void tellsAckFromNackAndSilence() {
        // Its frame is A0 A1 00 03 64 1A 01, checksum 64 ^ 1A ^ 01 = 7F, then 0D 0A: ten bytes in
        // all. The replies repeat 64 and 1A after a leading 83 or 84.
        V9Command command = new V9Command(new byte[]{0x64, 0x1A, 1});
        byte[] ack = new V9Command(new byte[]{(byte) 0x83, 0x64, 0x1A}).parameters;
        byte[] nack = new V9Command(new byte[]{(byte) 0x84, 0x64, 0x1A}).parameters;
        // Only the reply led by 83 counts as ack; the one led by 84, or no reply at all, gives
        // false.
        assertTrue(Common.GetV9ResponseAndVerifyItIsAck(command, Chunks(ack)));
        assertFalse(Common.GetV9ResponseAndVerifyItIsAck(command, Chunks(nack)));
        assertFalse(Common.GetV9ResponseAndVerifyItIsAck(command, Chunks()));
        // GetV9ResponseWithOutput returns the 84 frame as one reply, and nothing when there are no
        // chunks.
        assertEquals(1, Common.GetV9ResponseWithOutput(Chunks(nack)).size());
        assertEquals(0, Common.GetV9ResponseWithOutput(Chunks()).size());

        Esp32Command.Esp32CommandData set = new Esp32Command.Esp32CommandData(7, (byte) 1, 0, new byte[0]);
        byte[] esp32Ack = new Esp32Command.Esp32CommandData(7, Common.ESP32_ACK, 0, new byte[0]).parameters;
        byte[] otherAck = new Esp32Command.Esp32CommandData(8, Common.ESP32_ACK, 0, new byte[0]).parameters;
        // An ESP32 ack counts only when it carries the id of the command sent, 7 here and not 8.
        assertTrue(Common.GetEsp32ResponseAndVerifyItIsAck(set, Chunks(esp32Ack)));
        assertFalse(Common.GetEsp32ResponseAndVerifyItIsAck(set, Chunks(otherAck)));
    }

    @Test
    public void theCrcCoversTheLastBytesOfAFrame() {
        // a log-size query: 9 header bytes and a 2-byte index leave 3 bytes past the last whole word
        byte[] first = new Esp32Command.Esp32CommandData(10, (byte) 2, 2, new byte[]{0, 1}).parameters;
        byte[] second = new Esp32Command.Esp32CommandData(10, (byte) 2, 2, new byte[]{0, 2}).parameters;
        // The two frames differ only in the index's last byte, at position 10, so the bytes 11 to
        // 14 that follow it must differ too.
        assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOfRange(first, 11, 15), java.util.Arrays.copyOfRange(second, 11, 15)));
    }

    @Test
    public void matchesAReplySplitOverTwoChunksAfterNmea() {
        byte[] nmea = "$GPGGA,,,,,,0,,,,,,,,*66\r\n".getBytes();
        byte[] ack = new V9Command(new byte[]{(byte) 0x83, 0x02}).parameters;
        byte[] output = new V9Command(new byte[]{(byte) 0x80, 0, 1, 2, 3}).parameters;
        byte[] stream = new byte[nmea.length + ack.length + output.length];
        System.arraycopy(nmea, 0, stream, 0, nmea.length);
        System.arraycopy(ack, 0, stream, nmea.length, ack.length);
        System.arraycopy(output, 0, stream, nmea.length + ack.length, output.length);
        // The cut falls three bytes into the output frame, inside its header, so neither chunk
        // holds that frame whole.
        int cut = nmea.length + ack.length + 3;

        ArrayList<byte[]> reply = Common.GetV9ResponseWithOutput(Chunks(java.util.Arrays.copyOf(stream, cut),
                java.util.Arrays.copyOfRange(stream, cut, stream.length)));

        // The NMEA sentence is passed over; the ack and the rejoined output frame come back in
        // stream order.
        assertEquals(2, reply.size());
        assertArrayEquals(ack, reply.get(0));
        assertArrayEquals(output, reply.get(1));
    }
}
