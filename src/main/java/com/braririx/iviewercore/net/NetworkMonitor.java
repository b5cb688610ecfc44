/*
 * Tracks the device's current network connection and publishes its addresses, netmasks, SSID and
 * connection type as a ParamMap whenever they change. Connectivity broadcasts, the start/stop
 * polling on a Handler, and the constructor all funnel into refresh, which builds a fresh map and
 * hands it to applyState. refresh either classifies only the active NetworkInfo or enumerates the
 * up, non-loopback interfaces, sorts them and takes the first as the primary one. applyState is
 * the single writer of the shared connected, connectionType and info state, does so under the
 * object's lock, and announces each change on the EventBus under "localIPAddressUpdated"; snapshot
 * reads that state under the same lock.
 */
package com.braririx.iviewercore.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.net.ConnectivityManagerCompat;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.FileUtils;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkMonitor {

    /**
     * Set only by init; getInstance returns null until init has run, and each init call replaces
     * it.
     */
    private static NetworkMonitor instance;

    public enum ConnectionType {NONE, VPN, WIFI, WAN, ETHERNET, OTHER}

    /**
     * Used for system services and for registering the receiver.
     */
    final Context context;

    /**
     * connected and connectionType are written only inside the synchronized applyState.
     */
    private boolean connected;
    private ConnectionType connectionType;
    /**
     * Shared published state: always holds the keys set by clearInfo, and is merged into, never
     * replaced, so readers should take a copy through snapshot.
     */
    private final ParamMap info;
    private final ConnectivityReceiver receiver = new ConnectivityReceiver();

    public NetworkMonitor(Context context) {
        // Relaxes the StrictMode thread policy of whichever thread constructs the monitor, so
        // refresh can enumerate interfaces and resolve addresses on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.context = context;
        this.info = new ParamMap(6);
        // Pre-filling every key means a later comparison in applyState never meets a missing SSID
        // or address.
        clearInfo(this.info);
        // Runs an initial refresh before the receiver is registered, so state is populated even if
        // no broadcast ever arrives.
        refresh(getConnectivityManager(context), null);

        //also register for vpn state feedback
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("vpn.connectivity");
        filter.addAction("com.android.server.vpn.CONNECTIVITY_CHANGE");
        // The receiver stays registered for the lifetime of the context; nothing in this class
        // unregisters it.
        this.context.registerReceiver(this.receiver, filter);
    }

    public boolean isConnected() {
        return connected;
    }

    public static void init(Context context) {
        instance = new NetworkMonitor(context);
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * Copies the entries of map into info under the lock, overwriting same-named keys and leaving
     * others untouched.
     */
    private synchronized void mergeInfo(ParamMap map) {
        info.putAll(map);
    }

    /**
     * Builds state from the NetworkInfo alone, without reading interface addresses, so the fresh
     * map keeps its cleared addresses and only connection flag and type vary.
     */
    private void updateFromNetworkInfo(NetworkInfo nw) {
        ParamMap info = new ParamMap(6);
        clearInfo(info);
        ConnectionType connType = ConnectionType.NONE;
        boolean connected = false;
        try {
            // A null argument means the caller had no broadcast info, so the currently active
            // network is queried instead.
            if (nw == null)
                nw = getConnectivityManager(this.context).getActiveNetworkInfo();
            // If there is no active network, nw is still null here and the throw is swallowed,
            // leaving the defaults NONE and disconnected.
            connected = nw.isConnected();
            connType = classifyNetwork(nw);
            ConnectivityManager cm = getConnectivityManager(this.context);
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cm.getAllNetworks();
            }
        } catch (Exception e) {
        }
        if (connected && info.getString("ipv4address").isEmpty() && info.getString("ipv6address").isEmpty()) {
            info.put("ipv4address", "127.0.0.1");
        }
        applyState(connected, connType, info);
    }

    /**
     * Turns the textual address in info into an InetAddress stored under "localAddress": IPv4
     * first, then IPv6, then the host's own local address.
     */
    private static void resolveLocalAddress(ParamMap info) {
        String address;
        InetAddress localaddr = null;
        address = info.getString("ipv4address");
        if (address == null || address.isEmpty()) {
            localaddr = null;
        } else {
            String[] parts = address.split("[.]");
            if (parts.length != 4) {
                localaddr = null;
            } else {
                byte[] data = new byte[4];
                for (int i = 0; i < 4; ++i)
                    data[i] = (byte) NumberParser.parseInt(parts[i]);
                try {
                    localaddr = InetAddress.getByAddress(data);
                } catch (UnknownHostException e) {
                    localaddr = null;
                }
            }
        }
        if (localaddr == null) {
            address = info.getString("ipv6address");
            if (address == null || address.isEmpty()) {
                localaddr = null;
            } else {
                // Groups are walked from last to first and written backwards from byte 15, low
                // byte then high byte, so the final group lands in bytes 14 and 15.
                String[] parts = address.split("[:]");
                byte[] data = new byte[16];
                for (int i = parts.length - 1, j = 15; i >= 0; --i) {
                    int value = NumberParser.parseInt(parts[i]);
                    data[j--] = (byte) (value & 0xFF);
                    data[j--] = (byte) ((value >> 8) & 0xFF);
                }
                try {
                    localaddr = InetAddress.getByAddress(data);
                } catch (UnknownHostException e) {
                    localaddr = null;
                }
            }
        }

        // Falls back to the host's own address when neither family produced one; it stays null
        // only if that lookup also fails.
        if (localaddr == null) {
            try {
                localaddr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
            }
        }
        info.put("localAddress", localaddr);
    }

    /**
     * For the standard connectivity action the NetworkInfo carried in the broadcast is used; the
     * two VPN actions pass null so refresh looks up the active network itself.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ConnectivityManager connectivity = getConnectivityManager(context);
            try {
                if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    refresh(connectivity, ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivity, intent));
                } else {
                    refresh(connectivity, null);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Collects one interface's usable addresses and flags, and orders interfaces so the best
     * candidate for the primary connection sorts first.
     */
    private static class InterfaceInfo implements Comparable<InterfaceInfo> {
        public final String name;
        public String ipv4Address;
        public String ipv4Netmask;
        public String ipv4Broadcast;
        public String ipv6Address;
        public String ipv6Netmask;
        public String macAddress;
        public boolean pointToPoint;
        public boolean loopback;

        /**
         * Name-based tiebreak, lower is better: ppp 0, wlan 1, eth 2, en 3, usb 4, anything else
         * 5; eth is tested before en because "eth" also starts with "en".
         */
        private final int priority;

        public InterfaceInfo(NetworkInterface iface) {
            String n = iface.getName();
            if (n == null) {
                name = "";
            } else {
                name = n;
            }
            priority = name.startsWith("ppp") ? 0 : name.startsWith("wlan") ? 1 : name.startsWith("eth") ? 2 : name.startsWith("en") ? 3 : name.startsWith("usb") ? 4 : 5;
            try {
                // If either flag query throws, the remaining flags keep their default false.
                pointToPoint = iface.isPointToPoint();
                loopback = iface.isLoopback();
            } catch (SocketException e) {
            }
        }

        /**
         * Ranks interfaces that compareTo found equal on both flags: an IPv4 address wins, then
         * among IPv4 holders a known MAC; without IPv4 on either side, an IPv6 address wins, then
         * a MAC; the name priority settles what is left.
         */
        private int compareRank(InterfaceInfo that) {
            boolean ipv4self = hasIpv4Address(this);
            boolean ipv4that = hasIpv4Address(that);
            if (ipv4self && !ipv4that) {
                return -1;
            } else if (ipv4that && !ipv4self) {
                return 1;
            }
            if (ipv4that) {
                int cmp = compareMacAddress(that);
                if (cmp != 0)
                    return cmp;
            } else {
                boolean ipv6self = hasIpv6Address(this);
                boolean ipv6that = hasIpv6Address(that);
                if (ipv6self && !ipv6that) {
                    return -1;
                } else if (ipv6that && !ipv6self) {
                    return 1;
                }

                if (ipv6that) {
                    int cmp = compareMacAddress(that);
                    if (cmp != 0)
                        return cmp;
                }
            }

            int a = this.priority;
            int b = that.priority;
            return a < b ? -1 : (a > b ? 1 : 0);
        }

        private boolean hasIpv4Address(InterfaceInfo that) {
            return that.ipv4Address != null && !that.ipv4Address.isEmpty();
        }

        private boolean hasIpv6Address(InterfaceInfo that) {
            return that.ipv6Address != null && !that.ipv6Address.isEmpty();
        }

        /**
         * Only presence matters here, not the MAC value: a non-empty MAC sorts first, and two
         * present or two absent compare equal.
         */
        private int compareMacAddress(InterfaceInfo that) {
            boolean macself = this.macAddress != null && !this.macAddress.isEmpty();
            boolean macthat = that.macAddress != null && !that.macAddress.isEmpty();
            if (macself && !macthat)
                return -1;
            else if (macthat && !macself)
                return 1;
            return 0;
        }

        // point-to-point and loopback interfaces sort before the others
        @Override
        public int compareTo(InterfaceInfo that) {
            // The point-to-point flag is decided first, so a point-to-point interface without a
            // MAC still outranks a Wi-Fi interface with one.
            if (this.pointToPoint == that.pointToPoint) {
                if (this.loopback == that.loopback)
                    return compareRank(that);
                if (this.loopback)
                    return -1;
                return 1;
            }
            if (this.pointToPoint)
                return -1;
            return 1;
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * Writes only the keys with a value, leaving the cleared empty strings otherwise; the MAC
         * address is never written here and only affects ordering.
         */
        public void fillInfo(ParamMap info) {
            if (ipv4Address != null) {
                info.put("ipv4address", ipv4Address);
                info.put("ipv4netmask", ipv4Netmask);
                if (ipv4Broadcast != null)
                    info.put("ipv4broadcast", ipv4Broadcast);
            }

            if (ipv6Address != null) {
                info.put("ipv6address", ipv6Address);
                info.put("ipv6netmask", ipv6Netmask);
            }
        }
    }

    /**
     * Returns the up, non-loopback interfaces that have at least one non-link-local address, in
     * enumeration order; an exception ends the scan and returns what was collected so far.
     */
    private List<InterfaceInfo> getInterfaceInfos() {
        List<InterfaceInfo> list = new ArrayList<InterfaceInfo>(2);
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface == null)
                    break;
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;

                InterfaceInfo iface = null;

                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address == null)
                        continue;

                    InetAddress localAddress = address.getAddress();
                    // Link-local addresses are skipped, so an interface with only link-local
                    // addresses is never created or listed.
                    if (localAddress == null || localAddress.isLinkLocalAddress())
                        continue;

                    int networkPrefixLength = address.getNetworkPrefixLength();
                    if (localAddress instanceof Inet4Address) {
                        if (iface == null)
                            iface = new InterfaceInfo(networkInterface);
                        // When an interface has several IPv4 addresses the last one enumerated
                        // wins, and likewise for IPv6.
                        iface.ipv4Address = localAddress.getHostAddress();

                        // Builds a mask whose low bits are set, e.g. prefix 24 gives 0x00FFFFFF,
                        // which formatIpv4 reads low byte first as 255.255.255.0.
                        int mask = ~0 >>> (32 - networkPrefixLength);
                        iface.ipv4Netmask = formatIpv4(mask);

                        InetAddress addr = address.getBroadcast();
                        if (addr != null)
                            iface.ipv4Broadcast = addr.getHostAddress();
                    } else if (localAddress instanceof Inet6Address) {
                        if (iface == null)
                            iface = new InterfaceInfo(networkInterface);
                        iface.ipv6Address = localAddress.getHostAddress();

                        // build the IPv6 netmask bytes from the prefix length
                        short n = (short) (networkPrefixLength & 0xffff);
                        byte[] buf = new byte[16];
                        byte val;
                        int i = 0;
                        // Whole bytes are filled while more than 8 bits remain, and the last byte
                        // gets the leftover bits, e.g. prefix 60 gives seven 0xFF bytes then 0xF0.
                        for (; n > 8; ++i, n -= 8) {
                            val = -1;
                            buf[i] = val;
                        }
                        if (n > 0) {
                            val = (byte) (-1 << (8 - n));
                            buf[i] = val;
                        }

                        // Prefix 64 yields FFFF:FFFF:FFFF:FFFF:0000:0000:0000:0000; %02X prints
                        // each byte as its unsigned value.
                        iface.ipv6Netmask = String.format("%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X",
                                buf[0], buf[1], buf[2], buf[3],
                                buf[4], buf[5], buf[6], buf[7],
                                buf[8], buf[9], buf[10], buf[11],
                                buf[12], buf[13], buf[14], buf[15]);
                    }
                }

                if (iface != null) {
                    iface.macAddress = macAddressOf(networkInterface);

                    list.add(iface);
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Restarting cancels any pending poll first, reuses the one PollTask, schedules it for one
     * second later, and also refreshes right away.
     */
    public synchronized void start(Handler h) {
        stop();
        this.refreshCounter = 10;
        if (this.refreshTask == null)
            this.refreshTask = new PollTask(this);
        this.handler = h;
        this.handler.postDelayed(this.refreshTask, 1000);

        refresh(getConnectivityManager(this.context), null);
    }

    /**
     * Safe to call repeatedly: the handler check makes a second stop only reset the counter.
     */
    public synchronized void stop() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.refreshTask);
            this.handler = null;
        }
        this.refreshCounter = 0;
    }

    /**
     * Copy made under the lock so callers never see a half-applied merge and cannot change the
     * shared map.
     */
    public synchronized ParamMap snapshot() {
        return new ParamMap(this.info);
    }

    public WifiLockHolder createWifiLockHolder(String tag, boolean multicast) {
        // Whether the lock targets Wi-Fi follows the last applied connection type, read without
        // the lock.
        return new WifiLockHolder(context, tag, this.connectionType == ConnectionType.WIFI, multicast);
    }

    int refreshCounter;
    Handler handler;
    private Runnable refreshTask;

    /**
     * Takes byte 0 from the low eight bits of mask and prints it first, matching how
     * getInterfaceInfos builds masks with their low bits set.
     */
    private String formatIpv4(int mask) {
        byte[] addrbytes = new byte[4];
        for (int i = 0; i < 4; ++i) {
            addrbytes[i] = (byte) ((mask >> (i * 8)) & 255);
        }
        return String.format((Locale) null, "%d.%d.%d.%d", new Object[]{
                Integer.valueOf(addrbytes[0] & 0xFF),   // left-most digit
                Integer.valueOf(addrbytes[1] & 0xFF),
                Integer.valueOf(addrbytes[2] & 0xFF),
                Integer.valueOf(addrbytes[3] & 0xFF)    // right-most digit
        });
    }

    /**
     * Returns null rather than throwing if the service lookup fails.
     */
    static ConnectivityManager getConnectivityManager(Context c) {
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) c.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
        }
        return cm;
    }

    /**
     * Formats the hardware address as two hex digits per byte separated by colons, so six bytes
     * give 17 characters; returns null when there is no address or the query throws.
     */
    public static String macAddressOf(NetworkInterface networkInterface) {
        String mac = null;
        try {
            byte[] hwaddr = networkInterface.getHardwareAddress();
            if (hwaddr == null || hwaddr.length <= 0)
                return null;

            StringBuilder sb = new StringBuilder(hwaddr.length * 3);
            for (int i = 0, l = 0; l < hwaddr.length; ++i, ++l) {
                byte data = hwaddr[l];
                if (i > 0)
                    sb.append(':');
                sb.append(NumberParser.HEX_DIGITS[(data >> 4) & 0x0F]);
                sb.append(NumberParser.HEX_DIGITS[data & 0x0F]);
            }

            mac = sb.toString();
            if (mac == null || mac.isEmpty())
                return null;
        } catch (Exception e) {
        }
        return mac;
    }

    /**
     * Builds a complete fresh map on each call and leaves comparing and publishing to applyState.
     */
    void refresh(ConnectivityManager cm, NetworkInfo nw) {
        if (FileUtils.useNetworkInfoOnly()) {
            updateFromNetworkInfo(nw);
            return;
        }

        // The Wi-Fi info is read up front because it supplies the MAC and SSID whether or not any
        // interface was found.
        WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifi != null ? wifi.getConnectionInfo() : null;
        }
        catch (Exception ex) {
        }
        ConnectionType connType = ConnectionType.NONE;
        // connected stays false in this path, so the connected state passed on is decided only by
        // whether a type other than NONE was found.
        boolean connected = false;
        ParamMap info = new ParamMap(6);
        clearInfo(info);
        List<InterfaceInfo> interfaces = getInterfaceInfos();
        if (!interfaces.isEmpty()) {
            Collections.sort(interfaces);
            InterfaceInfo iface = interfaces.get(0);
            iface.fillInfo(info);

            // A point-to-point interface sorting first while others exist is taken as a VPN
            // running over another link.
            if ((interfaces.size() > 1) && iface.pointToPoint) {
                connType = ConnectionType.VPN;
            } else {
                NetworkInfo nwinfo = nw;
                if (nwinfo == null) {
                    ConnectivityManager cn = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cn != null) {
                        nwinfo = cn.getActiveNetworkInfo();
                    }
                }
                if (nwinfo != null && nwinfo.isConnectedOrConnecting()) {
                    connType = classifyNetwork(nwinfo);
                } else {
                    // An interface has addresses but no active network is connected or connecting,
                    // so the type is left as OTHER and may still be raised to WIFI from the SSID.
                    connType = ConnectionType.OTHER;
                }
            }
        } else if (wifiInfo != null) {
            // With no usable interface the only data available is the Wi-Fi MAC; the type stays
            // NONE.
            String macaddr = info.getString("MACaddress");
            if (macaddr.isEmpty()) {
                macaddr = wifiInfo.getMacAddress();
                info.put("MACaddress", macaddr != null ? macaddr : "");
            }
        }

        if (wifiInfo != null) {
            String macaddr = info.getString("MACaddress");
            if (macaddr.isEmpty()) {
                macaddr = wifiInfo.getMacAddress();
                info.put("MACaddress", macaddr != null ? macaddr : "");
            }
            String ssid = wifiInfo.getSSID();
            if (ssid != null && !ssid.isEmpty()) {
                int nlen = ssid.length();
                // A quoted SSID such as "\"Home\"" is stripped to Home; an unquoted one is stored
                // as is further down.
                if (nlen > 2 && ssid.charAt(0) == '"' && ssid.charAt(nlen - 1) == '"') {
                    ssid = ssid.substring(1, nlen - 1);
                    // Only a generic OTHER is upgraded to WIFI; VPN, WAN and ETHERNET results keep
                    // their type even with an SSID present.
                    if (!ssid.isEmpty() && connType == ConnectionType.OTHER)
                        connType = ConnectionType.WIFI;
                    info.put("networkSSID", ssid);
                    resolveLocalAddress(info);
                    applyState(connected || connType != ConnectionType.NONE, connType, info);
                    return;
                }

                if (!ssid.isEmpty() && connType == ConnectionType.OTHER)
                    connType = ConnectionType.WIFI;
                info.put("networkSSID", ssid);
            }
        }
        resolveLocalAddress(info);
        applyState(connected || connType != ConnectionType.NONE, connType, info);
    }

    /**
     * Mobile subtypes map to WAN, Wi-Fi and WiMAX to WIFI, and unlisted types to OTHER.
     */
    private ConnectionType classifyNetwork(NetworkInfo nw) {
        if (nw == null)
            return ConnectionType.NONE;
        switch (nw.getType()) {
            default:
                return ConnectionType.OTHER;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return ConnectionType.WAN;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_VPN:
                return ConnectionType.VPN;
        }
    }

    /**
     * Skips everything when both the connected flag and the full map are unchanged, so repeated
     * polls publish nothing.
     */
    private synchronized void applyState(boolean connected, ConnectionType connType, ParamMap info) {
        if (this.connected == connected && this.info.equals(info))
            return;
        info.put("networkType", typeName(connType));
        discard(info);
        // With the flag unchanged, a different SSID or address (compared case-insensitively) is
        // reported as a disconnect with cleared data followed by the new state, so listeners see
        // the old connection end.
        if (this.connected == connected) {
            // SSID or address changed: announce a cleared state first
            String oldssid = this.info.getString("networkSSID");
            String newssid = info.getString("networkSSID");
            String oldipv4 = this.info.getString("ipv4address");
            String newipv4 = info.getString("ipv4address");
            String oldipv6 = this.info.getString("ipv6address");
            String newipv6 = info.getString("ipv6address");
            if (!oldssid.equalsIgnoreCase(newssid) || !oldipv4.equalsIgnoreCase(newipv4) || !oldipv6.equalsIgnoreCase(newipv6)) {
                this.connected = false;
                this.connectionType = ConnectionType.NONE;
                clearInfo(this.info);
                // Publishes a copy so listeners do not hold the shared map that mergeInfo is about
                // to overwrite.
                EventBus.publish("localIPAddressUpdated", this, new ParamMap(this.info));
            }
        }
        this.connected = connected;
        this.connectionType = connType;
        mergeInfo(info);
        // The published map is the caller's fresh map, not the shared info, which receives its
        // entries through mergeInfo.
        EventBus.publish("localIPAddressUpdated", this, info);

    }

    private static void discard(ParamMap info) {

    }

    /**
     * These are the strings stored under "networkType" for listeners.
     */
    private static String typeName(ConnectionType type) {
        switch (type) {
            case NONE:
                return "None";
            case ETHERNET:
                return "Ethernet";
            case VPN:
                return "VPN";
            case WAN:
                return "WAN";
            case WIFI:
                return "WiFi";
            case OTHER:
            default:
                return "Other";
        }
    }

    /**
     * Resets the eight string keys to their empty state with type "None"; "localAddress" is not
     * touched and keeps its last value.
     */
    private static void clearInfo(ParamMap info) {
        info.put("ipv4address", "");
        info.put("ipv4netmask", "");
        info.put("ipv6address", "");
        info.put("ipv6netmask", "");
        info.put("ipv4broadcast", "");
        info.put("MACaddress", "");
        info.put("networkSSID", "");
        info.put("networkType", typeName(ConnectionType.NONE));
    }

}
