/*
 * Provides the shared machinery of a LAN file connection: it sets process-wide jcifs options and
 * routes jcifs logging to Android, checks whether a usable Wi-Fi or Ethernet network is up, and
 * resolves server names to addresses. LookupName starts a DNSResolver, two LlmnrResolver instances
 * (LLMNR and mDNS) and several NbtResolver threads. It polls them every 100 ms and picks an answer
 * with getIpFromDnsReply, sameSubnet and getBroadcastAddressFromLocalIP, matched against the
 * localIP list. State shared across calls lives in fields: checkConnect and reconnectWifi write
 * connected, doAbort writes aborted, and the lookup reads localIP, may clear it and sets
 * lastFoundIpAddress. Subclasses supply directory listing, streaming and file transfer through the
 * abstract methods.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.dravero.tcplugins.LAN.R;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import jcifs.Config;
import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbFile;
import jcifs.util.LogStream;

/**
 * Everything concrete here is connection checking, name resolution and small helpers; the
 * protocol-specific file operations come from subclasses through the abstract methods.
 */
public abstract class LanConnectionBase {

    public boolean serverDoesNotSupportProtocol = false;

    protected PluginFunctions callback = null;
    protected boolean connected = false;
    /**
     * Set only through doAbort and polled by reconnectWifi's wait and LookupName's polling loop;
     * it stays set until doAbort(false) is called.
     */
    protected boolean aborted = false;
    protected boolean ignoreConnectionStatus = false;	//treat the device as connected even if Android reports no network
    /**
     * When false, checkConnect counts only Wi-Fi or Ethernet networks as connected.
     */
    protected boolean allowSmbViaPhone = false;
    protected boolean lastSuccessfulAnonymous = false;
    protected boolean connectedWithoutNameResolution = false;
    protected int emptyParcelSize = 0;
    /**
     * Local addresses that LookupName uses to pick broadcast addresses and subnet matches; null or
     * empty makes it prefer IPv6 answers, and a failed lookup sets it back to null.
     */
    protected List<String> localIP = null;
    protected String winsServer = "";
    /**
     * Last address LookupName found, with any port suffix appended; as a field it keeps its value
     * between calls.
     */
    protected String lastFoundIpAddress = null;
    protected int osVersion;

    //directory listing split into parts, handed out one by one through getDirectoryFromCache()
    protected String listCacheName = "";
    protected ArrayList<ArrayList<PluginItem>> listCache = null;

    protected volatile int threadInstance = 0;

    /**
     * Writes the anonymous flag through to the settings only when it differs from the stored one;
     * any error, including pcs still being null, is swallowed.
     */
    void saveSuccessfulAnonymous(boolean anonymous) {
        try {
            if (pcs.streamAnonymous != anonymous) {
                pcs.setStreamAnonymous(anonymous);
            }
        }
        catch (Throwable e) {}
    }

    protected ContextWrapper service = null;
    public ConnectSettings pcs;
    /**
     * jcifs keeps these options in static properties, so the WINS server and resolve order of the
     * most recently constructed connection apply to the whole process. The connection settings for
     * pathString are loaded last.
     */
    public LanConnectionBase(ContextWrapper context, PluginFunctions callback, String pathString, String winsServer, boolean allowSmbViaPhone) {
        
        service = context;
        this.callback = callback;
        this.winsServer = winsServer;
        this.allowSmbViaPhone = allowSmbViaPhone;
        emptyParcelSize = PluginItem.getEmptyParcelSize();

        osVersion = Utilities.getOsVersion();

        Config.setProperty("jcifs.netbios.cachePolicy", "60"); 

        Config.setProperty("jcifs.netbios.hostname", "android");
        // jcifs reads these timeouts in milliseconds: three NetBIOS retries of 5 s each and a 20 s
        // SMB response timeout.
        Config.setProperty("jcifs.netbios.retryCount", "3");
        Config.setProperty("jcifs.netbios.retryTimeout", "5000");
        Config.setProperty("jcifs.smb.client.responseTimeout", "20000");

        //WINS is only part of the resolve order if a WINS server is set
        Config.setProperty("jcifs.netbios.wins", winsServer);
        // With a WINS server set, WINS is tried between LMHOSTS and DNS; an empty or null server
        // leaves it out of the order.
        if (winsServer != null && winsServer.length() > 0)
            Config.setProperty("jcifs.resolveOrder", "LMHOSTS,WINS,DNS,BCAST");
        else
            Config.setProperty("jcifs.resolveOrder", "LMHOSTS,DNS,BCAST");

        // Sends jcifs log output to Android's debug log under the tag JCIFS Log. Decoding errors
        // are swallowed, so logging cannot throw back into jcifs, and single-byte writes are
        // dropped, so only array writes reach the log.
        LogStream.setInstance(new PrintStream(new OutputStream() {
            @Override
            public void write(byte[] bytes) {

                try {
                    Log.d("JCIFS Log", new String(bytes, "UTF-8"));
                }

                catch (Throwable e) {}

            }

            @Override
            public void write(byte[] buffer, int offset, int length) {

                try {
                    Log.d("JCIFS Log", new String(buffer, offset, length, "UTF-8"));
                }

                catch (Throwable e) {}

            }

            @Override
            public void write(int oneByte) throws IOException {}

        }));

        LogStream.setLevel(1);	

        // pcs has to exist before lastSuccessfulAnonymous is read from it, hence this order.
        pcs = new ConnectSettings(context, pathString);
        lastSuccessfulAnonymous = pcs.streamAnonymous;
    }

    /**
     * Does not query the system; it reports the last result of checkConnect or reconnectWifi, or
     * true whenever ignoreConnectionStatus is set.
     */
    public boolean isConnected() {
        return connected || ignoreConnectionStatus;
    }


