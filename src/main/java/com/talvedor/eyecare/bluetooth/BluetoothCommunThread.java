/*
 * Runs one connected socket in both directions: run reads serialized objects in a loop and posts
 * each to the handler as MESSAGE_READ_OBJECT. writeObject, called from other threads, sends
 * objects the other way. Clearing isRun ends the loop only once the blocked read returns with the
 * next object.
 */
package com.talvedor.eyecare.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Exchanges objects with the connected device; each one read goes to the handler. */
public class BluetoothCommunThread extends Thread {
    private final Handler serviceHandler;
    private final BluetoothSocket socket;
    private ObjectOutputStream outStream;
    public volatile boolean isRun = true;

    public BluetoothCommunThread(Handler handler, BluetoothSocket socket) {
        this.serviceHandler = handler;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // The ObjectInputStream constructor blocks until the peer's stream header arrives.
            ObjectInputStream inStream = new ObjectInputStream(socket.getInputStream());
            while (isRun) {
                Object obj = inStream.readObject();
                // Checked again after the blocking read, so an object that arrives after isRun was
                // cleared is dropped instead of posted.
                if (isRun) {
                    serviceHandler.obtainMessage(BluetoothTools.MESSAGE_READ_OBJECT, obj).sendToTarget();
                }
            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized so concurrent callers neither create two streams nor interleave their objects.
     */
    public synchronized void writeObject(Serializable obj) {
        try {
            // Created once, on the first write, because each new ObjectOutputStream writes a fresh
            // header that the reader would not expect in mid-stream.
            if (outStream == null) {
                outStream = new ObjectOutputStream(socket.getOutputStream());
            }
            outStream.writeObject(obj);
            outStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
