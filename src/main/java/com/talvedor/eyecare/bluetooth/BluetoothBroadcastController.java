/*
 * Turns both the app's own command broadcasts and system Bluetooth broadcasts into adapter calls,
 * worker threads and messages on the supplied Handler. A start command clears the found list and
 * begins a scan. Each found device is recorded and posted to the handler, and a scan that ends
 * with nothing recorded sends a not-found broadcast. Selecting a device starts a client connection
 * thread whose results are relayed to the handler; a successful socket becomes the communication
 * thread that later data and stop commands act on. The found list, pending flag and communication
 * thread live in this instance, so they only carry over between broadcasts this same receiver
 * handles.
 */
package com.talvedor.eyecare.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BluetoothBroadcastController extends BroadcastReceiver {
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Receives found devices and every connection result; its looper also runs the connection
     * callback below.
     */
    Handler handler;
    /**
     * Null until a connection succeeds, and replaced on each later success; stop and data commands
     * do nothing while it is null.
     */
    private BluetoothCommunThread communThread;
    private List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    //Devices found during the current discovery
    private boolean discoveryPending; //Discovery asked for while the adapter was off

    public BluetoothBroadcastController(Handler handler) {
        super();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
        this.handler = handler;
    }

    private final String TAG = "BluetoothBroadcastController.this";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothTools.ACTION_START_DISCOVERY.equals(action)) {//Find Bluetooth
            Log.i(TAG, "\u5f00\u59cb\u641c\u7d22\u84dd\u7259\u8bbe\u5907"); 
            discoveredDevices.clear();
            // When the adapter is already on, the flag stays false and the scan started below is
            // the only one.
            discoveryPending = !bluetoothAdapter.isEnabled(); //enable() is asynchronous: search again once it is on
            bluetoothAdapter.enable(); //enable Bluetooth
            bluetoothAdapter.startDiscovery(); //Start Search for Bluetooth
        } else if (BluetoothTools.ACTION_SELECTED_DEVICE.equals(action)) { //Connect to the selected device
            Log.i(TAG, "\u9009\u62e9\u8981\u8fde\u63a5\u7684\u84dd\u7259\u8bbe\u5907"); 
            BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(BluetoothTools.DEVICE);
            // The callback Handler shares handler's looper, so the communication thread is created
            // on that thread, not on the connection thread.
            new BluetoothClientConnThread(new Handler(handler.getLooper()) {
                @Override
                public void handleMessage(Message msg) { //Once connected, talk over the socket
                    if (msg.what == BluetoothTools.MESSAGE_CONNECT_SUCCESS) {
                        communThread = new BluetoothCommunThread(handler, (BluetoothSocket) msg.obj);
                        communThread.start();
                    }
                    // Every message, success or error, is forwarded unchanged, after a success has
                    // already started the communication thread.
                    handler.obtainMessage(msg.what, msg.obj).sendToTarget();
                }
            }, device).start();
        } else if (BluetoothTools.ACTION_STOP_SERVICE.equals(action)) {
            Log.i(TAG, "\u505c\u6b62\u540e\u53f0\u670d\u52a1");
            // Only clears the run flag; the field keeps its reference, so later data commands
            // still reach the same thread.
            if (communThread != null) communThread.isRun = false;
        } else if (BluetoothTools.ACTION_DATA_TO_SERVICE.equals(action)) { //Write data to the server device
            Log.i(TAG, "\u5199\u6570\u636e\u5230\u670d\u52a1\u7aef\u84dd\u7259\u8bbe\u5907");
            Serializable data = intent.getSerializableExtra(BluetoothTools.DATA); //Get the data that needs to be sent
            // Data sent before any connection succeeds is dropped without notice.
            if (communThread != null) communThread.writeObject(data);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { 
            // Nothing to do when discovery starts
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) { 
            Log.i(TAG, "\u53d1\u73b0\u8fdc\u7a0b\u84dd\u7259\u8bbe\u5907");
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Duplicates are not filtered, since the list is only checked for emptiness when the
            // scan ends.
            discoveredDevices.add(bluetoothDevice);
            handler.obtainMessage(BluetoothTools.HANDLER_BOND_CONN, bluetoothDevice).sendToTarget();
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) { 
            Log.i(TAG, "\u8bbe\u5907\u914d\u5bf9\u72b6\u6001\u6539\u53d8");
        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) { 
            Log.i(TAG, "\u626b\u63cf\u6a21\u5f0f\u6539\u53d8");
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { 
            Log.i(TAG, "\u8fde\u63a5\u72b6\u6001\u6539\u53d8");
            // A missing state extra reads as 0, which does not match STATE_ON, so the flag stays
            // set until a real on-state arrives.
            if (discoveryPending && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                // Cleared before scanning so a later off-then-on cycle does not start another
                // scan.
                discoveryPending = false;
                bluetoothAdapter.startDiscovery();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { 
            Log.i(TAG, "\u626b\u63cf\u7ed3\u675f"); 
            // Counts only devices found since the last start command, because that command clears
            // the list.
            if (discoveredDevices.isEmpty()) {
                Intent foundIntent = new Intent(BluetoothTools.ACTION_NOT_FOUND_SERVER);
                context.sendBroadcast(foundIntent);
            }
        }
    }
}