    /**
     * Asks ConnectivityManager for the active network and, if there is none, scans all networks
     * for one in the CONNECTED state. Unless allowSmbViaPhone is set, a connection that is neither
     * Wi-Fi nor Ethernet counts as disconnected; for example, an active mobile network gives
     * false. Any exception gives false, and the result is also stored in connected.
     */
    public boolean checkConnect() 
    {
        if (ignoreConnectionStatus) {
            connected = true;
            return true;
        }

        connected = false;

        try {
            ConnectivityManager connMgr = (ConnectivityManager)service.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo conn = connMgr.getActiveNetworkInfo();
            connected = conn != null;

            boolean foundWifi = false;
            // Fallback when no active network is reported: conn ends up as the last connected
            // entry found, and foundWifi records whether any of them was Wi-Fi or Ethernet.
            if (!connected) {
                NetworkInfo[] allNetworks = connMgr.getAllNetworkInfo();
                if (allNetworks != null) {
                    for (int i = 0; i < allNetworks.length; i++) {
                        if (allNetworks[i].getState() == NetworkInfo.State.CONNECTED) {
                            conn = allNetworks[i];
                            connected = true;
                            int type = conn.getType();
                            // Any connected Wi-Fi or Ethernet network sets foundWifi.
                            foundWifi |= type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
                        }
                    }
                }
            }

            // Reached only when foundWifi is false, so conn is either the active network or the
            // last connected entry from the scan, and its type alone decides.
            if (!allowSmbViaPhone && connected && !foundWifi) {
                int type = conn.getType();
                connected = type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET;
            }
        }

        catch (Exception e) {
            connected = false;
        }

        return connected;
    }


    /**
     * Switches Wi-Fi on; if that reports failure on SDK 29 or later, it opens the internet
     * connectivity panel through the callback instead. If either step succeeds, it polls
     * checkConnect once a second for up to 20 seconds. The return is the last checkConnect result,
     * so it is false when the wait runs out or doAbort stops it. When neither step succeeds, or on
     * an exception, it returns false without polling.
     */
    public boolean reconnectWifi() 
    {
        WifiManager wifiManager = (WifiManager)service.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);

        try {
            connected = wifiManager.setWifiEnabled(true);
            if (!connected && Build.VERSION.SDK_INT >= 29) {
                Intent panelIntent = new Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                connected = callback.myStartActivity(panelIntent);
            }
            if (connected) {	//Wait up to 20 seconds for the Wifi to get ready.
                for ( int i = 20; i > 0 && !checkConnect() ; i--) {
                    Thread.sleep(1000, 0);
                    if (aborted)
                        break;
                }
            }
        }

        catch (Exception e) {
            connected = false;
        }

