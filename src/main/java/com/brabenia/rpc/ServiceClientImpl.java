/*
 * Runs the client half of a Messenger handshake over a raw Binder. connect sends this client's
 * name and its own Messenger in a CONNECT transaction, then keeps the service's Messenger from the
 * reply once that binder answers a ping. send and isAlive work only through that stored Messenger,
 * so connect must succeed first.
 */
package com.brabenia.rpc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceClientImpl {
    private final Callbacks.ServiceClient cb;
    private final String who;
    /**
     * The Handler's no-argument constructor ties it to the looper of the thread that builds this
     * object, so incoming messages reach cb on that thread.
     */
    @SuppressLint("HandlerLeak")
    final Messenger messenger= new Messenger(new Handler(){
        @Override
        public void handleMessage(Message msg) {
            cb.onMessage(msg.getData());
        }
    });

    private Messenger serviceMessenger;

    ServiceClientImpl(String who, Callbacks.ServiceClient cb) {
        this.cb=cb;
        this.who=who;
    }

    void connect(IBinder service) {
        Parcel req = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Bundle b=new Bundle();
        b.putString("who", who);
        b.putParcelable("mess", messenger);
        req.writeBundle(b);
        try {
            service.transact(ServiceImpl.ACTION.CONNECT.value(), req, reply, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        req.recycle();
        if (reply == null) return;
        Bundle res = reply.readBundle();
        reply.recycle();
        if (res == null) return;
        res.getString("who");
        Messenger m = res.getParcelable("mess");

        // A missing or dead service Messenger leaves the client unconnected, and onConnect is not
        // fired.
        if (m!=null && m.getBinder().pingBinder()) {
            serviceMessenger = m;
            cb.onConnect();
        }
    }

    /**
     * Returns false before a successful connect or when delivery throws; replyTo lets the service
     * answer this client's Messenger.
     */
    public boolean send(Bundle d) {
        if (serviceMessenger==null) return false;

        Message msg = Message.obtain();
        msg.setData(d);
        msg.replyTo=messenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isAlive() {
        return (serviceMessenger!=null && serviceMessenger.getBinder().pingBinder());
    }
}
