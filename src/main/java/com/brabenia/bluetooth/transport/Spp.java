/*
 * Runs one classic Bluetooth RFCOMM connection using the Serial Port Profile UUID. Connect returns
 * at once and starts a thread that creates and connects the socket, then reads in a loop and
 * passes each block to OnData. Send writes straight to the socket on the caller's thread. Close
 * clears shouldRun and closes btSocket, which also stops the reader; the thread checks shouldRun
 * to decide whether to report errors and close. The GATT-only methods do nothing here, and
 * enableLogger sends a text command instead.
 */
package com.brabenia.bluetooth.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Spp implements DeviceConnection {

    private static final String BT_LOG = "btLog";
    private String mBluetoothDeviceAddress;
    private State mConnectionState = State.NONE;

    /**
     * The well-known Serial Port Profile service UUID (0x1101).
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final EventCallbacks cb;
    private static final String TAG = Spp.class.getCanonicalName();

    /**
     * Close sets this to false. The reader thread then stops looping, stops reporting errors and
     * skips its own Close call.
     */
    private volatile boolean shouldRun = true;
    private Thread internalThread = null;
    /**
     * Shared by the reader thread, Send and Close; Close sets it to null.
     */
    private volatile BluetoothSocket btSocket = null;

    public Spp(EventCallbacks cb) {
        this.cb = cb;
    }

    @Override
    public boolean Connect(String deviceAddress, Context appContext, BluetoothAdapter btAdapter) {
        // Reset so a Connect after Close starts a fresh read loop.
        shouldRun = true;
        mConnectionState = State.OPENING;
        this.mBluetoothDeviceAddress = deviceAddress;
        cb.OnBtMsg(BT_LOG, "On bluetooth connect, address: " + deviceAddress);
        internalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception err = null;
                BluetoothDevice device = null;
                BluetoothSocket socket = null;
                if (mConnectionState != State.ERROR) {
                    try {
                        device = btAdapter.getRemoteDevice(mBluetoothDeviceAddress);
                        socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                        btSocket = socket;
                        if (btSocket == null) {
                            throw new Error("btSocket is null :(");
                        }
                    } catch (Exception ex) {
                        err = ex;
                        cb.OnBtMsg(BT_LOG, "On connection error: " + err.getMessage());
                        mConnectionState = State.ERROR;
                        Log.e(TAG, err.getMessage(), err);
                    }
                }

                if (mConnectionState != State.ERROR) {
                    // Discovery is cancelled before the blocking connect below.
                    btAdapter.cancelDiscovery();
                    try {
                        mConnectionState = State.OPENING;
                        // Blocks until the link is up or fails; a failure sets ERROR and skips the
                        // read loop.
                        btSocket.connect();
                        mConnectionState = State.OPEN;
                        cb.OnOpen(mBluetoothDeviceAddress, device.getName());
                    } catch (Exception ex) {
                        err = ex;
                        cb.OnBtMsg(BT_LOG, "On connection error: " + err.getMessage());
                        mConnectionState = State.ERROR;
                        Log.e(TAG, err.getMessage(), err);
                    }
                }

                if (mConnectionState != State.ERROR && btSocket != null) {
                    byte[] buffer = new byte[1024];  // buffer store for the stream
                    int bytes; // bytes returned from read()
                    while (shouldRun) {
                        try {
                            // Blocks until data arrives or the socket closes. At end of stream
                            // read returns -1, copyOfRange throws, and the catch ends the loop.
                            // The copy matters because buffer is reused on every pass.
                            bytes = btSocket.getInputStream().read(buffer);        // Get number of bytes and message in "buffer"
                            cb.OnData(mBluetoothDeviceAddress, Arrays.copyOfRange(buffer, 0, bytes), "no char for spp");
                        } catch (Exception ex) {
                            err = ex;
                            cb.OnBtMsg(BT_LOG, "On connection error: " + err.getMessage());
                            Log.e(TAG, err.getMessage(), err);
                            break;
                        }
                    }
                }

                // After Close, the exception caused by closing the socket is not reported as an
                // error.
                if (shouldRun && err != null) {
                    cb.OnError(mBluetoothDeviceAddress, err);
                }

                // When the thread ends on its own it calls Close(false), which sets CLOSED without
                // firing OnClose. After an external Close it only closes its local socket
                // reference, because btSocket may already be null.
                if (shouldRun) {
                    Close(false);
                } else if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }
        });

        internalThread.start();

        // Always returns true. Connection failures come later through OnError from the thread.
        return true;
    }
    @Override
    public String getAddress() {
        return mBluetoothDeviceAddress;
    }

    @Override
    public State getConnectionState() {
        return mConnectionState;
    }

    @Override
    public void Send(String message) {
        cb.OnBtMsg(BT_LOG, "send message on bluetooth");
        BluetoothSocket socket = btSocket;
        if (socket != null) {
            if (message == null) {
                return;
            }
            try {
                // Encodes with the platform default charset and blocks the caller until the write
                // returns; failures go to OnError.
                socket.getOutputStream().write(message.getBytes());        // Send it out
            } catch (Exception e) {
                cb.OnBtMsg(BT_LOG, "On message send error: " + e.getMessage());
                cb.OnError(mBluetoothDeviceAddress, e);
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public synchronized void Close(boolean releaseBtStack) {
        shouldRun = false;
        if (btSocket != null) {
            try {
                mConnectionState = State.CLOSING;
                btSocket.close();
            } catch (Exception ex) {
                cb.OnBtMsg(BT_LOG, "On connection close error: "+ex.getMessage());
                Log.e(TAG, ex.getMessage(), ex);
            }
            btSocket = null;
        }

        cb.OnBtMsg(BT_LOG, "On close bluetooth called");
        mConnectionState = State.CLOSED;
        if (releaseBtStack) {
            // Only Close(true) fires OnClose; the reader thread's Close(false) does not.
            cb.OnClose(mBluetoothDeviceAddress);
        }
    }

    @Override
    public boolean isBle() {
        return false;
    }

    @Override
    public void sendCommandOnExtraChar(String command, String componentId) {

    }

    @Override
    public void subscribeExtraCharacteristics(String uuid) {

    }

    @Override
    public void unsubscribeExtraCharacteristics(String uuid) {

    }

    @Override
    public void enableLogger(boolean enable) {
        // Builds "~L1\r\n" or "~L0\r\n" and writes it through Send.
        StringBuilder logConfig = new StringBuilder("~L");
        logConfig.append(enable? "1":"0");
        logConfig.append("\r\n");
        this.Send(logConfig.toString());
    }

    @Override
    public void ReadRSSI() {
        //do nothing
    }
}
