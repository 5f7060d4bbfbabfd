/*
 * Wraps a single BLE GATT link: connect opens it by address through the system adapter with one
 * shared callback. Once the link reports connected, that callback starts service discovery, then
 * forwards discovery, reads, notifications and write acknowledgements to the two listeners. The
 * callback calls the listeners directly, so both are set before connect. disconnect drops the link
 * but keeps the GATT object; close releases it and clears the field, so getmBluetoothGatt returns
 * null until the next connect.
 */
package com.talvedor.eyecare.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/** The GATT client of the eye-care device: connects, and hands its events to the listeners. */
public class BluetoothLeClass {

    /**
     * Called once discovery has succeeded; the GATT's services can be looked up from then on.
     */
    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        /** The device notified a new value. */
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /** The device acknowledged a value written to it. */
        void onCharacteristicWritetoBLE(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Gets the status of the read as the stack reported it, success or not; the other two
         * events arrive without one.
         */
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until connect and again after close; disconnect leaves it set.
     */
    private BluetoothGatt mBluetoothGatt;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    public BluetoothLeClass(Context context) {
        mContext = context;
        // Fetched once from the system BluetoothManager and kept for the object's life.
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Android runs these callbacks on a binder thread, not the main thread, so listener code that
     * touches views has to hand its work to the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any other state, including disconnected, reaches no listener.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is passed to no listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write status is dropped: the listener learns that the write was answered, not
            // whether it succeeded.
            mOnDataAvailableListener.onCharacteristicWritetoBLE(gatt, characteristic);
        }
    };

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public boolean connect(String address) {
        // autoConnect false makes one direct attempt to this address; the outcome arrives later
        // through mGattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        // True only means the attempt was started, not that the link is up.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Cleared so a later disconnect or close does nothing until the next connect.
            mBluetoothGatt = null;
        }
    }
}
