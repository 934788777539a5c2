package com.brabenia.rpc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The service half of the Messenger RPC that AppServiceClient talks to. Clients register under
 * their name with a CONNECT transaction; messages then go both ways through Messengers, and every
 * callback runs on the main thread, except onConnect, which runs in the CONNECT transaction.
 */
public abstract class AppService extends Service implements Callbacks.Service {
    private static final String TAG = AppService.class.getName();

    private final Map<String, Messenger> clients = new HashMap<>();
    private final Map<String, IBinder.DeathRecipient> deathRecipients = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(nameOf(msg.replyTo), msg.getData());
        }
    };
    final Messenger messenger = new Messenger(handler);
    private final ServiceImpl binder = new ServiceImpl(this);

    public abstract String getName();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called once every client has unbound: the clients still registered are gone.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        for (String who : clientNames()) {
            removeClient(who, null);
        }
        return false;
    }

    /**
     * Sends data to the client registered as toClientName; false when there is none or delivery
     * fails. replyTo lets the client answer this service.
     */
    public boolean send(String toClientName, Bundle data) {
        Messenger client;
        synchronized (clients) {
            client = clients.get(toClientName);
        }
        if (client == null) return false;
        Message msg = Message.obtain();
        msg.setData(data);
        msg.replyTo = messenger;
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "send to " + toClientName + " failed", e);
            return false;
        }
        return true;
    }

    /**
     * Registers a client under its name, replacing an earlier client of that name, and calls
     * onConnect. The client counts as disconnected when its messenger's binder dies.
     */
    void addClient(final String who, final Messenger client) {
        IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                removeClient(who, client);
            }
        };
        try {
            client.getBinder().linkToDeath(recipient, 0);
        } catch (RemoteException e) {
            // the client died before it was registered
            return;
        }
        Messenger old;
        synchronized (clients) {
            old = clients.put(who, client);
            IBinder.DeathRecipient oldRecipient = deathRecipients.put(who, recipient);
            if (old != null) old.getBinder().unlinkToDeath(oldRecipient, 0);
        }
        onConnect(who);
    }

    /**
     * Drops the client registered as who (only if it is still the messenger given, when one is)
     * and calls onDisconnect on the main thread, after the messages that arrived before.
     */
    void removeClient(final String who, final Messenger client) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (clients) {
                    Messenger current = clients.get(who);
                    if (current == null || (client != null && current != client)) return;
                    clients.remove(who);
                    current.getBinder().unlinkToDeath(deathRecipients.remove(who), 0);
                }
                onDisconnect(who);
            }
        });
    }

    private ArrayList<String> clientNames() {
        synchronized (clients) {
            return new ArrayList<>(clients.keySet());
        }
    }

    private String nameOf(Messenger client) {
        if (client == null) return null;
        synchronized (clients) {
            for (Map.Entry<String, Messenger> e : clients.entrySet()) {
                if (e.getValue().getBinder() == client.getBinder()) return e.getKey();
            }
        }
        return null;
    }
}
