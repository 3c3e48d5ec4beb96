/*
 * Tracks, for the whole process, whether any network is connected and which network types are up,
 * and tells registered listeners when that changes. initialize builds one instance, which takes a
 * snapshot from NetworkUtils.getConnectedNetworks, sets the static connected flag from it and
 * registers a receiver for the connectivity broadcast on the application context. Each broadcast
 * takes a fresh snapshot, compares it with the previous one by network type and stores it. Then,
 * holding the lock, it calls onConnectivityChanged if the overall flag flipped, followed by
 * onNetworkChanged for each type that appeared or vanished. The static listener methods do nothing
 * until initialize has run.
 */
package com.wh2007.open.handler;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.wh2007.open.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("MissingPermission")
public class NetworkStateMonitor {
    /**
     * Written inside the synchronized block of initialize, and volatile so that the double check
     * there sees a fully built instance.
     */
    private volatile static NetworkStateMonitor instance = null;
    /**
     * Read and written only through the synchronized static accessors; true when the latest
     * snapshot held at least one network.
     */
    private volatile static boolean networkConnected = false;

    private Application application = null;
    private ConnectivityReceiver receiver = null;
    /**
     * The last snapshot; the receiver compares each new snapshot against it and then replaces the
     * whole list rather than editing it.
     */
    private ArrayList<NetworkInfo> activeNetworks = null;
    /**
     * Changed only while holding lock; callbacks walk copies of it.
     */
    private ArrayList<NetworkChangeListener> listeners;

    private ReentrantLock lock = null;

    /**
     * In onNetworkChanged, networkType is the NetworkInfo type, and result is true for a type that
     * newly appeared and false for one that went away.
     */
    public interface NetworkChangeListener {
        void onConnectivityChanged(boolean result);

        void onNetworkChanged(int networkType, boolean result);
    }

    /**
     * Only the first call builds the instance; later calls ignore their context. It must run
     * before listeners are added, because the static add and remove methods drop any call made
     * earlier.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (NetworkStateMonitor.class) {
                if (instance == null) {
                    instance = new NetworkStateMonitor(context);
                }
            }
        }
    }

    public static void addOnNetworkChangeListener(NetworkChangeListener listener) {
        if (instance == null)
            return;
        if (listener == null)
            return;

        instance.addListener(listener);
    }

    public static void removeOnNetworkChangeListener(NetworkChangeListener listener) {
        if (instance == null)
            return;
        if (listener == null)
            return;

        instance.removeListener(listener);
    }

    private static synchronized boolean isConnected() {
        return networkConnected;
    }

    public static synchronized boolean isDisconnected() {
        return !networkConnected;
    }

    /**
     * Public, so the flag can be set from outside. The next broadcast overwrites it from the
     * snapshot, and that broadcast's change test compares against whatever value was set last.
     */
    public static synchronized void setConnected(boolean connected) {
        networkConnected = connected;
    }

    private NetworkStateMonitor(Context context) {
        application = (Application) context.getApplicationContext();

        activeNetworks = NetworkUtils.getConnectedNetworks(context);
        // An empty snapshot means disconnected.
        setConnected(!activeNetworks.isEmpty());

        // Created before the receiver is registered, because onReceive uses both.
        listeners = new ArrayList<>();
        lock = new ReentrantLock();

        receiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        application.registerReceiver(receiver, filter);
    }


    /**
     * Inner (non-static), so it reads and replaces the enclosing instance's snapshot and uses its
     * lock and listeners.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ArrayList<NetworkInfo> networks = NetworkUtils.getConnectedNetworks(application);

                boolean isConnectivityChanged = false;
                // The old flag is read before setConnected so that a flip can be seen: true before
                // and an empty snapshot now gives false and marks connectivity as changed.
                boolean oldNetworkConnected = NetworkStateMonitor.isConnected();
                setConnected(!networks.isEmpty());
                if (oldNetworkConnected != NetworkStateMonitor.isConnected()) {
                    isConnectivityChanged = true;
                }

                // 已断开的网络记为false，新连接的网络记为true
                boolean find;
                // Matching is by getType only, so a network swapped for another of the same type
                // yields no entry. Removals are keyed by the old NetworkInfo and additions by the
                // new one: old [WIFI] and new [MOBILE] give {WIFI=false, MOBILE=true}.
                HashMap<NetworkInfo, Boolean> changes = new HashMap<>();
                for (NetworkInfo oldNetworkInfo : activeNetworks) {
                    find = false;

                    for (NetworkInfo networkInfo : networks) {
                        if (oldNetworkInfo.getType() == networkInfo.getType()) {
                            find = true;
                            break;
                        }
                    }

                    if (!find) {
                        changes.put(oldNetworkInfo, false);
                    }
                }

                for (NetworkInfo networkInfo : networks) {
                    find = false;

                    for (NetworkInfo oldNetworkInfo : activeNetworks) {
                        if (oldNetworkInfo.getType() == networkInfo.getType()) {
                            find = true;
                            break;
                        }
                    }

                    if (!find) {
                        changes.put(networkInfo, true);
                    }
                }

                // Replaced outside the lock, before any listener runs.
                activeNetworks = networks;

                // Both branches deliver the per-type changes; only this branch first reports the
                // new overall state.
                if (isConnectivityChanged) {
                    boolean connected = NetworkStateMonitor.isConnected();
                    // Listeners run while the lock is held; a listener calling add or remove on
                    // this thread re-enters the reentrant lock, so each loop walks a copy of the
                    // list.
                    lock.lock();
                    try {
                        for (NetworkChangeListener listener : new ArrayList<>(listeners)) {
                            listener.onConnectivityChanged(connected);
                        }

                        notifyChanges(changes);
                    } finally {
                        lock.unlock();
                    }
                } else {
                    lock.lock();
                    try {
                        notifyChanges(changes);
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Called with lock held. Each valid entry goes to every listener once. HashMap order is
     * unspecified, so with several changes the order of onNetworkChanged calls is not fixed.
     * Entries with a null key or value are dropped.
     */
    private void notifyChanges(HashMap<NetworkInfo, Boolean> changedNetworks) {
        if (changedNetworks == null || changedNetworks.isEmpty())
            return;

        Iterator<Map.Entry<NetworkInfo, Boolean>> entryIterator = changedNetworks.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<NetworkInfo, Boolean> entry = entryIterator.next();
            if (entry == null) {
                entryIterator.remove();
                continue;
            }

            NetworkInfo networkInfo = entry.getKey();
            Boolean connected = entry.getValue();
            if (networkInfo == null || connected == null) {
                entryIterator.remove();
                continue;
            }

            for (NetworkChangeListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkChanged(networkInfo.getType(), connected);
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice; removeListener drops one
     * occurrence per call, since ArrayList.remove removes the first equal element.
     */
    private void addListener(NetworkChangeListener listener) {
        if (listener == null)
            return;

        lock.lock();
        try {
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    private void removeListener(NetworkChangeListener listener) {
        if (listener == null)
            return;

        lock.lock();
        try {
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }
}
