/*
 * Drives BluetoothBroadcastController through real broadcasts under Robolectric. setUp registers
 * it for the app's own actions and the adapter's, giving it a main-looper handler that records
 * each message's what and obj. Tests send intents and run the main looper. They then check what
 * the controller did to the shadow adapter, which broadcasts it sent, and which messages reached
 * the handler. These include messages posted from the connect and communication threads it starts.
 */
package com.talvedor.eyecare.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastControllerTest {
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    /**
     * whats and objs stay index-aligned: entry i of each comes from the same message.
     */
    private final List<Integer> whats = new ArrayList<>();
    private final List<Object> objs = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Bound to the main looper, so messages posted from worker threads wait in its queue until
        // the test idles it.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                objs.add(msg.obj);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BluetoothTools.ACTION_START_DISCOVERY, BluetoothTools.ACTION_SELECTED_DEVICE,
                BluetoothTools.ACTION_STOP_SERVICE, BluetoothTools.ACTION_DATA_TO_SERVICE, BluetoothDevice.ACTION_FOUND,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothAdapter.ACTION_STATE_CHANGED}) {
            filter.addAction(action);
        }
        // Not exported, so only broadcasts from this app reach it, which is what send produces.
        app.registerReceiver(new BluetoothBroadcastController(handler), filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * sendBroadcast only queues the delivery; idling the main looper runs onReceive and any
     * handler message it posts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so that
     * messages from the controller's threads are handled; fails if done is still false.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Thread.getAllStackTraces lists only live threads, so this is false once every communication
     * thread has ended.
     */
    private boolean communThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof BluetoothCommunThread);
    }

    /**
     * Counts every ACTION_NOT_FOUND_SERVER broadcast the app has sent so far, from the shadow's
     * record of sent intents.
     */
    private long notFoundBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BluetoothTools.ACTION_NOT_FOUND_SERVER.equals(i.getAction())).count();
    }

    /**
     * The first search finds nothing: the controller turns the adapter on and discovers, STATE_ON
     * makes it discover again, and a finish with no device broadcasts not-found once. The second
     * search finds a device, which goes to the handler as HANDLER_BOND_CONN.
     */
    @Test
    public void discoveryReportsEachDeviceOrNotFound() {
        send(new Intent(BluetoothTools.ACTION_START_DISCOVERY));
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
        adapter.cancelDiscovery(); //On a phone the adapter was still turning on, so that search failed
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(adapter.isDiscovering());
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(1, notFoundBroadcasts());

        send(new Intent(BluetoothTools.ACTION_START_DISCOVERY));
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals(List.of(BluetoothTools.HANDLER_BOND_CONN), whats);
        assertEquals(device, objs.get(0));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Still 1: once a device was found, the end of that discovery sends no further not-found
        // broadcast.
        assertEquals(1, notFoundBroadcasts());
    }

    /**
     * A refused RFCOMM connect has to come back to the handler as MESSAGE_CONNECT_ERROR, posted
     * from the connect thread.
     */
    @Test
    public void failedConnectReportsError() throws Exception {
        // The exception is set on a socket made here for the same device and UUID; the test relies
        // on the connect thread getting this same socket object.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        send(new Intent(BluetoothTools.ACTION_SELECTED_DEVICE).putExtra(BluetoothTools.DEVICE, device));
        await(() -> whats.contains(BluetoothTools.MESSAGE_CONNECT_ERROR));
    }

    /**
     * Covers a whole session: connect, one object each way, then stop.
     */
    @Test
    public void connectedDeviceExchangesObjectsUntilStopped() throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
        send(new Intent(BluetoothTools.ACTION_SELECTED_DEVICE).putExtra(BluetoothTools.DEVICE, device));
        await(() -> whats.contains(BluetoothTools.MESSAGE_CONNECT_SUCCESS));
        // The success message carries the very socket the connect thread opened.
        assertEquals(socket, objs.get(0));

        send(new Intent(BluetoothTools.ACTION_DATA_TO_SERVICE).putExtra(BluetoothTools.DATA, "to device"));
        // Built after the write, since this constructor reads the stream header that the first
        // writeObject sent.
        ObjectInputStream fromApp = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
        assertEquals("to device", fromApp.readObject());

        // The feeder plays the device's side; its header lets the communication thread's
        // ObjectInputStream finish construction and read.
        ObjectOutputStream toApp = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
        toApp.writeObject("from device");
        toApp.flush();
        await(() -> whats.contains(BluetoothTools.MESSAGE_READ_OBJECT));
        // indexOf finds the first read message, and objs holds its object at the same index.
        assertEquals("from device", objs.get(whats.indexOf(BluetoothTools.MESSAGE_READ_OBJECT)));

        // After stop, one more object unblocks the thread's pending read. The test expects it to
        // be dropped and the thread to end, so the read count stays 1.
        send(new Intent(BluetoothTools.ACTION_STOP_SERVICE));
        toApp.writeObject("after stop");
        toApp.flush();
        await(() -> !communThreadAlive());
        assertEquals(1, whats.stream().filter(w -> w == BluetoothTools.MESSAGE_READ_OBJECT).count());
    }
}
