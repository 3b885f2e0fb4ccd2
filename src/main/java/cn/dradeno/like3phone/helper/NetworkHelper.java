/*
 * Finds the device's local IPv4 address for the active connection. getLocalIp asks
 * ConnectivityManager for the connected network's type and maps Wi-Fi to interface wlan0 and
 * Ethernet to eth0. getInterfaceIp then returns the first non-loopback IPv4 address bound to that
 * interface.
 */
package cn.dradeno.like3phone.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dradeno.like3phone.application.SoftApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Iterator;

public class NetworkHelper {

    /**
     * 获取本地IP地址 (WiFi或以太网)
     */
    public static String getLocalIp() {
        int networkType = getNetworkType();

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return getInterfaceIp("wlan0");
        } else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
            return getInterfaceIp("eth0");
        }

        // Any other type, including -1 for no connected network, yields an empty string. A missing
        // interface, or one with only IPv6 or loopback addresses, yields null instead, so callers
        // may see either value.
        return "";
    }

    private static int getNetworkType() {
        Context ctx = SoftApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();

        if (activeInfo != null
                && activeInfo.getState() == NetworkInfo.State.CONNECTED) {
            return activeInfo.getType();
        }

        // -1 matches no ConnectivityManager type constant, so getLocalIp falls through to its
        // empty-string result. A network that exists but is still connecting also lands here.
        return -1;
    }

    private static String getInterfaceIp(String ifaceName) {
        if (com.google.common.base.Strings.isNullOrEmpty(ifaceName)) {
            return null;
        }

        NetworkInterface iface = null;

        try {
            iface = NetworkInterface.getByName(ifaceName);
        } catch (SocketException e) {
            iface = null;
        }

        if (iface != null) {
            Iterator<InterfaceAddress> ifAddrIterator = iface
                    .getInterfaceAddresses().iterator();
            InterfaceAddress inetIfAddr;
            InetAddress inetAddr;

            while (ifAddrIterator.hasNext()) {
                inetIfAddr = ifAddrIterator.next();
                inetAddr = inetIfAddr.getAddress();
                String result = inetAddr.getHostAddress();

                if (inetAddr.isLoopbackAddress()
                        || !(inetAddr instanceof Inet4Address)) {
                    continue;
                }

                return result;
            }
        }

        return null;
    }
}
