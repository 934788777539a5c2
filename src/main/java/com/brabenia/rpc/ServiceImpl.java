package com.brabenia.rpc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder that AppService.onBind returns. Clients reach it with the transactions of ACTION;
 * each request and reply is one Bundle.
 */
public class ServiceImpl extends ISystemServiceWrapper.Stub {
    public enum ACTION {
        /** request {"who": client name, "mess": client messenger}, reply the same for the service */
        CONNECT,
        /** request {"who": client name}, no reply */
        DISCONNECT;

        public int value() {
            return IBinder.FIRST_CALL_TRANSACTION + ordinal();
        }
    }

    private final AppService service;

    ServiceImpl(AppService service) {
        this.service = service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == ACTION.CONNECT.value()) {
            Bundle req = data.readBundle(getClass().getClassLoader());
            Messenger client = req.getParcelable("mess");
            service.addClient(req.getString("who"), client);
            Bundle res = new Bundle();
            res.putString("who", service.getName());
            res.putParcelable("mess", service.messenger);
            reply.writeBundle(res);
            return true;
        }
        if (code == ACTION.DISCONNECT.value()) {
            Bundle req = data.readBundle(getClass().getClassLoader());
            service.removeClient(req.getString("who"), null);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
