/*
 * Reports whether the device has a connected Wi-Fi or mobile network by wrapping the platform
 * connectivity service taken from a Context. isConnected checks Wi-Fi first and then mobile, and
 * both checks go through isConnectedTo. That method scans all networks on API 21 and up, and reads
 * only the active network on older versions.
 */
package com.wellalin.dynamometer.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.net.NetworkInfo;

import com.wellalin.dynamometer.AndroidVersion;

public class ConnectivityManager {

  /**
   * Fetched once in the constructor and reused for every check.
   */
  private final android.net.ConnectivityManager connectivityManager;

  public ConnectivityManager(Context context) {
    this.connectivityManager =
        (android.net.ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public boolean isConnected() {
    return isConnectedToWifi() || isConnectedToMobileNetwork();
  }

  private boolean isConnectedToMobileNetwork() {
    return isConnectedTo(android.net.ConnectivityManager.TYPE_MOBILE);
  }

  private boolean isConnectedToWifi() {
    return isConnectedTo(android.net.ConnectivityManager.TYPE_WIFI);
  }

  private boolean isConnectedTo(int networkType) {
    if (AndroidVersion.isLollipopOrHigher()) {
      return connectedToNetworkTypeForLollipop(networkType);
    } else {
      // Below API 21 the answer comes only from whether the active network is connected.
      NetworkInfo networkInfo = connectivityManager
          .getActiveNetworkInfo();
      return networkInfo != null && networkInfo.isConnected();
    }
  }

  @TargetApi(21)
  private boolean connectedToNetworkTypeForLollipop(int type) {
    Network[] networks = connectivityManager.getAllNetworks();
    for (Network network : networks) {
      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
      // The first network of the requested type decides the result; an empty or non-matching list
      // gives false.
      if ((networkInfo != null) && (networkInfo.getType() == type)) {
        return networkInfo.isConnected();
      }
    }
    return false;
  }

  public NetworkInfo getActiveNetworksInfo() {
    return connectivityManager.getActiveNetworkInfo();
  }
}
