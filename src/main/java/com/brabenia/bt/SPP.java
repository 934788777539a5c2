/*
 * Holds one RFCOMM client connection to a Bluetooth device address, run by a thread that the
 * constructor starts. The thread checks the adapter, creates and connects a socket, then reads in
 * a loop and passes each chunk to EventCallbacks.OnData until a read fails or Close clears the run
 * flag. Send writes on the caller's thread through the same socket. Close shuts the socket, which
 * makes a blocked connect or read end. Callbacks receive this object, and its address tells
 * connections apart.
 */
package com.brabenia.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.util.UUID;

public class SPP {

    public static String TAG = "com.brabenia.bt.SPP";

    /**
     * Service record UUID passed when creating the socket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Cleared only by Close, and volatile so the reader thread sees the change. The thread uses it
     * to tell a requested shutdown from a failure.
     */
    private volatile boolean shoulRun = true;
    private Thread internalThread = null;
    private BluetoothSocket btSocket = null;
    private EventCallbacks cb;

    public final String address;

    public enum State {
        ERROR,
        OPENING,
        OPEN,
        CLOSING,
        CLOSED,
        NONE,
    }

    /**
     * Written by the connection thread and by Close; each later step of the thread runs only while
     * this is not ERROR.
     */
    State state = State.NONE;

    public void Send(String data) {
        // Copied to a local so that a concurrent Close nulling the field cannot cause a null
        // dereference between the check and the write.
        BluetoothSocket btSocket = this.btSocket;
        if (btSocket != null && data != null) {
            try {
                btSocket.getOutputStream().write(data.getBytes());
            } catch (Exception e) {
                // A failed write is reported through OnError; Module then closes and forgets the
                // connection.
                this.cb.OnError(this, e);
                Log.e(SPP.TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Synchronized because the caller's thread and, at its end, the connection thread may both
     * call it. The socket is nulled even when close throws, so a second call only repeats the
     * optional event.
     */
    public synchronized void Close(boolean sendEvent) {
        this.shoulRun = false;
        if (this.btSocket != null) {
            try {
                this.state = State.CLOSING;
                this.btSocket.close();
                this.state = State.CLOSED;
            } catch (Exception e) {

                Log.e(SPP.TAG, e.getMessage(), e);
            }
            this.btSocket = null;
        }
        if (sendEvent) {
            this.cb.OnClose(this);
        }
    }

    public SPP(String address, EventCallbacks callBacks) {

        this.cb = callBacks;
        this.address = address;

        this.internalThread = new Thread(new Runnable() {  // Thread Body
            @Override
            public void run() {
                Exception err = null;
                BluetoothAdapter btAdapter = null;

                try {
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Adapter problems are turned into exceptions so they share the err and ERROR
                    // handling with the later steps.
                    if (btAdapter == null) {
                        throw new Exception("bluetooth not supported");
                    }

                    if (!btAdapter.isEnabled()) {
                        throw new Exception("bluetooth not enabled");
                    }
                } catch (Exception e) {
                    state = State.ERROR;
                    err = e;
                    Log.e(SPP.TAG, e.getMessage(), e);
                }

                if (state != State.ERROR) {
                    try {

                        // getRemoteDevice throws on a malformed address, which lands in the catch
                        // below with state ERROR.
                        btSocket = btAdapter
                                .getRemoteDevice(address)
                                .createInsecureRfcommSocketToServiceRecord(SPP.MY_UUID);

                        if (btSocket == null) {
                            throw new Error("btSocket is null :(");
                        }

                    } catch (Exception e) {
                        state = State.ERROR;
                        err = e;
                        Log.e(SPP.TAG, e.getMessage(), e);
                    }
                }

                if (state != State.ERROR) {
                    // Discovery is cancelled first because an active scan slows the connection
                    // attempt.
                    btAdapter.cancelDiscovery();

                    try {
                        state = State.OPENING;
                        btSocket.connect();
                        state = State.OPEN;
                        cb.OnOpen(SPP.this);
                    } catch (Exception e) {
                        state = State.ERROR;
                        err = e;
                        Log.e(SPP.TAG, e.getMessage(), e);
                    }
                }


                if (state != State.ERROR && btSocket != null) {

                    // Each read yields up to 1024 bytes as one OnData chunk, so a message may
                    // arrive split or joined with the next. ISO-8859-1 maps each byte to one char,
                    // so 5 bytes read give a 5-char string.
                    byte[] buffer = new byte[1024];
                    int bytes;

                    while (shoulRun) {

                        try {
                            // At end of stream read returns -1 and the String constructor throws,
                            // which ends the loop through the catch like any read error.
                            bytes = btSocket.getInputStream().read(buffer);
                            String data = new String(buffer, 0, bytes, "ISO-8859-1");
                            cb.OnData(SPP.this, data);
                        } catch (Exception e) {
                            err = e;
                            Log.e(SPP.TAG, e.getMessage(), e);
                            break;
                        }
                    }
                }

                // After Close the socket's exception is expected, so err is reported only when no
                // stop was requested. A Close during a blocking connect ends here without OnError.
                if (shoulRun && err != null) {
                    cb.OnError(SPP.this, err);
                }

                // Frees the socket when the thread ends on its own; skipped when Close already ran
                // and nulled the socket.
                if (shoulRun || btSocket != null) {
                    Close(false);
                }
            }

        });

        this.internalThread.start();
    }

    /**
     * Module implements this. OnOpen, OnData and the thread's OnError come on the connection
     * thread, OnError from Send comes on the sender's thread, and OnClose comes on whichever
     * thread calls Close with sendEvent true.
     */
    public interface EventCallbacks {
        void OnOpen(SPP s);

        void OnData(SPP s, String data);

        void OnClose(SPP s);

        void OnError(SPP s, Exception e);
    }
}
