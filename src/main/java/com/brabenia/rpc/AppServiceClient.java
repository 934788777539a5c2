package com.brabenia.rpc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * A named client of one AppService. It binds the service at once; cb.onConnect follows when the
 * service has answered CONNECT, and the service's messages reach cb.onMessage on the looper of
 * the thread that builds this client.
 */
public class AppServiceClient {
    private static final String TAG = AppServiceClient.class.getName();

    private final String who;
    private final Context context;
    private final ComponentName component;
    private final Callbacks.ServiceClient cb;
    private final ServiceClientImpl client;
    private volatile IBinder service;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            client.connect(binder);
        }

        /**
         * The service's process died; the binding stays, and onServiceConnected comes again when
         * the service is recreated. Nothing to report after disconnect() has run.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (service == null) return;
            service = null;
            cb.onDisconnect();
        }
    };

    public AppServiceClient(String who, Context context, ComponentName component, Callbacks.ServiceClient cb) {
        this.who = who;
        this.context = context;
        this.component = component;
        this.cb = cb;
        this.client = new ServiceClientImpl(who, cb);
        connect();
    }

    /**
     * Returns false while not connected to the service.
     */
    public boolean send(Bundle data) {
        return service != null && client.send(data);
    }

    /**
     * Binds the service again after disconnect; does nothing while bound.
     */
    public synchronized void connect() {
        if (bound) return;
        bound = context.bindService(new Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE);
        if (!bound) Log.e(TAG, who + " cannot bind " + component);
    }

    /**
     * Tells the service that this client leaves, then unbinds it; cb.onDisconnect follows when it
     * was connected.
     */
    public synchronized void disconnect() {
        if (!bound) return;
        bound = false;
        IBinder binder = service;
        service = null;
        if (binder != null) {
            Parcel req = Parcel.obtain();
            Bundle b = new Bundle();
            b.putString("who", who);
            req.writeBundle(b);
            try {
                binder.transact(ServiceImpl.ACTION.DISCONNECT.value(), req, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                Log.e(TAG, who + " disconnect", e);
            }
            req.recycle();
        }
        context.unbindService(connection);
        if (binder != null) cb.onDisconnect();
    }
}
