/*
 * Makes one RFCOMM connection to the given device on its own thread, since connect blocks. On
 * success it sends MESSAGE_CONNECT_SUCCESS carrying the connected socket, which the handler's side
 * then owns. If creating or connecting the socket throws, it sends MESSAGE_CONNECT_ERROR with no
 * object.
 */
package com.talvedor.eyecare.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;

/** Connects to the device over RFCOMM and tells the handler how it went. */
public class BluetoothClientConnThread extends Thread {
    private final Handler serviceHandler;
    private final BluetoothDevice serverDevice;

    public BluetoothClientConnThread(Handler handler, BluetoothDevice serverDevice) {
        this.serviceHandler = handler;
        this.serverDevice = serverDevice;
    }

    @Override
    public void run() {
        try {
            BluetoothSocket socket = serverDevice.createRfcommSocketToServiceRecord(BluetoothTools.PRIVATE_UUID);
            socket.connect();
            serviceHandler.obtainMessage(BluetoothTools.MESSAGE_CONNECT_SUCCESS, socket).sendToTarget();
        } catch (IOException e) {
            serviceHandler.obtainMessage(BluetoothTools.MESSAGE_CONNECT_ERROR).sendToTarget();
        }
    }
}
