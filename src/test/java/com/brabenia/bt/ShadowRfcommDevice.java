package com.brabenia.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The remote device's RFCOMM side: Robolectric's device shadow makes no insecure socket, so each
 * createInsecureRfcommSocketToServiceRecord here gives a new shadowed socket, kept as the last one.
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommDevice extends ShadowBluetoothDevice {
    public BluetoothSocket socket;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return socket = Shadow.newInstanceOf(BluetoothSocket.class);
    }
}
