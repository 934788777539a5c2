/*
 * Declares listener contracts for a messaging link: the service side learns which sender each
 * event came from, while the client side does not.
 */
package com.brabenia.rpc;

import android.os.Bundle;

public class Callbacks {
    public interface Service {
        public void onMessage(String from, Bundle data);
        public void onConnect(String from);
        public void onDisconnect(String from);
    }
    public interface ServiceClient {
        public void onMessage(Bundle data);
        public void onConnect();
        public void onDisconnect();
    }
}