        return connected;
    }


    /**
     * Gives false when checkConnect fails or pcs is null. A stored password of a single tab
     * character is replaced by asking the dialog callback with RT_CRYPT_LOAD_PASSWORD. A non-null
     * answer becomes the password and gives true; null stores a newline and gives false; an
     * exception stores an empty password and gives false. Any other password gives true without
     * asking.
     */
    public boolean requestMasterPasswordIfNeeded() {
        if (checkConnect() && pcs != null) {
            if (pcs.password.equals("\t")) {
                try {
                    pcs.password = callback.mDialogCallback.requestProc(PluginFunctions.RT_CRYPT_LOAD_PASSWORD, pcs.displayname, "");
                    if (pcs.password == null) {
                        pcs.password = "\n";
                        return false;
                    }
                    else
                        return true;
                }
                catch (Throwable e) {
                    pcs.password = "";
                }
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Returns the listing part at index only for the cached path; a different path or an
     * out-of-range index gives null. Reading the last part discards the whole cache, so parts have
     * to be read in ascending order: with three parts, reading index 2 frees them all and a later
     * index 0 returns null.
     */
    public List<PluginItem> getDirectoryFromCache(int index, String path) {
        if (!path.equals(listCacheName) || index < 0 || index >= listCache.size())
            return null;
        List<PluginItem> list = listCache.get(index);
        if (index == listCache.size()-1) {	//Automatically remove the cache if we requested the last item.
            listCacheName = "";
            listCache.clear();
            listCache = null;
        }
        return list;
    }


    /**
     * Logs a finished copy with its speed, treating timeDiff as milliseconds. Example: 5,000,000
     * bytes in 2000 ms gives 2,500,000 bytes/s, which prints as 2441.4 kbytes/s. A zero or
     * negative timeDiff logs no speed.
     */
    protected void writeTimeToLog(String src, String dest, long bytesLong, long timeDiff) {
        String speed = "";

        if (timeDiff > 0) {
            long bytesPerSec;

            // Above 1,000,000 ms the time is first cut to seconds, so a long transfer's byte count
            // is not multiplied by 1000.
            if (timeDiff > 1000000)
                bytesPerSec = bytesLong/(timeDiff/1000);
            else
                bytesPerSec = bytesLong*1000/timeDiff;

            // The kbytes figure is bytes/1024 for the whole part and (bytes*10/1024) mod 10 for
            // the decimal, so 1000 to 1023 bytes/s print as 0.9 kbytes/s.
            if (bytesPerSec < 1000)
                speed = bytesPerSec + " bytes/s";
            else
                speed = (int)(bytesPerSec/1024) + "." + (int)(bytesPerSec*10/1024)%10 + " kbytes/s";
        }

        logProc(PluginFunctions.MSGTYPE_TRANSFERCOMPLETE, service.getString(R.string.copied) + " " + src + " -> " + dest + ", " + bytesLong + " bytes, " + speed );
    }


    public void doAbort(boolean abort) {
        aborted = abort;
    }


    public boolean isValidIpv4Address(String ip) {
        String[] parts = ip.split( "\\." );
        if (parts.length != 4)
            return false;
        for (int i = 0; i < 4; i++) {
            try {
                int value = Integer.parseInt( parts[i] );
                if (value < 0 || value > 255)
                    return false;
            }

            catch( Throwable e) {
                return false;
            }
        }
        return true;
    }


    /**
     * Walks the network interfaces in order, skipping those reported down and those whose names
     * start with p2p, and takes the scope id of the first non-loopback IPv6 address it finds. The
     * address is rebuilt with that scope id; when no interface has one, the enumeration runs out
     * and its exception returns the original address unchanged.
     */
    private Inet6Address retrieveScopeId(Inet6Address address) {	//uses the scope id of the first IPv6 address of an active interface
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            int scopeId = -1;
            while (true) {
                NetworkInterface netInterface = netInterfaces.nextElement();	//throws when there are no more interfaces
                if (netInterface == null)
                    return address;

                //check if interface isUp
                boolean isUp = true ;
                try {
                    // isUp is called by reflection; if that call fails, the interface is treated
                    // as up.
                    isUp = (Boolean)netInterface.getClass().getMethod("isUp").invoke(netInterface);
                }
                catch(Throwable e) {}

                if (isUp && !netInterface.getName().startsWith("p2p")) {
                    Enumeration<InetAddress> addresses = netInterface.getInetAddresses();

                    while (true) {
                        InetAddress inetAddress = null;
                        
                        try {
                            inetAddress = addresses.nextElement();
                        }
                        catch(Throwable e) {}

                        if (inetAddress == null)
                            break;	//no more addresses
                        if (inetAddress instanceof Inet6Address && !inetAddress.isLoopbackAddress()) {
                            scopeId = ((Inet6Address)inetAddress).getScopeId();
                            break;
                        }
                    }
                }
                // Checked after each interface, so the first interface that has a usable IPv6
                // address supplies the scope.
                if (scopeId >= 0)	//got scopeId
                    return Inet6Address.getByAddress(address.getHostAddress(), address.getAddress(), scopeId);
            }
        }

        //provide original address if an error occurs
        catch (Throwable e) {}

        return address;
    }


    /**
     * Example: [fe80::1]/share is split at the bracket into [fe80::1] and /share. That link-local
     * address has no scope id, so it is replaced by its text form carrying the scope from
     * retrieveScopeId, and /share is appended again. URLs without brackets, non-link-local
     * addresses and addresses that already carry a scope come back as they were.
     */
    public String GetMissingScopeId(String url) {	//Adds the scope id to a link-local IPv6 address in brackets
        try {
            if (url.length() > 4 && url.startsWith("[") && url.contains("]")) {
                int i = url.indexOf(']');
                String pathPart = url.substring(i+1);
                url = url.substring(0, i+1);
                // The port only satisfies the constructor; if the literal cannot be resolved,
                // getAddress is null and the URL is rebuilt unchanged.
                InetSocketAddress address = new InetSocketAddress(url, 445);
                InetAddress ip = address.getAddress();
                if (ip != null && ip.getAddress().length > 4 && ip.isLinkLocalAddress() && ip instanceof Inet6Address && ((Inet6Address)ip).getScopeId() == 0) {
                    url = "[" + retrieveScopeId((Inet6Address)ip).getHostAddress() + "]";
                }
                url += pathPart;
            }
        }
        catch (Throwable e) {}

        return url;
    }


    /**
     * Maps a signed byte to 0..255, so (byte)192, stored as -64, becomes 192; used when printing
     * address octets.
     */
    private int byteToInt(byte b) {
        int i = b;
        if (i < 0)
        i+= 256;
        return i;
    }


    /**
     * Returns lookup unchanged for a bracketed IPv6 literal, an IPv4 address (with or without a
     * port) or a name nobody answers for. Otherwise it returns the found address, with IPv6 in
     * brackets and the input's :port suffix appended. The wait ends when a source yields an
     * address, when every source has finished, or when doAbort is set. wakeOnLan is passed on to
     * the broadcast calculation.
     */
    public String LookupName(String lookup, boolean wakeOnLan) {	//resolves a server name with DNS, mDNS, LLMNR and NetBIOS in parallel
        String resolvedName = lookup;
        // Without local addresses there is no subnet to match IPv4 answers against, so IPv6
        // answers are preferred.
        boolean preferIpv6 = localIP == null || localIP.size() == 0;
        boolean bracketed = false;
        String host = lookup;
        // A name in brackets such as [nas] is unwrapped and forces IPv6 preference; a colon inside
        // the brackets marks an IPv6 literal, which is returned as is.
        if (lookup.length() > 4 && lookup.startsWith("[") && lookup.contains("]")) {
            host = lookup.substring(1, lookup.indexOf(']'));
            if (host.contains(":"))	//already an IPv6 address
                return lookup;
            preferIpv6 = true;
            bracketed = true;
        }

        // Splits off a port: nas:8445 becomes host nas with portSuffix :8445, which is appended to
        // whatever address is found.
        int i = host.indexOf(':');
        String portSuffix = "";	//port part, appended to the found address
        if (i > 0) {
            portSuffix = host.substring(i);
            host = host.substring(0, i);
        }

        if (!isValidIpv4Address(host)) {
            logProc(PluginFunctions.MSGTYPE_DETAILS, "DNS Lookup: " + host);

            DNSResolver dns = new DNSResolver(host);
            (new Thread(dns)).start();

            LlmnrResolver llmnr = new LlmnrResolver(host, preferIpv6, false);
            (new Thread(llmnr)).start();

            LlmnrResolver mDns = new LlmnrResolver(host, preferIpv6, true);
            (new Thread(mDns)).start();

            //NetBIOS: one query to the WINS server, one per local subnet and at most one general broadcast
            boolean prevBroadcastQuery = false;
            int localCount = (localIP == null ? 0 : localIP.size());
            // One slot for WINS, one per local address and one for the general broadcast; slots
            // fill from index 0, and nbtReqCount counts those actually started.
            NbtResolver[] nbtRequest = new NbtResolver[localCount + 1 + ((winsServer.length() > 0) ? 1:0)];
            int nbtReqCount = 0;
            // i = -1 is the WINS slot, 0 to localCount-1 are the local addresses and localCount is
            // the general broadcast; a lastIndex of -2 skips the whole loop, WINS included.
            int lastIndex = bracketed ? -2 : localCount;	//no NetBIOS lookup for names in brackets
            for (i = -1; i <= lastIndex; i++) {
                String broadCast = "255.255.255.255";
                if (i == -1) {
                    if (winsServer == null || winsServer.length() == 0)
                        continue;
                    broadCast = winsServer;
                    logProc(PluginFunctions.MSGTYPE_DETAILS, "WINS (" + broadCast + "): " + host);
                }
                else {
                    String localBroadcast;
                    // With wakeOnLan, each private local address first costs a one-second pause
                    // plus the wake packets, which delays the NetBIOS queries that follow.
                    if (i < lastIndex)
                        localBroadcast = getBroadcastAddressFromLocalIP(localIP.get(i), wakeOnLan);
                    else
                        localBroadcast = null;
                    if (localBroadcast != null && localBroadcast.length() > 0)
                        broadCast = localBroadcast;
                    else {
                        if (prevBroadcastQuery)
                            continue;
                        prevBroadcastQuery = true;
                    }
                    logProc(PluginFunctions.MSGTYPE_DETAILS, "NetBIOS (" + broadCast + "): " + host);
                }
                nbtRequest[nbtReqCount] = new NbtResolver(host, broadCast);
                (new Thread(nbtRequest[nbtReqCount++])).start();
            }

            logProc(PluginFunctions.MSGTYPE_DETAILS, "Lookup: " + host);

            while (true) {
                // Each pass checks the sources in a fixed priority, DNS, then mDNS, then LLMNR,
                // then NetBIOS, and the first one holding a usable address ends the loop.
                Utilities.ThreadSleep(100);

                // Sampled before any result is read, so the loop gives up only after a pass in
                // which every source had already finished and all their results were checked.
                boolean networkOngoing = !dns.done() | !llmnr.done() | !mDns.done();
                for(i = 0; i < nbtReqCount; i++) {
                    networkOngoing |= !nbtRequest[i].done();
                }

                if (dns.done()) {
                    // A finished source without a usable address leaves null here, and the next
                    // source is tried.
                    lastFoundIpAddress = getIpFromDnsReply(dns.get(), localIP, preferIpv6);
                    if (lastFoundIpAddress != null) {
                        // Once DNS has answered, the multicast lookups are stopped; the NetBIOS
                        // threads run to their own end.
                        llmnr.abort();
                        mDns.abort();
                        lastFoundIpAddress += portSuffix;
                        logProc(PluginFunctions.MSGTYPE_DETAILS, "DNS " + host + " -> " + lastFoundIpAddress);
                        Utilities.sleep(100);
                        break;
                    }
                }

                if (mDns.done()) {
                    lastFoundIpAddress = getIpFromDnsReply(mDns.get(), localIP, preferIpv6);
                    if (lastFoundIpAddress != null) {
                        llmnr.abort();
                        lastFoundIpAddress += portSuffix;
                        logProc(PluginFunctions.MSGTYPE_DETAILS, "mDNS " + host + " -> " + lastFoundIpAddress);
                        Utilities.sleep(100);
                        break;
                    }
                }

                if (llmnr.done()) {
                    lastFoundIpAddress = getIpFromDnsReply(llmnr.get(), localIP, preferIpv6);
                    if (lastFoundIpAddress != null) {
                        mDns.abort();
                        lastFoundIpAddress += portSuffix;
                        logProc(PluginFunctions.MSGTYPE_DETAILS, "LLMNR " + host + " -> " + lastFoundIpAddress);
                        Utilities.sleep(100);
                        break;
                    }
                }

                String lookupHost = "";
                for(i = 0; i < nbtReqCount; i++) {
                    NbtAddress[] addr;
                    if (nbtRequest[i] == null)
                        addr = null;
                    else
                        addr = nbtRequest[i].get();

                    if (addr != null && addr.length > 0) {
                        //prefer an address in the same subnet as the queried network, for general broadcasts as any queried network
                        int broadcastNum = -1;
                        try {
                            String broadcastIp = nbtRequest[i].getBroadcastAddress();
                            for (int n = 0; n < addr.length; n++) {
                                String ip;
                                try {
                                    ip = addr[n].getInetAddress().getHostAddress();
                                }
                                catch (Throwable e) {
                                    continue;
                                }
                                // An answer to the general broadcast matches if it lies in the
                                // subnet of any started query, the WINS one included.
                                if (broadcastIp.equals("255.255.255.255")) {
                                    for (int c = 0; c < nbtReqCount; c++) {
                                        if (sameSubnet(ip, nbtRequest[c].getBroadcastAddress())) {
                                            broadcastNum = n;
                                            break;
                                        }
                                    }
                                    if (broadcastNum >= 0)
                                        break;
                                }
                                else if (sameSubnet(ip, broadcastIp)) {
                                    broadcastNum = n;
                                    break;
                                }
                            }
                        }
                        catch (Throwable e) {}

                        // Without a subnet match the first returned address is used, but the scan
                        // goes on, so a later request with a matching address replaces it.
                        lookupHost = "";
                        try {
                            lookupHost = addr[broadcastNum < 0 ? 0 : broadcastNum].getInetAddress().getHostAddress();
                        }
                        catch (Throwable e) {}

                        if (lookupHost.length() > 0) {
                            llmnr.abort();
                            // Index 0 is the WINS request whenever a WINS server is set, because
                            // that slot is started first.
                            logProc(PluginFunctions.MSGTYPE_DETAILS, (i == 0 && winsServer.length() > 0 ? "WINS " : "NETBIOS ") + lookup + " -> " + lookupHost);
                            Utilities.sleep(100);
                            lastFoundIpAddress = lookupHost + portSuffix;
                            if (broadcastNum >= 0)
                                break;
                        }
                    }
                }

                if ((lastFoundIpAddress != null || !networkOngoing) || aborted)
                    break;
            }

            if (lastFoundIpAddress != null) {
                resolvedName = lastFoundIpAddress;
            }
            // Tells the DNS thread to skip its lookup if it is still in its initial one-second
            // wait.
            dns.threadDone = true;
        }

        // A failed lookup drops the local address list, so the next call prefers IPv6.
        if (lastFoundIpAddress == null)
            localIP = null;

        return resolvedName;
    }


    /**
     * Collects the text form of every non-loopback address on every interface, leaving out IPv6
     * addresses when filterIpv6 is set. An empty result returns null rather than an empty list, so
     * callers have to check for null.
     */
    public List<String> getLocalIpAdresses(boolean filterIpv6, boolean mDns) {
        List<String> ipAddr = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (filterIpv6 && inetAddress.getAddress().length > 4)
                        continue;
                    if (!inetAddress.isLoopbackAddress()) {	//localhost not needed
                        ipAddr.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        if (ipAddr.size() == 0)
            return null;
        return ipAddr;
    }


    private String getBroadcastAddressFromLocalIP(String localIP, boolean wakeLan) {	//broadcast address of private networks, null for other addresses
        try {
            InetAddress local = InetAddress.getByName(localIP);
            if (local != null) {
                byte[] addr = local.getAddress();
                if (addr != null & addr.length == 4) {
                    if (addr[0] == (byte)192 && addr[1] == (byte)168) {
                        addr[3] = (byte)255;
                    }
                    else if (addr[0] == (byte)10) {
                        addr[1] = (byte)255;
                        addr[2] = (byte)255;
                        addr[3] = (byte)255;
                    }
                    else if (addr[0] == (byte)172 && (addr[1] >= (byte)16) && addr[1] <= 31) {	//172.16.0.0 - 172.31.255.255
                        addr[1] |= 15;
                        addr[2] = (byte)255;
                        addr[3] = (byte)255;
                    }
                    else
                        addr[0] = 0;

                    if (addr[0] != 0) {
                        String addrTxt = byteToInt(addr[0]) + "." + byteToInt(addr[1]) + "." + byteToInt(addr[2]) + "." + byteToInt(addr[3]);
                        if (wakeLan) {
                            //send empty packets to port 139 of the neighbouring addresses
                            byte[] message = new byte[0];
                            Utilities.ThreadSleep(1000);
                            byte[] addrBytes = local.getAddress();
                            if (addrBytes.length == 4) {
                                int i = (addrBytes[3] < 9 ? 1 : addrBytes[3] - 8);
                                for (; i < 16; i++) {
                                    addrBytes[3] = (byte)i;
                                    local = InetAddress.getByName(byteToInt(addrBytes[0]) + "." + byteToInt(addrBytes[1]) + "." + byteToInt(addrBytes[2]) + "." + byteToInt(addrBytes[3]));
                                    DatagramPacket packet = new DatagramPacket(message, 0,local, 139);
                                    DatagramSocket socket = new DatagramSocket();
                                    try { socket.send(packet); } finally { socket.close(); }
                                }
                            }
                        }
                        return addrTxt;
                    }
                }
            }
        }
        catch (Throwable e) {
        }
        return null;
    }


    /**
     * With ipv6 set, the first IPv6 answer is taken, or the first answer if there is none.
     * Otherwise each answer is tested against the broadcast address of every entry in the localIP
     * field: a single answer is always taken, several answers yield the last one in a local
     * subnet, and with no match index 0 stays. The IPv4 branch runs only when LookupName saw a
     * non-empty localIP, which its preferIpv6 value ensures. IPv6 results are wrapped in brackets.
     */
    private String getIpFromDnsReply(InetAddress[] inetAddresses, List<String> localIPs, boolean ipv6) {
        if (inetAddresses == null || inetAddresses.length < 1)
            return null;

        int useAddr = 0;
        if (ipv6) {
            for (int i = 0; i < inetAddresses.length; i++) {
                String ip = (inetAddresses[i] == null ? null: inetAddresses[i].getHostAddress());
                if (isIpv6Address(ip)) {
                    useAddr = i;	//first IPv6 address
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < inetAddresses.length; i++) {
                String ip = (inetAddresses[i] == null ? null: inetAddresses[i].getHostAddress());
                for (int aa = 0; aa < localIP.size(); aa++) {
                    String broadcastIp = getBroadcastAddressFromLocalIP(localIP.get(aa), false);
                    if (inetAddresses.length == 1 || sameSubnet(ip, broadcastIp)) {	//last address in a local subnet
                        useAddr = i;
                        break;
                    }
                }
            }
        }
        String lookupHost = inetAddresses[useAddr].getHostAddress();
        if (isIpv6Address(lookupHost))
            lookupHost = "[" + lookupHost + "]";
        return lookupHost;
    }


    private boolean sameSubnet(String ip1, String ip2) {
        try {
            InetAddress local1 = InetAddress.getByName(ip1);
            InetAddress local2 = InetAddress.getByName(ip2);
            byte[] addr1 = local1.getAddress();
            byte[] addr2 = local2.getAddress();
            if (addr1.length != 4 || addr2.length != 4)
                return false;
            if (addr2[0] == (byte)255)
                return false;
            for (int i = 0; i < 4; i++) {
                if (addr1[i] != addr2[i] && addr2[i] != (byte)255)
                    return false;
            }
        }
        catch (Throwable e) {
            return false;
        }

        return true;
    }


    /**
     * True when the text resolves to an address longer than four bytes; any failure gives false.
     */
    private boolean isIpv6Address(String ip) {
        try {
            InetAddress local = InetAddress.getByName(ip);
            if (local != null) {
                byte[] addr = local.getAddress();
                if (addr != null && addr.length > 4)
                    return true;
            }
        }
        catch (Throwable e) {
        }
        return false;
    }

    /**
     * Forwards to the progress callback; any error, such as a missing callback, is swallowed, so
     * logging cannot break a lookup or a copy.
     */
    protected void logProc(int type, String message) {
        try {
            callback.mProgressCallback.logProc(type, message);

        }
    catch( Throwable e ) {}
    }


    public abstract List<PluginItem> getDirectory(String path);

    public abstract int lanDownloadFile(String remoteFileName, String localFileName, boolean overwrite, long size, long fileTime, boolean resume);

    public abstract boolean lanFileExists(String path);

    public abstract boolean lanCreateDirectory(String dir);

    public abstract boolean lanDeleteFile(String file);

    public abstract boolean lanRemoveDir(String file);

    public abstract int lanRenameMoveFile(String oldName, String newName, boolean move, boolean overwrite, LanConnectionBase targetConnection);

    public abstract int lanUploadFile(String localFileName, IRemoteCopyCallback copyCallback, String remoteFileName, boolean overwrite, boolean resume, long size, long lastModified);

    public abstract void closeConnection();

    /**
     * Result holder for work done on another thread: run does nothing here, and the volatile
     * fields make values written by one thread visible to another without locking. threadAborted
     * and threadDone carry the stop and finished signals.
     */
    public class MyRunnable implements Runnable {

        //Request that runs in its own thread and can be aborted.
        volatile boolean threadAborted = false;
        volatile boolean threadDone = false;
        volatile boolean emptyShare = false;
        volatile jcifs.smb.SmbFile[] ls = null;
        volatile List<NetShareInfo0> shares0 = null;
        volatile List<NetShareInfo1> shares1 = null;
        volatile List<FileIdBothDirectoryInformation> list = null;
        volatile long freespace = -1;
        volatile long totalspace = -1;

        @Override
        public void run() {
        }
    }

    public abstract StreamData lanStreamFile(String remoteFile);

    public abstract InputStream openSmbFile(String remoteFile);


    /**
     * Plain holder returned by lanStreamFile, pairing the open stream with its SmbFile, size and
     * time.
     */
    public class StreamData {

        InputStream stream = null;
        SmbFile smb = null;
        long fileSize = 0;
        long fileTime = 0;
    }


    /**
     * One NetBIOS lookup of a name against a single address, either a WINS server or a broadcast
     * address; LookupName starts one per query and polls done and get.
     */
    public class NbtResolver implements Runnable {

        private String server = null;
        private String broadcastAddress = null;
        private boolean threadDone = false;
        private NbtAddress[] nbtAddr = null;

        public NbtResolver(String address, String broadcastIp) {
            server = address;
            broadcastAddress = broadcastIp;
        }

        @Override
        public void run() {
            try {
                InetAddress broadcastIp = InetAddress.getByName(broadcastAddress);
                // Any failure, including no answer, leaves nbtAddr null, and done still becomes
                // true afterwards.
                nbtAddr = NbtAddress.getAllByName(server, 32, null, broadcastIp);
            }

            catch (Throwable e) {}

            threadDone = true;
        }

        public synchronized NbtAddress[] get() {
            return nbtAddr;
        }

        public synchronized boolean done() {
            return threadDone;
        }

        public synchronized String getBroadcastAddress() {
            return broadcastAddress;
        }
    }


    /**
     * One LLMNR or mDNS lookup in its own thread, for IPv4 or IPv6 as preferIpv6 says. LookupName
     * may call abort at any time; the flag is checked before the probe, before the real query and
     * on every receive pass.
     */
    public class LlmnrResolver implements Runnable {

        private String server = null;
        private boolean wantIpv6 = false;
        private boolean wantMdns = false;
        private boolean threadDone = false;
        private boolean aborted = false;
        private InetAddress[] retInetAddr = null;

        /**
         * Example: nas becomes nas.local. for mDNS; a name that already ends in .local. is kept as
         * is.
         */
        public LlmnrResolver(String domain, boolean preferIpv6, boolean lookForMdns) {
            if (lookForMdns && !domain.endsWith(".local."))	//mDNS names are in the .local domain
                domain+=".local.";
            server = domain;
            wantIpv6 = preferIpv6;
            wantMdns = lookForMdns;
        }

        @Override
        public void run() {
            // An abort that arrives during this short delay skips both queries.
            Utilities.sleep(100);

            if (!aborted) {

                Random r = new Random();
                String probeDomain = "";
                for (int i = 0; i < 8; i++) {			//random name that should not exist
                    probeDomain += (r.nextInt(26) + 97);
                }
                if (wantMdns)
                    probeDomain +=".local.";

                // The random name is queried first. If any responder answers it, the real name is
                // not queried and the result stays null.
                InetAddress[] addr = (wantIpv6) ? queryLlmnr6(probeDomain) : queryLlmnr(probeDomain);

                if (!aborted && addr == null) {

                    //only query the real name if nobody answers for the random one
                    if (wantIpv6)
                        retInetAddr = queryLlmnr6(server);
                    else
                        retInetAddr = queryLlmnr(server);

                }
            }

            threadDone = true;
        }

        public synchronized InetAddress[] get() {
            return retInetAddr;
        }

        public synchronized boolean done() {
            return threadDone;
        }

        public synchronized void abort() {

            aborted = true;
        }


        //RFC 4795 (or mDNS) query for IPv4 - returns null if no server answers

        private InetAddress[] queryLlmnr(String host) {
            // Binds a fixed local port, 5354 for mDNS or 5355 for LLMNR; if the port is taken, the
            // query returns null at once.
            DatagramSocket socket;
            try {
                socket = new DatagramSocket( wantMdns ? 5354:5355);
            } catch (Throwable e) {
                return null;
            }

            InetAddress[] addr = null;
            try {
                InetAddress local = InetAddress.getByAddress(new byte[] {(byte)224, 0, 0, (byte)(wantMdns ? 251:252)});

                // Example: host nas encodes as a length byte 3 followed by nas, so the packet is
                // 12 header bytes, 4 name bytes, 1 terminator, 2 type bytes and 2 class bytes: 3 +
                // 13 + 5 = 21.
                int rawLength = (host.length() + 13);	//header and encoded name
                int length = rawLength + 1 + 2 + 2; 
                byte[] payload = new byte[length];
                byte[] txtId = new byte[2];
                new Random().nextBytes(txtId);	//transaction id
                payload[0] =  txtId[0];
                payload[1] =  txtId[1];
                // All other header bytes stay zero, so this is a plain query with no answer
                // records.
                payload[5] =  1;	//one question
                int pos = 12;

                String[] parts = host.split("\\.");
                for (int i = 0; i < parts.length; i++) {
                    payload[pos++] = (byte)parts[i].length();
                    for (int aa = 0; aa < parts[i].length(); aa++) {
                        payload[pos++] = (byte)parts[i].charAt(aa);
                    }
                }
                payload[pos++] = 0;
                // Skips the high bytes of type and class, which stay zero.
                pos++;
                payload[pos++] = 01;	//type A (IPv4)
                pos++;
                payload[pos++] = 01;	//class IN

                DatagramPacket packet =  new DatagramPacket(payload, length, local, wantMdns ? 5353:5355);
                socket.send(packet);

                // Each receive waits at most 100 ms, so the abort flag and the one-second overall
                // limit are checked between waits.
                socket.setSoTimeout(100);
                long startTime = System.currentTimeMillis();
                while (!aborted && Math.abs(System.currentTimeMillis() - startTime) < 1000) {
                    byte buffer[] = new byte[4096];
                    packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);

                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    int recLength = packet.getLength();

                    // Accepts only a reply with the same transaction id, the response bit set, a
                    // zero fourth header byte, at most one question and 1 to 127 answers in the
                    // low count bytes; anything else is skipped and the next packet awaited.
                    if (recLength < 10 || !(buffer[0] == txtId[0] && buffer[1] == txtId[1] && (buffer[2] & 0x80) == 0x80
                            && buffer[3] == 0) || buffer[5] > 1 || buffer[7] <= 0)
                        continue;

                    pos = 12;
                    boolean problem = false;
                    // skip the question section because we are interested in answers and not questions
                    if (buffer[5] == 1) {
                        boolean questionsDone = false;
                        do {
                            if (pos >= recLength) {
                                problem = true;
                                break;
                            }

                            if ((buffer[pos] & 0xC0) == 0xC0) {		//compressed name
                                pos+=2;
                                questionsDone = true;
                            }
                            else {
                                if (buffer[pos] != 0)
                                    pos+=(buffer[pos] & 0xFF) + 1;		//just a name + length tag
                                else {
                                    pos++;					//end of name
                                    questionsDone = true;
                                }
                            }
                        } while (!questionsDone);

                        // Steps over the question's type and class.
                        pos+=4;

                        if (problem)
                            continue;	//failed packet
                    }

                    InetAddress[] found = null;
                    int foundCount = 0;
                    // Answer names are skipped the same way; a name running past the received data
                    // marks the packet as failed.
                    for (int aa = 0; aa < buffer[7]; aa++) {
                        boolean fieldDone = false;
                        do {							//Name parsing is the same as above
                            if (pos >= recLength) {
                                problem = true;
                                break;
                            }

                            if ((buffer[pos] & 0xC0) == 0xC0) {
                                pos+=2;
                                fieldDone = true;
                            }
                            else {
                                if (buffer[pos] != 0)
                                    pos+=(buffer[pos] & 0xFF) + 1;
                                else {
                                    pos++;
                                    fieldDone = true;
                                }
                            }

                        } while (!fieldDone);
                        pos+=8;	//type, class and TTL
                        // The two length bytes and four data bytes have to fit in the packet; only
                        // records whose data length is 4 are taken as addresses.
                        if (pos + 6 <= recLength) {
                            if (buffer[pos] == 0 && buffer[pos+1] == 4) {	//data length of an IPv4 address
                                byte addrBytes[] = new byte[4];
                                System.arraycopy(buffer, pos+2, addrBytes, 0, 4);
                                // Sized by the answer count, so entries after the last IPv4 record
                                // stay null.
                                if (found == null)
                                    found = new InetAddress[buffer[7]];
                                found[foundCount++] = InetAddress.getByAddress(addrBytes);
                            }
                            // Advances past this record's data whatever its type, to reach the
                            // next answer.
                            pos += 2 + ((buffer[pos] & 0xFF) << 8 | (buffer[pos+1] & 0xFF));	//data length and data
                            if (problem)
                                break;
                        }
                    }

                    if (problem)
                        continue;	//failed packet
                    // The first reply that parses ends the wait even if it held no IPv4 record, in
                    // which case addr stays null.
                    addr = found;
                    break;
                }
            }

            catch (Throwable e) {
            }

            try {
                socket.close();
            }
            catch (Throwable e) {
            }

            return addr;	//null on failure
        }

        //RFC 4795 (or mDNS) query for IPv6 - returns null if no server answers
        private InetAddress[] queryLlmnr6(String host) {
            // Same exchange as queryLlmnr, but it asks ff02::fb or ff02::1:3 for AAAA records and
            // takes 16-byte answer data.
            DatagramSocket socket;
            try {
                socket = new DatagramSocket( wantMdns ? 5354:5355);
            } catch (Throwable e) {
                return null;
            }

            InetAddress[] addr = null;
            try {
                InetAddress local = Inet6Address.getByName(wantMdns ? "ff02::fb" : "ff02::1:3"); 

                int rawLength = (host.length() + 13);	//header and encoded name
                int length = rawLength + 1 + 2 + 2; 
                byte[] payload = new byte[length];
                byte[] txtId = new byte[2];
                new Random().nextBytes(txtId);	//transaction id
                payload[0] =  txtId[0];
                payload[1] =  txtId[1];
                payload[5] =  1;	//one question
                int pos = 12;

                String[] parts = host.split("\\.");
                for (int i = 0; i < parts.length; i++) {
                    payload[pos++] = (byte)parts[i].length();
                    for (int aa = 0; aa < parts[i].length(); aa++) {
                        payload[pos++] = (byte)parts[i].charAt(aa);
                    }
                }
                payload[pos++] = 0;
                pos++;
                payload[pos++] = 28;	//type AAAA (IPv6)
                pos++;
                payload[pos++] = 01;	//class IN

                DatagramPacket packet =  new DatagramPacket(payload, length, local, wantMdns ? 5353:5355);
                socket.send(packet);

                socket.setSoTimeout(100);

                long startTime = System.currentTimeMillis();
                while (!aborted && Math.abs(System.currentTimeMillis() - startTime) < 1000) {
                    byte buffer[] = new byte[4096];
                    packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);

                    } catch (SocketTimeoutException e) {
                        continue;
                    }

                    int recLength = packet.getLength();

                    //correct transaction ID and response flags
                    if (recLength < 10 || !(buffer[0] == txtId[0] && buffer[1] == txtId[1] && (buffer[2] & 0x80) == 0x80
                            && buffer[3] == 0) || buffer[5] > 1 || buffer[7] <= 0)
                        continue;

                    pos = 12;
                    boolean problem = false;
                    // skip the question section because we are interested in answers and not questions
                    if (buffer[5] == 1) {
                        boolean questionsDone = false;
                        do {
                            if (pos >= recLength) {
                                problem = true;
                                break;
                            }

                            if ((buffer[pos] & 0xC0) == 0xC0) {		//compressed name
                                pos+=2;
                                questionsDone = true;
                            }
                            else {
                                if (buffer[pos] != 0)
                                    pos+=(buffer[pos] & 0xFF) + 1;		//just a name + length tag
                                else {
                                    pos++;					//end of name
                                    questionsDone = true;
                                }
                            }
                        } while (!questionsDone);

                        pos+=4;

                        if (problem)
                            continue;	//failed packet
                    }

                    InetAddress[] found = null;
                    int foundCount = 0;
                    for (int aa = 0; aa < buffer[7]; aa++) {
                        boolean fieldDone = false;
                        do {							//Name parsing is the same as above
                            if (pos >= recLength) {
                                problem = true;
                                break;
                            }

                            if ((buffer[pos] & 0xC0) == 0xC0) {
                                pos+=2;
                                fieldDone = true;
                            }
                            else {
                                if (buffer[pos] != 0)
                                    pos+=(buffer[pos] & 0xFF) + 1;
                                else {
                                    pos++;	//end of name
                                    fieldDone = true;
                                }
                            }

                        } while (!fieldDone);
                        pos+=8;	//type, class and TTL
                        // The two length bytes and sixteen data bytes have to fit in the packet.
                        if (pos + 18 <= recLength) {
                            if (buffer[pos] == 0 && buffer[pos+1] == 16) {	//data length of an IPv6 address
                                byte addrBytes[] = new byte[16];
                                System.arraycopy(buffer, pos+2, addrBytes, 0, 16);
                                if (found == null)
                                    found = new InetAddress[buffer[7]];
                                found[foundCount++] = Inet6Address.getByAddress(addrBytes);
                            }
                            pos += 2 + ((buffer[pos] & 0xFF) << 8 | (buffer[pos+1] & 0xFF));	//data length and data
                            if (problem)
                                break;
                        }
                    }

                    if (problem)
                        continue;	//failed packet
                    addr = found;
                    break;
                }
            }

            catch (Throwable e) {
            }

            try {
                socket.close();
            }
            catch (Throwable e) {
            }

            return addr;	//null on failure
        }
    }


    /**
     * Runs a system DNS lookup after a one-second delay, then drops the reply if it matches the
     * reply for a dummy name address by address in the same order. If the dummy name does not
     * resolve, getAllByName throws, the exception is caught and the real reply is kept.
     */
    public class DNSResolver implements Runnable {

        private String domain = null;
        private boolean threadDone = false;
        private InetAddress[] inetAddr = null;

        public DNSResolver(String internetDomain) {
            
            domain = internetDomain;
        }

        @Override
        public void run() {
            try {
                // During this pause LookupName may already have its answer and set threadDone,
                // which skips the lookup.
                Thread.sleep(1000);
                if (!threadDone) {
                    inetAddr = InetAddress.getAllByName(domain);
                }
                //some DNS servers answer unknown names with their own address, detect that with a name that can't exist
                if (inetAddr != null) {    
                    InetAddress[] nonsense = InetAddress.getAllByName("ghislertestdummy");
                    if (nonsense != null) {
                        boolean equal = nonsense.length == inetAddr.length;	//the reply is discarded only if it equals the dummy reply
                        for (int i = 0; equal && i < nonsense.length; i++) {
                            if (!Arrays.equals(nonsense[i].getAddress(), inetAddr[i].getAddress())) 
                                equal = false;
                        }
                        if (equal)
                            inetAddr = null;
                    }
                }
            }
            catch (Throwable e) {
            }

            threadDone = true;
        }

        public synchronized InetAddress[] get() {
            return inetAddr;
        }

        public synchronized boolean done() {
            return threadDone;
        }
    }


    /**
     * -Long.MIN_VALUE overflows back to itself, so that one input stays negative.
     */
    protected long longabs(long l) {
        return l < 0 ? -l : l;
    }

    public static final int MAX_ITEMS = 10000;

    static final byte[] UNKNOWN_MAC_ADDRESS = {0, 0, 0, 0, 0, 0};

    protected final static int FS_FILE_OK = 0;
    protected final static int FS_FILE_EXISTS = 1;
    protected final static int FS_FILE_NOTFOUND = 2;
    protected final static int FS_FILE_READERROR = 3;
    protected final static int FS_FILE_WRITEERROR = 4;
    protected final static int FS_FILE_USERABORT = 5;
    protected final static int FS_FILE_NOTSUPPORTED = 6;
    protected final static int FS_FILE_EXISTSRESUMEALLOWED = 7;
    protected final static int FS_FILE_WRITEERROR_SOME_DATA_SENT = 100; 
}
