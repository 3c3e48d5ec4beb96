/*
 * Collects the network entries that the system reports as connected. They go into a new list,
 * which stays empty when no connectivity service is available.
 */
package com.wh2007.open.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.bumptech.glide.q.g;

import java.util.ArrayList;

public class NetworkUtils {
    @SuppressLint("MissingPermission")
    public static ArrayList<NetworkInfo> getConnectedNetworks(Context context) {
        ArrayList<NetworkInfo> net_list = new ArrayList();
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService("connectivity");
        // Without a connectivity service, the method returns the empty list instead of failing.
        if (null == conMan) {
            return net_list;
        }
        // The helper's result picks the way to list networks: per Network object, or through the
        // older all-at-once NetworkInfo array.
        if (g.b()) {
            Network[] networks = conMan.getAllNetworks();
            for (Network typeNetwork : networks) {
                NetworkInfo typeNetworkInfo = conMan.getNetworkInfo(typeNetwork);
                // Entries with no info, or that are not connected, are skipped, so the list holds
                // only connected ones.
                if (null != typeNetworkInfo && typeNetworkInfo.isConnected()) {
                    net_list.add(typeNetworkInfo);
                }
            }
        } else {
            NetworkInfo[] netInfoList = conMan.getAllNetworkInfo();
            for (NetworkInfo networkInfo : netInfoList) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    net_list.add(networkInfo);
                }
            }
        }
        return net_list;
    }

}
