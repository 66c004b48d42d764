/*
 * Answers whether the device has a connected network and whether a host responds within a timeout.
 * One shared instance is created eagerly. getInstance stores the application context in a static
 * field that isOnline needs, so getInstance must be called first.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;

//Checking network connectivity ie. Internet availability
public class NetworkStatus {
    NetworkInfo mobileInfo;
    NetworkInfo wifiInfo;
    ConnectivityManager connectivityManager;
    /**
     * Holds the last result: if isOnline hits an exception, it returns the previous value, which
     * is false at start.
     */
    boolean connected = false;
    static Context context;
    private static NetworkStatus instance = new NetworkStatus();
    private int TIMEOUT = 2000;

    public static NetworkStatus getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        return instance;
    }

    //Checking Internet availability
    public boolean isOnline() {
        try {
            //Creating connectivity manager instance and get its manager
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means there is no connection, as in airplane mode, and gives
            // false.
            NetworkInfo networkStatus = connectivityManager.getActiveNetworkInfo();
            connected = networkStatus != null && networkStatus.isAvailable() && networkStatus.isConnected();
        }
        catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("NetworkStatus", e.toString());
        }
        return connected;
    }

    public boolean isReachableOverInternet(String host, int timeoutMs) {
        boolean reacheable = false;
        try {
            // Resolves the name, then probes the address for up to timeoutMs milliseconds. Any
            // failure, such as an unknown host, yields false.
            reacheable = InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reacheable;
    }

    public boolean isReachableOverInternet(String host) {
        boolean reacheable = false;
        try {
            reacheable = isReachableOverInternet(host, TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reacheable;
    }
}
