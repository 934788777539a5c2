/*
 * Declares an IInterface whose abstract Binder stub returns itself as its binder.
 */
package com.brabenia.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

interface ISystemServiceWrapper extends IInterface {
    abstract class Stub extends Binder implements ISystemServiceWrapper{

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
