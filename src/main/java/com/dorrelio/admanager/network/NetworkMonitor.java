/*
 * Tracks network connectivity and tells each registered NetworkListener whenever a check finds the
 * device connected. The one shared instance is set up by onActivityCreate, which stores the
 * application context and registers a single connectivity broadcast receiver. Every broadcast and
 * every later onActivityCreate runs the check again. isConnected reads the stored context, so it
 * needs the first onActivityCreate to have run.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity from onActivityCreate on, and calls its listeners when the network is, or
 * becomes, connected.
 */
public class NetworkMonitor extends Worker {

    /**
     * Created on first call and returned unchanged afterwards.
     */
    public static NetworkMonitor getInstance() {
        if (m_singleton == null) {
            m_singleton = new NetworkMonitor();
        }
        return m_singleton;
    }

    private NetworkMonitor() {
    }

    public void addListener(NetworkListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        // The receiver is registered once, on the application context, so a recreated activity
        // adds no other.
        if (m_context == null) {
            m_context = activity.getApplicationContext();
            m_context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    notifyIfConnected();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Checks at once as well, so listeners added before this call hear of a connection that
        // already exists at create time, not only of later changes.
        notifyIfConnected();
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void notifyIfConnected() {
        // Listeners are called on every check that finds a connection, including repeated
        // broadcasts while still connected, so one listener can be called many times.
        if (isConnected()) {
            for (NetworkListener listener : m_listeners) {
                listener.onNetworkConnected();
            }
        }
    }

    public interface NetworkListener {
        void onNetworkConnected();
    }

    private static NetworkMonitor m_singleton;

    /**
     * Called in the order added; the class has no way to remove a listener.
     */
    private final List<NetworkListener> m_listeners = new ArrayList<NetworkListener>();

    private Context m_context;
}
