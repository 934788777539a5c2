/*
 * Runs one Bluetooth LE GATT connection to a remote device and reports its events through
 * EventCallbacks. Connect starts connectGatt. A successful connect requests an MTU, onMtuChanged
 * records the chunk size and starts service discovery, and onServicesDiscovered assigns the
 * notifying characteristics to achar, gsmchar, gnsschar and nchar in the order they are found.
 * Send and sendCommandOnExtraChar add entries to txMsgs under the object lock. flushTXMsgs writes
 * one entry at a time, and onCharacteristicWrite releases the link for the next one. The
 * disconnect handler reads mConnectionState to choose between OnError and OnClose.
 */
package com.brabenia.bluetooth.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Gatt extends BluetoothGattCallback implements DeviceConnection {

    /**
     * Tag passed as the first argument of every cb.OnBtMsg diagnostic call.
     */
    private static final String BT_LOG = "btLog";
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * NONE until Connect runs. It becomes OPENING after connectGatt, OPEN on connect, ERROR if
     * Connect fails, and CLOSED after Close(true).
     */
    private State mConnectionState = State.NONE;

    /**
     * First notifying characteristic found during discovery. Send writes on it, and finding it
     * fires OnOpen.
     */
    private BluetoothGattCharacteristic achar = null;
    /**
     * Set for the fourth and any later notifying characteristic, so it ends up holding the last
     * one found. enableLogger toggles its notifications.
     */
    private BluetoothGattCharacteristic nchar = null;
    /**
     * Second notifying characteristic found; gnsschar below takes the third.
     */
    private BluetoothGattCharacteristic gsmchar = null;
    private BluetoothGattCharacteristic gnsschar = null;

    private final EventCallbacks cb;

    private static final String TAG = Gatt.class.getCanonicalName();

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902). Writing it turns
     * notifications on or off.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Largest chunk in bytes that Send puts in one queue entry. The default 244 is 247 - 3, the
     * same formula onMtuChanged applies.
     */
    private int txLen = 244;
    /**
     * MTU requested after connecting, then replaced by the value the stack negotiates.
     */
    int mtu = 247;
    /**
     * False while a characteristic write is in flight; flushTXMsgs sends nothing until it is true
     * again.
     */
    private boolean isTXReady = true;
    /**
     * One queue shared by achar, gsmchar and gnsschar. Each entry goes out on the characteristic
     * it was queued for, in the order queued.
     */
    private LinkedList<Pair<BluetoothGattCharacteristic, String>> txMsgs = new LinkedList<>();

    /**
     * The caller supplies the listener that receives every connection, data and diagnostic event.
     */
    Gatt(EventCallbacks cb) {
        this.cb = cb;
    }

    /**
     * Connect to a GATT Server hosted by the remote BLE device. The connection
     * results are reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    @Override
    public boolean Connect(String address, Context context, BluetoothAdapter bluetoothAdapter) {

        cb.OnBtMsg(BT_LOG, "Calling for gatt connect, address: " + address);
        // Drops chunks left from an earlier connection and clears any in-flight flag, so the new
        // link starts with an empty queue.
        txMsgs.clear();
        isTXReady = true;
        mBluetoothDeviceAddress = address;

        try {
            // These exceptions go to the catch below, which logs them, sets ERROR and returns
            // false.
            if (bluetoothAdapter == null) {
                cb.OnBtMsg(BT_LOG, "Bluetooth not supported, bluetoothAdapter is null and is throwing exception");
                throw new Exception("Bluetooth not supported");
            } else if (!bluetoothAdapter.isEnabled()) {
                cb.OnBtMsg(BT_LOG, "Bluetooth is not enabled and is throwing Exception");
                throw new Exception("Bluetooth not enabled");
            } else {
                cb.OnBtMsg(BT_LOG, "Device discovered successfully and is now getting connected");
            }
            bluetoothAdapter.cancelDiscovery();
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // autoConnect false asks for a direct connection. This object receives the callbacks,
            // and the LE transport is forced.
            mBluetoothGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            // Set only after connectGatt returns. If getRemoteDevice rejects the address, control
            // jumps to the catch and the state becomes ERROR.
            mConnectionState = State.OPENING;
            return true;
        } catch (Exception ex) {
            cb.OnBtMsg(BT_LOG, "Problem in connecting device, ble error: " + ex.getMessage());
            Log.e(TAG, "ble Connect err", ex);
            mConnectionState = State.ERROR;
            return false;
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Runs whatever the status is. The 3 bytes taken off are the ATT write header, so a
        // negotiated 185 gives chunks of 182 bytes.
        this.mtu = mtu;
        txLen = mtu - 3;
        // The only call that starts service discovery, so onServicesDiscovered depends on an MTU
        // reply.
        mBluetoothGatt.discoverServices();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        cb.OnBtMsg(BT_LOG, "Connection state changed with status: " + status +" and newState: " + newState);
        // A failure status closes the GATT handle and is handled as a disconnect, whatever
        // newState says.
        if ((status != BluetoothGatt.GATT_SUCCESS)) {
            cb.OnBtMsg(BT_LOG, "Connection is getting disconnected on state changed");
            gatt.close();
            newState = BluetoothProfile.STATE_DISCONNECTED ;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            cb.OnBtMsg(BT_LOG, "Connection is established on new state change");
            mConnectionState = State.OPEN;
            // Service discovery starts once the MTU change is reported.
            mBluetoothGatt.requestMtu(mtu);
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            cb.OnBtMsg(BT_LOG, "Connection disconnected successfully on state changed");
            // An empty message means a clean close reported through OnClose; a non-empty one is
            // reported through OnError.
            String errMessage = "";
            // Trace: OPENING with a failure gives "Device unreachable", and OPEN with a failure
            // gives "Connection ended". OPEN or OPENING with success gives OnClose. NONE or ERROR
            // gives "Connection error", and CLOSING or CLOSED gives OnClose.
            if ((mConnectionState == State.OPEN || mConnectionState == State.OPENING)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (mConnectionState == State.OPENING) {
                        errMessage = "Device unreachable";
                    } else {
                        errMessage = "Connection ended";
                    }
                }
            } else if (mConnectionState != State.CLOSED && mConnectionState != State.CLOSING) {
                errMessage = "Connection error";
            }

            // Runs before the listener is told, so the state is already CLOSED and the handle
            // released when OnError or OnClose runs.
            Close(true);
            if (errMessage.length() > 0) {
                cb.OnBtMsg(BT_LOG, "Connection state change, on failure:  " + errMessage);
                // Close leaves the address in place, so the listener still receives it here.
                cb.OnError(mBluetoothDeviceAddress, new Exception(errMessage));
            } else {
                cb.OnBtMsg(BT_LOG, "Connection on close");
                cb.OnClose(mBluetoothDeviceAddress);
            }
        }
    }

    /**
     * Listen to service discovery complete event, enables notifications on the
     * characteristics which are allowed to do so in properties
     *
     * @param gatt The GATT database object
     * @param status Status of whether services were discovered
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        cb.OnBtMsg(BT_LOG, "On services discovered");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Used only for the empty check after the loop.
            List<BluetoothGattService> svclist = mBluetoothGatt.getServices();
            BluetoothGattService service = null;
            Iterator<BluetoothGattService> iterator = mBluetoothGatt.getServices().iterator();
            while (iterator.hasNext()) {
                service = iterator.next();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int notify = characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                    if (notify > 0) {
                        // Turns on local delivery for every notifying characteristic. The remote
                        // CCCD is written here only for the one that becomes achar; the others
                        // wait for subscribeExtraCharacteristics or enableLogger.
                        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                        // Roles go by order across all services: the first notifying
                        // characteristic becomes achar, the second gsmchar, the third gnsschar,
                        // and each later one overwrites nchar. With five, nchar ends as the fifth.
                        if (achar == null) {
                            if (notify > 0) {
                                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                    if (!CCCD_UUID.equals(descriptor.getUuid())) {
                                        continue;
                                    }
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    // Each CCCD write is reported back through onDescriptorWrite,
                                    // which tells the listener onSubscription.
                                    mBluetoothGatt.writeDescriptor(descriptor);
                                }
                                cb.OnBtMsg(BT_LOG, "Characteristics for Achar discovered");
                                achar = characteristic;
                                // OnOpen fires at this point, when achar is found, rather than at
                                // connection, and before the descriptor write completes.
                                cb.OnOpen(mBluetoothDeviceAddress, mBluetoothGatt.getDevice().getName());
                            }
                        } else {
                            if (gsmchar == null) {
                                cb.OnBtMsg(BT_LOG, "Characteristics for GSM discovered");
                                gsmchar = characteristic;
                            } else {
                                if (gnsschar == null) {
                                    cb.OnBtMsg(BT_LOG, "Characteristics for GNSS discovered");
                                    gnsschar = characteristic;
                                } else {
                                    nchar = characteristic;
                                }
                            }
                        }
                    }
                }
            }

            // A missing service list is reported ahead of a missing achar, and only one of the two
            // errors is sent.
            if (svclist.size() == 0) {
                cb.OnBtMsg(BT_LOG, "No Services found exception triggered");
                cb.OnError(mBluetoothDeviceAddress, new Exception("Service not found1"));
            } else if (achar == null) {
                cb.OnBtMsg(BT_LOG, "No characteristics found exception triggered");
                cb.OnError(mBluetoothDeviceAddress, new Exception("Characteristic not found"));
            }

        } else {
            // A failed discovery is reported as an error and leaves every characteristic field
            // unset.
            cb.OnError(mBluetoothDeviceAddress, new Exception("service not found2"));
        }
    }

    /**
     * Writes only the head of the queue, on its own characteristic, and then waits for
     * onCharacteristicWrite. A main-channel chunk queued before achar was found goes out on achar.
     * A null characteristic or a busy link leaves the queue untouched, and a write the stack turns
     * down stays at the head for the next flush. Callers hold the lock on this object.
     */
    private void flushTXMsgs() {
        if (isTXReady) {
            if (txMsgs.size() != 0) {
                // The head entry's own characteristic wins. A null one, from a Send made before
                // discovery, falls back to the current achar.
                BluetoothGattCharacteristic characteristic = txMsgs.getFirst().first != null ? txMsgs.getFirst().first : this.achar;
                if(characteristic != null) {
                    characteristic.setValue(txMsgs.getFirst().second);
                    if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                        txMsgs.removeFirst();
                        // Stays false until onCharacteristicWrite reports a completion on achar,
                        // gsmchar or gnsschar.
                        isTXReady = false;
                    }
                }
            }
        }
    }
    /**
     * Listen to descriptor write operation when writing to NOTIFY characteristic
     *
     * @param gatt The GATT database object
     * @param descriptor Descriptor which was written
     * @param status Status of whether the write was successful.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // The status is not checked. Subscribe, unsubscribe and logger writes all reach
        // onSubscription with the owning characteristic's UUID.
        String uuid = descriptor.getCharacteristic().getUuid().toString();
        cb.OnBtMsg(BT_LOG, "On descriptor write operation, uuid: "+uuid);
        cb.onSubscription(mBluetoothDeviceAddress, uuid );
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // The write status is ignored. Any completion on a known characteristic releases the link
        // and sends the next queued entry on the characteristic it was queued for.
        if (characteristic == this.achar) {
            cb.OnBtMsg(BT_LOG, "Writing on characteristics achar");
            synchronized (this) {
                isTXReady = true;
                flushTXMsgs();
            }
        }
        else if (characteristic == this.gsmchar || characteristic == this.gnsschar) {
            cb.OnBtMsg(BT_LOG, "Writing on characteristics GSM/GNSS");
            synchronized (this) {
                isTXReady = true;
                flushTXMsgs();
            }
        }
    }

    @Override
    public void enableLogger(boolean enable) {
        // nchar exists only when discovery found at least four notifying characteristics;
        // otherwise this does nothing.
        if (nchar == null) {
            return;
        }
        for (BluetoothGattDescriptor descriptor : nchar.getDescriptors()) {
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                continue;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void sendCommandOnExtraChar(String command, String componentId) {
        // A null gsmchar means fewer than two notifying characteristics, so there is no extra
        // channel to use.
        if (gsmchar == null) {
            return;
        }

        // componentId is compared with the lower-case form that UUID.toString returns. Any value
        // that does not match selects gnsschar.
        BluetoothGattCharacteristic characteristic = componentId.equals(gsmchar.getUuid().toString())? gsmchar : gnsschar;
        if (characteristic == null) {
            return;
        }
        synchronized(this) {
            // The whole command becomes one entry and is not split by txLen the way Send splits
            // messages.
            txMsgs.add(new Pair<>(characteristic, command));
            flushTXMsgs();
        }
    }

    @Override
    public void subscribeExtraCharacteristics(String uuid) {
        cb.OnBtMsg(BT_LOG, "Subscribing extra characteristics uuid:"+ uuid);
        if (gsmchar == null) {
            return;
        }
        // Same selection as sendCommandOnExtraChar. A null gnsschar makes subscribeChar return
        // without writing.
        if (gsmchar.getUuid().toString().equals(uuid)) {
            subscribeChar(gsmchar);
        } else {
            subscribeChar(gnsschar);
        }
    }

    @Override
    public void unsubscribeExtraCharacteristics(String uuid) {
        cb.OnBtMsg(BT_LOG, "Unsubscribing extra characteristics uuid: "+uuid);
        if (gsmchar == null) {
            return;
        }
        if (gsmchar.getUuid().toString().equals(uuid)) {
            unsubscribeChar(gsmchar);
        } else {
            unsubscribeChar(gnsschar);
        }
    }

    /**
     * Listen to Characteristic change notifications (indications and
     * notifications which are activated)
     *
     * @param gatt The GATT database object
     * @param characteristic characteristic which triggered the notification
     */
    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        // The UUID goes with the bytes, so the listener can tell main-channel data from GSM or
        // GNSS data.
        cb.OnData(mBluetoothDeviceAddress, characteristic.getValue(), characteristic.getUuid().toString());
    }

    @Override
    public String getAddress() {
        // Still returns the last address after Close, because Close does not clear it.
        return mBluetoothDeviceAddress;
    }

    @Override
    public State getConnectionState() {
        return mConnectionState;
    }

    @Override
    public boolean isBle() {
        return true;
    }
    /**
     * Send a message to the device in chunks that fit the negotiated MTU. Each
     * next chunk is written once the previous write is reported through the
     * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param message String to be sent out on WRITE characteristic
     */
    @Override
    public void Send(String message) {
        synchronized(this) {
            int start = 0;
            int bytes = 0;
            // Counts the UTF-8 length of each code point so that no chunk exceeds txLen bytes.
            // Stepping by charCount keeps surrogate pairs together.
            for (int x = 0; x < message.length(); ) {
                int cp = message.codePointAt(x);
                int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
                // x > start puts at least one code point in every chunk. Example: with txLen 244,
                // 300 ASCII characters give 244 and 56. With three-byte characters, the 82nd would
                // reach 246, so the chunk stops at 81.
                if (bytes + n > txLen && x > start) {
                    // Holds the achar that is current when Send runs; null before discovery, which
                    // flushTXMsgs resolves.
                    txMsgs.add(new Pair<>(this.achar, message.substring(start, x)));
                    start = x;
                    bytes = 0;
                }
                bytes += n;
                x += Character.charCount(cp);
            }
            // Queues the remainder. An empty message queues nothing but still triggers a flush.
            if (start < message.length()) {
                txMsgs.add(new Pair<>(this.achar, message.substring(start)));
            }
            flushTXMsgs();
        }
    }

    private void subscribeChar(BluetoothGattCharacteristic characteristic) {
        cb.OnBtMsg(BT_LOG, "Subscribe Characteristics");
        // gnsschar may be unset when fewer than three notifying characteristics exist, so null is
        // ignored.
        if (characteristic == null) {
            return;
        }
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                continue;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private void unsubscribeChar(BluetoothGattCharacteristic characteristic) {
        cb.OnBtMsg(BT_LOG, "Unsubscribe Characteristics");
        // Same null rule as subscribeChar; writes DISABLE into the CCCD instead.
        if (characteristic == null) {
            return;
        }
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                continue;
            }
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void Close(boolean releaseBtStack) {
        // Always disconnects. The handle is released only when releaseBtStack is true, so
        // Close(false) keeps it for later use.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }

        // The queue and isTXReady are left as they are; Connect resets them.
        nchar = null;
        achar = null;
        gsmchar = null;
        gnsschar = null;

        // With false, mConnectionState stays unchanged.
        if (releaseBtStack) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mConnectionState = State.CLOSED;
            mBluetoothGatt = null;
        }
    }

    @Override
    public void ReadRSSI() {
        // Reads only while OPEN; the value arrives later in onReadRemoteRssi.
        if (mConnectionState == State.OPEN) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Passes the value on without checking the status.
        cb.OnRSSI(mBluetoothDeviceAddress, rssi);
    }
}
