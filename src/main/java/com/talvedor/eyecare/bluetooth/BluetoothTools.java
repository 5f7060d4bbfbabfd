/*
 * Shared constants: Handler message codes, intent action names and extra keys that the broadcast
 * controller and the threads it starts use to talk to each other.
 */
package com.talvedor.eyecare.bluetooth;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

public class BluetoothTools {
    /**
     * Message code the controller posts with each found device as the message object.
     */
    public static final int HANDLER_BOND_CONN = 101;
    /**
     * Parsed once at class load; UUID.fromString throws IllegalArgumentException on a malformed
     * value, which would fail class initialisation.
     */
    public static final UUID PRIVATE_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    /**
     * The controller starts its communication thread only for MESSAGE_CONNECT_SUCCESS and forwards
     * both codes unchanged.
     */
    public static final int MESSAGE_CONNECT_SUCCESS = 0x02;
    public static final int MESSAGE_CONNECT_ERROR = 0x03;
    public static final int MESSAGE_READ_OBJECT = 0x04;
    public static final String ACTION_START_DISCOVERY = "ACTION_START_DISCOVERY";
    public static final String ACTION_SELECTED_DEVICE = "ACTION_SELECTED_DEVICE";
    public static final String ACTION_CONNECT_SUCCESS = "ACTION_CONNECT_SUCCESS";
    public static final String ACTION_CONNECT_ERROR = "ACTION_CONNECT_ERROR";
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
    public static final String DEVICE = "DEVICE";
    public static final String ACTION_DATA_TO_SERVICE = "ACTION_DATA_TO_SERVICE";
    public static final String DATA = "DATA";
    public static final String ACTION_NOT_FOUND_SERVER = "ACTION_NOT_FOUND_DEVICE";
    public static final String ACTION_START_SERVER = "ACTION_STARRT_SERVER";
    public static final String ACTION_FOUND_DEVICE = "ACTION_FOUND_DEVICE";
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();


}
