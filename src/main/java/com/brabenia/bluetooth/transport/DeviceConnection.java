package com.brabenia.bluetooth.transport;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * One link to a single device. Base chooses Gatt for BLE and Spp for classic.
 */
interface DeviceConnection {
    void enableLogger(boolean val);
    boolean Connect(String address, Context con, BluetoothAdapter adapter);
    /**
     * Base passes true for classic links, for a link that connect replaces and for every link
     * when the adapter turns off.
     */
    void Close(boolean isClosingRfcomm);
    void Send(String data);
    void ReadRSSI();
    boolean isBle();
    String getAddress();
    State getConnectionState();
    void sendCommandOnExtraChar(String characteristic, String clear);
    void subscribeExtraCharacteristics(String characteristic);
    void unsubscribeExtraCharacteristics(String characteristic);
}
