/*
 * Gives the plugin SMB 2 and 3 access to LAN shares through the smbj library, and uses jcifs
 * settings and its log stream for NetBIOS name lookup and logging. Operations first call
 * createSmbSession, which returns the cached session or else parses the server name from the
 * connection profile, picks dialects, connects and authenticates. They then call openShare, which
 * reuses one cached DiskShare. Remote paths look like "/share/dir/file" and are split into a share
 * name and a backslash path inside it. Most file operations react to a transport error by calling
 * closeConnection, waiting, building a new session and retrying, up to three attempts. Directory
 * listings run in a worker thread that the caller polls for abort, and large results are split
 * into chunks kept in listCache.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.Log;

import com.dravero.tcplugins.LAN.R;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileRenameInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb.SMB1NotSupportedException;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import jcifs.Config;
import jcifs.util.LogStream;

public class LanConnectionV2 extends LanConnectionBase {
	
    /**
     * Shared smbj client. It is cleared after a failed authentication or a listing error and
     * closed by closeConnection, so the next createSmbSession builds a new one with the current
     * config.
     */
    SMBClient client = null;
    /**
     * Current connection to the server. createSmbSession closes any earlier one before connecting
     * again, so at most one is held here.
     */
    Connection connectionCache = null;
    /**
     * Authenticated session. While it is non-null, createSmbSession returns it unchanged, so
     * changed settings apply only after it is cleared.
     */
    Session sessionCache = null;
    /**
     * Last share opened by openShare. It is reused only while its name (next field) and the
     * session both match.
     */
    DiskShare shareCache = null;
    String shareCacheName = "";
    /**
     * Settings for new clients, rebuilt on every session setup from the dialect, encryption and
     * negotiation flags below.
     */
    SmbConfig config = null;
    /**
     * Same settings as config, plus a 64 KiB buffer size.
     */
    SmbConfig config_shares = null;
    /**
     * Together with allowSmb3 and osVersion, selects which SMB2/3 dialects createSmbSession
     * offers.
     */
    boolean allowSmb2 = false;
    boolean allowSmb3 = false;
    /**
     * Encryption is requested only when this is set, SMB3 is allowed and osVersion is at least 19.
     */
    boolean forceEncrypt = false;
    /**
     * Set once a rename through an opened file handle has succeeded, so later moves skip the
     * rename-by-path attempt.
     */
    boolean preferWin7Method = false;
    /**
     * Set when a connect with multi-protocol negotiation failed with an EOFException among its
     * causes. After that, sessions are built without multi-protocol negotiation.
     */
    boolean ksmbdBug = false;

	/**
	 * Constructor of our connection object
	 * @param context Context used for settings and resources
	 * @param callback Callback needed for requesting passwords
	 * @param connectSettingsFileName  Name of file that contains  connection profiles
	 */
	public LanConnectionV2(ContextWrapper context, PluginFunctions callback, String connectSettingsFileName, String winsServer, boolean allowSmbViaPhone, boolean allowSmb2, boolean allowSmb3, boolean forceEncrypt)
	{
		super(context, callback, connectSettingsFileName, winsServer, allowSmbViaPhone);
		this.allowSmb2 = allowSmb2;
		this.allowSmb3 = allowSmb3;
		this.forceEncrypt = forceEncrypt;
		
		//get empty parcel size
		emptyParcelSize = PluginItem.getEmptyParcelSize();
		
		// osVersion gates the SMB3 dialects (14 and up) and data encryption (19 and up) in
		// createSmbSession.
		osVersion = Utilities.getOsVersion();
		
		// jcifs settings for NetBIOS name lookups: cache policy, local name, retries and timeouts.
		// The WINS server is set again before every session setup.
		Config.setProperty("jcifs.netbios.cachePolicy", "60"); 
		Config.setProperty("jcifs.netbios.hostname", "android");
		Config.setProperty("jcifs.netbios.retryCount", "3");
		Config.setProperty("jcifs.netbios.retryTimeout", "5000");
		Config.setProperty("jcifs.smb.client.responseTimeout", "20000");
		Config.setProperty("jcifs.netbios.wins", winsServer);
		// WINS enters the resolve order only when a WINS server was given; otherwise lookups go
		// LMHOSTS, DNS, broadcast.
		if (winsServer!=null && winsServer.length()>0) Config.setProperty("jcifs.resolveOrder","LMHOSTS,WINS,DNS,BCAST");
		  else Config.setProperty("jcifs.resolveOrder","LMHOSTS,DNS,BCAST");
        //jcifs log 
        LogStream.setInstance(new PrintStream(new OutputStream() {
			// Library log output arrives in byte chunks. Each chunk is decoded as UTF-8 and
			// written to the Android debug log, and any failure is swallowed so that logging never
			// throws back into the library.
			@Override
			public void write(byte[] b, int off, int len) {
				try {
					Log.d("SMB2 Log",new String(b, off, len,"UTF-8"));
				} catch (Throwable t) { }
			}

			@Override public void write(byte[] b) {
				try {
					Log.d("SMB2 Log",new String(b,"UTF-8"));
				} catch (Throwable t) { }
			}

			// Single-byte writes are discarded; only array writes reach the log.
			@Override
			public void write(int oneByte) throws IOException {
			} 
        }
        ));
        LogStream.setLevel(1);
        
		// Loads the connection profile. Its anonymous-streaming flag becomes the starting value
		// for whether sessions log in anonymously.
		pcs = new ConnectSettings(context, connectSettingsFileName);
		lastSuccessfulAnonymous = pcs.streamAnonymous;
	}

	/**
	 * Short form used by the file operations: it keeps the IP cache unless asked, uses
	 * lastSuccessfulAnonymous and does not report the authentication error.
	 */
	private Session createSmbSession(boolean resetIpCache)
	{
		return createSmbSession(resetIpCache, lastSuccessfulAnonymous, null);
	}

	/**
	 * Returns the cached session if there is one. Otherwise it parses domain, host and port from
	 * pcs.servername, resolves the address, builds the SmbConfig, connects (with one retry) and
	 * authenticates. Returns null on a refused master password, a failed connect or a failed
	 * login. After a failed login the exception goes into caughtException[0] when that array is
	 * given, and session and client are cleared.
	 */
	private Session createSmbSession(boolean resetIpCache, boolean anonymous, Throwable[] caughtException)
	{
		if (sessionCache!=null) return sessionCache;
		
		//Tell system if we have a Master password problem
		if (!requestMasterPasswordIfNeeded()) return null;

		//parse servername to get hostname and port  
		int port = 445;
		String hostname;
		// Accepted forms are "host", "domain:host", "domain:host:port", ":host:port" and bracketed
		// IPv6 such as "[fe80::1]:1445". In a name not starting with "[", the first colon always
		// splits off a domain, so "host:8445" gives domain "host" and server "8445".
		String servername = pcs.servername==null ? "" : pcs.servername;
		String domain = null;
        String portS = "";
        int c;

        // For example, "WORK:nas:8445" gives domain "WORK", and the step below then yields server
        // "nas" and port 8445. A leading colon gives no domain.
        if (!servername.startsWith("[") && (c = servername.indexOf(':')) >= 0)
        {	domain = c>0 ? servername.substring(0, c) : null;
            servername = servername.substring(c + 1);
        }
        // For bracketed addresses only "]:" marks a port, so colons inside the brackets stay part
        // of the address, which keeps its brackets.
        if (servername.startsWith("["))
        {	if ((c=servername.indexOf("]:")) > 0)
        	{	portS = servername.substring(c + 2);
        		servername = servername.substring(0, c + 1);
        	}
        }
        else if ((c=servername.indexOf(':')) > 0)
        {	portS = servername.substring(c + 1);
        	servername = servername.substring(0, c);
        }
        // An empty, unparsable or zero port falls back to 445.
        port = 0;
        try  { if (portS.length()>0) port = Integer.parseInt(portS);	}
        catch(Throwable e){ port = 0; }
        if (port==0) port = 445;
        
        //normalize
        servername = servername.replace('\\', '/');

        //Get hostname from servername
        boolean useBrowse = false;
        // "/" means the network root with no host. A leading slash marks a browse path and is
        // stripped to get the host name.
        if (servername.equals("/"))
        {	//Root folder
        	useBrowse = true;
        	hostname = "";
        }
        else if (servername.startsWith("/"))
        {	useBrowse = true;
        	servername = servername.substring(1);
        	hostname = servername;
        }
        else hostname = servername;

        //Resolve host name if needed. We can always use plain ip address! 
        if (localIP==null || resetIpCache) localIP = getLocalIpAdresses(true, resetIpCache);
        // A previously found address replaces the host name, and then no name lookup is done.
        if (lastFoundIpAddress!=null) hostname = lastFoundIpAddress;
		Config.setProperty("jcifs.netbios.wins", winsServer); 
        String ip;
        // The lookup is skipped when no local addresses are known, when browsing, with the old
        // lookup option or after connecting without name resolution; the host string is then
        // passed to connect as it is.
        if (localIP==null || useBrowse || (lastFoundIpAddress!=null) || (pcs.useOldNameLookup) || connectedWithoutNameResolution) ip = hostname;
          else ip = LookupName(hostname, resetIpCache);
        ip = GetMissingScopeId(ip);

        InetAddress la = Config.getLocalHost();
        if (la!=null) la.isLoopbackAddress();

        //create config
        config = null;
        // Multi-protocol negotiation stays on unless ksmbdBug was set earlier.
        SmbConfig.Builder builder = SmbConfig.builder().withMultiProtocolNegotiate(true);
        // SMB3 dialects are offered only on osVersion 14 or later with allowSmb3, and 2.1 and
        // 2.0.2 are added when allowSmb2 is also set. Otherwise only 2.1 and 2.0.2 are offered,
        // even if allowSmb2 is false.
        if (osVersion>=14 && allowSmb3)
            if (allowSmb2) 
        	    builder = builder.withDialects(SMB2Dialect.SMB_3_1_1, SMB2Dialect.SMB_3_0_2, SMB2Dialect.SMB_3_0, SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2_0_2);
            else
                builder = builder.withDialects(SMB2Dialect.SMB_3_1_1, SMB2Dialect.SMB_3_0_2, SMB2Dialect.SMB_3_0);
        else
            builder = builder.withDialects(SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2_0_2);
        
        if (ksmbdBug) builder = builder.withMultiProtocolNegotiate(false);
        if (forceEncrypt && osVersion>=19 && allowSmb3)
        	builder = builder.withEncryptData(true);
        else
        	builder = builder.withEncryptData(false);
        config = builder.build();
        
        // Built after config from the same builder, adding a 64 KiB buffer size.
        config_shares = builder.withBufferSize(64 * 1024).build();

        //get client
        boolean newClient = false;
        // The client is reused across sessions. newClient limits the no-negotiation fallback below
        // to freshly made clients.
        if (client==null) 
        {	client = new SMBClient(config);
        	newClient = true;
        }

        //get connection
        try 
        { 
        	// Any earlier connection is closed first, because the new session gets a new
        	// connection.
        	if (connectionCache != null) connectionCache.close(); 
        } catch (Throwable ignore) { }
        connectionCache = null;
        
        try 
        {	connectionCache = client.connect(ip, port);
        }
        catch(Throwable t)
        {	//retry without multiprotocol negotiation if the server dropped the connection
            // Only the causes of t are checked, not t itself. The walk stops at the first cause
            // that is not an Exception.
            if (!ksmbdBug && newClient)
            {	//test for EOFException at any cause level
            	boolean recognized = false;
            	Throwable t2 = t;
            	while ((t2 = t2.getCause())!=null && t2 instanceof Exception)
            	{   if (t2 instanceof EOFException)
            		{   recognized = true;
            			break;
            		}
            	}
            	// A dropped multi-protocol negotiate shows up as an EOFException. The config is
            	// rebuilt without negotiation, and ksmbdBug keeps that setting for later sessions.
            	if (recognized)
            	{	config = builder.withMultiProtocolNegotiate(false).build();
            		ksmbdBug = true;
            	}
            }
            
            // One retry with a new client built from the possibly rebuilt config. If it fails,
            // this attempt ends.
            try 
            {	client = new SMBClient(config);
            	connectionCache = client.connect(ip, port);
            }
            catch(Throwable t2)
            {   Throwable t3 = t2;
            	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 CONNECT:" + t.getMessage());
            	// An SMB1NotSupportedException among the causes sets serverDoesNotSupportProtocol,
            	// which makes getDirectory stop retrying.
            	while ((t3 = t3.getCause())!=null && t3 instanceof Exception) 
                { 
            		if (t3 instanceof SMB1NotSupportedException)
                    {
                        serverDoesNotSupportProtocol = true;
                        break;
                    }
                }
            	// The one-second pause slows the caller's retry loops before null is returned.
            	try { Thread.sleep(1000, 0); } catch (Throwable ignore) { }
            	return null;
            }	
        }

        try
        {
        	AuthenticationContext ac;
        	// Anonymous login sends no credentials.
        	if (anonymous) ac = AuthenticationContext.anonymous();
        	else
        	{
        		String username = pcs.username;
        		// A "MicrosoftAccount\" prefix (17 characters) is removed before the name is sent.
        		// The domain comes from the server name prefix, or is null.
        		if (username.startsWith("MicrosoftAccount\\")) username = username.substring(17);
        		ac = new AuthenticationContext(username, pcs.password.toCharArray(), domain);
        	}
        	
        	sessionCache = connectionCache.authenticate(ac);
        } 
        catch (Throwable t2) 
        { 
        	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 AUTH:" + t2.getMessage()); 
            try { Thread.sleep(500, 0); } catch (Throwable ignore) { }
            
            StringWriter w = new StringWriter();
            t2.printStackTrace(new PrintWriter(w));
            String trace = w.toString();
            if (trace.endsWith("\n")) trace = trace.substring(0, trace.length()-1);
            logProc(PluginFunctions.MSGTYPE_DETAILS, trace);
        	// Lets getDirectory read the NT status, such as STATUS_LOGON_FAILURE, to decide
        	// whether to ask for a password.
        	if (caughtException!=null) caughtException[0] = t2;

            try { sessionCache.close(); } catch (Throwable ignore) { }
            try { connectionCache.close(); } catch (Throwable ignore) { }
        	// Clearing session and client forces a full rebuild on the next call. The connection,
        	// already closed here, stays in connectionCache until that call closes it again and
        	// replaces it.
        	sessionCache = null;
        	client = null;
            return sessionCache;
        }
        return sessionCache;
	}

	/**
	 * Returns the cached share when both name and session match. Otherwise it closes the cached
	 * share and connects to the requested one, which becomes the new cache entry. Exceptions from
	 * connectShare reach the caller and drive its retry logic.
	 */
	private DiskShare openShare(Session session, String sharename)
	{
		//Use cached share if possible
		if (sharename.equals(shareCacheName) && shareCache!=null && session.equals(sessionCache)) return shareCache;
		if (shareCache!=null) 
		{	try { shareCache.close(); } catch (Throwable e) { e.printStackTrace(); }
			shareCache = null;
		}
		
        // The name is stored before connecting. If connectShare throws, shareCache stays null, so
        // the next call still connects again.
        shareCacheName = sharename;
        shareCache = (DiskShare) session.connectShare(sharename);
		return shareCache;
	}
	
	/**
	 * Reads a directory of our LAN connection
	 * @param remoteDir Name of directory to be read
	 * @return list of PluginItem objects that contain all information (if possible), null if error
	 */
	@Override
	public List<PluginItem> getDirectory(String remoteDir) 
	{	
		//get list from smb
		threadInstance++;
		// Cleared on each call. The polling loop below watches it to abandon the worker.
		aborted = false;
		// The worker fills list, shares0 or shares1 of the runnable and then sets threadDone. The
		// calling thread only waits and afterwards converts the result.
		MyRunnable r = new MyRunnable()
		{
			@Override
			public void run()
			{  try
				{   boolean anonymous = lastSuccessfulAnonymous;
					int firstTry;
					// Snapshot of threadInstance. If the counter has moved on by the time an error
					// is caught, the call was aborted or another listing started, and the worker
					// quits quietly.
					int instance = LanConnectionV2.this.threadInstance;
					// Receives the authentication exception from createSmbSession so the login
					// logic below can read its status.
					Throwable[] opError = new Throwable[1];

					// loginErrDetected lets the attempt counter reset only on the first login
					// error. loginPwRequested records that the user has already entered a
					// password.
					boolean loginErrDetected = false; 
					boolean loginPwRequested = false; 
					// Up to four session attempts, with i counting down from 3 to 0. i<firstTry forces
					// an IP-cache reset after the first attempt. Some branches set i back to firstTry,
					// so the total number of attempts can be higher.
					firstTry = 3;
					int i = firstTry;
					while (i>=0)
					{	Session session = createSmbSession(i<firstTry, anonymous, opError);
						if (session==null) 
						{	//security logins
							try
							{
								// A protocol the server does not support cannot be solved by
								// retrying.
								if (serverDoesNotSupportProtocol) break;
								// The first authentication error restarts the count at 3, giving
								// the login handling below a full set of attempts.
								if (!loginErrDetected)
								{	if (opError[0]!=null)
									{	loginErrDetected = true;
										i = firstTry;
									}
								}
								// Applies to an SMBApiException with STATUS_LOGON_FAILURE, or to
								// any SMBApiException once a password was entered.
								if (opError[0]!=null && opError[0] instanceof SMBApiException && (loginPwRequested ||((SMBApiException)opError[0]).getStatus().name().equals("STATUS_LOGON_FAILURE")))
								{
									//access denied or logon failure
									if (loginPwRequested || (i == 2 && anonymous) || (i == 3 && !pcs.username.equals("guest") && pcs.password.length()==0))
									{
										// A password is asked for in three cases: after a login
										// failure when one was already entered, on attempt i==2
										// when it was anonymous, or on attempt i==3 for a
										// non-guest user with an empty password. Trace for user
										// "bob" with a saved password: the named login at i=3
										// fails, i is reset to 3, then anonymous is switched on
										// with i=2. The anonymous login fails, so the prompt
										// appears and the named login restarts at i=3.
										String retPw = callback.requestProc(PluginFunctions.RT_PASSWORD, "LAN: " + pcs.displayname, null);
										// Cancelling clears the password and ends the loop, so the
										// call returns null.
										if (retPw == null)
										{
											pcs.password = "";
											break;
										}
										else
										{
											pcs.password = retPw;
											loginPwRequested = true;
											logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "Password entered, retrying...");
											anonymous = false;
											i = firstTry;
											continue;
										}
									}
									else if (i == 3)
									{	anonymous = !anonymous;
										i--;
										continue;
									}
								}
							}
							catch (Throwable e) { break; }
							// Any other failed attempt waits 500 ms and counts down.
							try { Thread.sleep(500, 0); } catch (Throwable ignore) { }
							i--;
							continue;
						}	

						//Authentication successful
						try
						{
							// The caller has already returned null, so the listing is skipped.
							if (threadAborted) return;
							// A remoteDir of one character or less, such as "/", lists the
							// server's shares through the SRVSVC pipe over the same session.
							if (remoteDir.length()<=1)
							{	//List shares
								RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
								ServerService ss = new ServerService(transport);
								
								// Level 1 includes the share type, which is used below for
								// filtering. Level 0 is the fallback when level 1 yields nothing.
								try {
									//browse shares, try level 1 shares
									shares1 = ss.getShares1();
								} catch (Throwable e){}
								if (shares1==null)
									shares0 = ss.getShares0();
							}
							else
							{
								// With remoteDir "/share/dir/sub" the share is "share" and the
								// path "dir\sub"; a bare "/share" lists the share root with an
								// empty path.
								String shareName = Utilities.cutlastslash(remoteDir.substring(1));
								String fileName = "";
								int c = shareName.indexOf('/');
								if (c>=0) 
								{	fileName = shareName.substring(c + 1);
									fileName = fileName.replace('/', '\\');
									shareName = shareName.substring(0, c);
								}
								
								// The "*" pattern asks for all entries, which may include "." and
								// ".."; those are dropped later.
								DiskShare share = openShare(session, shareName);
								list = share.list(fileName, "*");
							}
						} 
						catch (Throwable e) 
						{
							// A changed instance means this call was aborted or another listing
							// started. The worker ends without touching the connection, and
							// emptyShare makes a still-waiting caller return an empty list.
							if (instance != LanConnectionV2.this.threadInstance) {
								emptyShare = true;
								threadDone = true;
								return;
							}
							// Dropping the cached session and client makes the next attempt
							// reconnect from scratch. They are not closed here.
							sessionCache = null;
							client = null;
							
							//Failed to get list of shares
							String err = e.getMessage();
							// A NoClassDefFoundError whose message mentions GCM is reported as
							// missing encryption support.
							if (e instanceof NoClassDefFoundError && err.contains("GCM")) // replace default message
							{
								err = "Encryption not supported on this device!";
							}
							if (err != null)
							{
								String errorMsg = service.getString(R.string.lanConnectError).replace("\n", " ") + "\n" + err + "\n" + remoteDir;
								logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, errorMsg);
								String errorCheck = errorMsg.toLowerCase();
								// When the message shows the peer closed the connection,
								// everything is closed and the worker waits 3 s before trying
								// again. The reconnect message is logged only while attempts
								// remain.
								if (errorCheck.contains(" has already been closed") || errorCheck.contains("connection reset") || errorCheck.contains("transport is disconnected"))
								{
									closeConnection();
									try { Thread.sleep(3000); } catch (Throwable ignore) { }
									if (--i >= 0)
										logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "Connection closed by peer, reconnecting...");
									
									// Goes back to the loop test. Once i has dropped below 0, the
									// loop ends without a result.
									continue;
								}
								// Other errors end the worker after a 3 s pause and leave the
								// result fields empty.
								try { Thread.sleep(3000); } catch (Throwable ignore) { }
							}
						}
						// Reached after a successful listing or after an error that is not
						// retried.
						threadDone = true;
						return;
					}

					// After a password prompt, the entered password is cleared once the attempts
					// ran out.
					if (loginPwRequested && i<=0) pcs.password = "";

				} 
				catch (Throwable e) 
				{ }
				threadDone = true;
			}
		};
		// The result fields start empty so the caller can tell which kind of listing the worker
		// produced.
		r.shares0 = null;
		r.shares1 = null;
		r.threadDone = false;
		r.emptyShare = false;
		
		// The worker runs the network calls, and this thread checks aborted every 100 ms.
		new Thread(r).start();

		//wait until list finished in other thread
		while (!r.threadDone) 
		{	if (aborted)
			{	r.threadAborted = true;
				// Bumping the counter lets the still-running worker recognize the abort.
				threadInstance++;
				return null;
			}
			Utilities.ThreadSleep(100);
		}
		threadInstance++;

		// An aborted or superseded worker yields an empty folder instead of null.
		if (r.emptyShare) return new ArrayList<PluginItem>(0);
		// Neither a file list nor a share list means the listing failed.
		if (r.list==null && (r.shares0==null && r.shares1==null)) return null;

		//get item count
		int totalcount = 0;
		// Exactly one source is used: the file list, else share level 1, else level 0.
		if (r.list!=null) totalcount = r.list.size();
		else if (r.shares1!=null) totalcount = r.shares1.size();
		else totalcount = r.shares0.size();
		
		//create array directly and precalculate size (for large directories)
		boolean addLast = r.totalspace >0 && r.freespace >=0;
		// size counts the entries not yet placed in a chunk. addLast, set just above, requests a
		// free/total space entry. That entry goes into the first chunk's marker when chunking
		// happens, otherwise at the end of the single list.
		int size = totalcount;
		
		// The capacity leaves room for the extra marker entry when the listing exceeds MAX_ITEMS.
		int partialSize = totalcount>MAX_ITEMS ? MAX_ITEMS+1 : totalcount; 
		ArrayList<ArrayList<PluginItem>> result = new ArrayList<>();
		ArrayList<PluginItem> partialResult = new ArrayList<>(partialSize);

		//calculate the total reply size while parsing the entries
		int byteSize = 0;
		// count and byteSize measure the current chunk only and are reset when a chunk is closed.
		int count = 0;
		for (int i = 0; i < totalcount; i++)
		{   
			PluginItem item; 
			try {
				item = new PluginItem();
				if (r.list!=null)
				{
					//get filenames directly
					FileIdBothDirectoryInformation s = r.list.get(i);
					item.name = Utilities.cutlastslash(s.getFileName());
					// Names of two characters or fewer are checked for "." and "..", which are
					// skipped.
					if (item.name.length()<=2)
					{	//cut "." and ".." directories
						if (item.name.equals(".")) continue;
						if (item.name.equals("..")) continue;
					}
					// Bit 0x10 of the attributes is FILE_ATTRIBUTE_DIRECTORY.
					item.attr = (int) s.getFileAttributes();
					item.directory = (item.attr &0x10) != 0;
					
					// A raw timestamp of 0 means no time was set, so lastModified becomes 0
					// instead of a converted epoch value.
					long wT = s.getLastWriteTime().getWindowsTimeStamp();
					if (wT==0) item.lastModified = 0;
					else item.lastModified = s.getLastWriteTime().toEpochMillis();
					
					item.length = s.getEndOfFile();
					item.unixAttr = 0;
					item.iconFlags = 0;
				} 
				else
				{
					if (r.shares1!=null)
					{
						// Only share types 0 and 0x80000000 are kept; all other types are skipped.
						NetShareInfo1 e = r.shares1.get(i);
						int shareType = e.getType();
						if (shareType!=0 && shareType!=0x80000000) 
							continue;
						item.name = Utilities.cutlastslash(e.getNetName());
					}
					else
					{
						item.name = Utilities.cutlastslash(r.shares0.get(i).getNetName());
					}
				
					// Entries named IPC$ are skipped.
					if (item.name.equals("IPC$")) continue;
					item.directory = true;
					// Shares appear as folders with no date (-1) and size 0.
					item.lastModified = -1;
					item.length = 0;
					item.attr = 0x10;
					item.unixAttr = 0;
					item.iconFlags = 0;
				}
				
				//add entry
				partialResult.add(item);
				// Estimated parcel size is emptyParcelSize plus two bytes per name character; for
				// example, a 10-character name adds emptyParcelSize + 20.
				byteSize += emptyParcelSize + item.name.length()*2;
				// A chunk is closed once it holds MAX_ITEMS entries or its estimated size reaches
				// 950000 bytes. Otherwise the loop moves on to the next entry.
				count++;
				
				//create additional array entries if partial array is totally full (so save time and memory by fast calculation)
				if ((count<MAX_ITEMS && byteSize<950000) || size<count) continue;
	           	
				//if folder is too large, create "too large entry" item
				PluginItem tooLargeFolderItem = new PluginItem();
				// The closing entry is named by a tab. It carries a message and, if requested, the
				// free/total space after a tab.
				tooLargeFolderItem.name = "\t";
				tooLargeFolderItem.description = "Too many files, please use newer version of Total Commander!";
				if (addLast) tooLargeFolderItem.description += "\t" + Utilities.SizeToStr(r.freespace) + "/" + Utilities.SizeToStr(r.totalspace);
				partialResult.add(tooLargeFolderItem); 
				
				//resize partial result (only if not full size = counter size)
				if (count<MAX_ITEMS) partialResult.trimToSize();
				
				// The finished chunk is stored, and a new one is sized for the entries still left.
				result.add(partialResult);
				
				//construct new array;
				size = size-count;
				// For example, with 2500 entries and a MAX_ITEMS of 1000, the first chunk closes
				// at count 1000, size becomes 1500, and the next capacity is MAX_ITEMS+1.
				partialSize = size>MAX_ITEMS ? MAX_ITEMS+1 : size; 
				partialResult = new ArrayList<>(partialSize);
					
				//reset counters
				byteSize = 0;
				// Space information goes only into the first chunk's marker.
				addLast = false;
				count = 0;
			} catch (Throwable e) { }
		}
		
		// Still true only when no chunk was closed, so the single list ends with the space entry.
		if (addLast)
		{
			PluginItem tooLargeFolderItem = new PluginItem();
			tooLargeFolderItem.name = "\t";
			tooLargeFolderItem.description = "Free and total space\t" + Utilities.SizeToStr(r.freespace) + "/" + Utilities.SizeToStr(r.totalspace);
			partialResult.add(tooLargeFolderItem); 
		}
		
		// A single chunk is returned directly and not put into listCache.
		if (result.isEmpty()) return partialResult;
		
		//resize partial result (only if not full size = counter size)
		if (count<MAX_ITEMS) partialResult.trimToSize();
		
		result.add(partialResult);
    	// The remaining chunks stay in listCache under remoteDir; the first one is returned now.
    	listCacheName = remoteDir;
    	listCache = result;
		return listCache.get(0);
	}

	/**
	 * Streams or copies a file from the LAN connection to local
	 * @param remoteFile Name of file to download
	 * @return StreamData object containing information on the streamed file
	 */
	@Override
	public StreamData lanStreamFile(String remoteFile)
	{
		// Returns the size, the write time and a stream that also closes the SMB handle. Returns
		// null when there is no session or the file cannot be opened.
		StreamData resultSd = new StreamData();
		Session session = createSmbSession(false);
		if (session==null) return null;
		
		try 
		{	//get share and file name
			String shareName = Utilities.cutlastslash(remoteFile.substring(1));
			String fileName = "";
			int c = shareName.indexOf('/');
			if (c>=0) 
			{	fileName = shareName.substring(c + 1);
				fileName = fileName.replace('/', '\\');
				shareName = shareName.substring(0, c);
			}

			//open share and file
			com.hierynomus.smbj.share.File smbFile = null;
			DiskShare share = null;
			// Up to three open attempts. Only transport errors lead to a reconnect; any other
			// error ends the loop with share and smbFile null.
			int tries = 3;
            while(tries>0)
            {	try
            	{	share = openShare(session, shareName);
            		smbFile = share.openFile(fileName, 
            								EnumSet.of(AccessMask.FILE_READ_DATA), 
            								EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            								EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
            								SMB2CreateDisposition.FILE_OPEN, 
            								EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
            		tries = 0;
            	}
            	catch(Throwable t)
            	{	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 openFile:" + t.getMessage());
            		tries--;
            		share = null;
            		smbFile = null;
            		// After closeConnection a new session is made. If that fails, the loop stops
            		// and null is returned.
            		if (isTransportException(t)) 
            		{	
            			closeConnection(); //close session
            			Thread.sleep(500); 
            			session = createSmbSession(false);
            			if (session==null) break;
            		}
            		else break;
            	}
            }

			if (share != null && smbFile != null)
			{
				// A directory still returns a StreamData object, but with no stream set. On
				// success the open handle is owned by ClosingInputStream, else it is closed here.
				try
				{
					// Standard info is read by path to detect a directory before the stream is
					// built.
					FileStandardInformation fileInfo = share.getFileInformation(fileName, FileStandardInformation.class);
					if (!fileInfo.isDirectory())
					{
						FileBasicInformation fileBasic = share.getFileInformation(fileName, FileBasicInformation.class);
						resultSd.smb = null;
						resultSd.fileSize = fileInfo.getEndOfFile();
						resultSd.fileTime = fileBasic.getLastWriteTime().toEpochMillis();
						resultSd.stream = new ClosingInputStream(smbFile, smbFile.getInputStream());
					}
				}
				finally
				{	if (resultSd.stream == null) smbFile.close();
				}
				return resultSd;
			}
		} catch (Throwable e) { }

		return null;
	}
	
	/**
	 * Downloads a file from our LAN connection to local
	 * @param remoteFileName Name of file to be downloaded
	 * @param localFileName Name of local file after download
	 * @param overwrite Allows overwriting the local file
	 * @param size Size of the remote file, used for progress
	 * @param fileTime Timestamp to set on the local file (0 = none)
	 * @param resume Continues a partial download
	 * @return Remote Plugin value or error code themselves
	 */
	@Override
	public int lanDownloadFile(String remoteFileName, String localFileName, boolean overwrite, long size, long fileTime, boolean resume)
	{
		// Reset so that an abort from an earlier transfer does not stop this one.
		aborted = false;

		logProc(PluginFunctions.MSGTYPE_DETAILS, service.getString(R.string.downloadFile));
		
		//get local file handle
		OutputStream localFile = null;
		// Content URLs go through the media helpers. An existing target without overwrite or
		// resume gets FS_FILE_EXISTSRESUMEALLOWED.
		if (localFileName.startsWith("content:"))
		{	if (!overwrite && !resume)
			{	MediaFileFunctions.SizeTime si = MediaFileFunctions.getSizeTimeFromContentUrl(service, localFileName);
				if (si.size >= 0) return FS_FILE_EXISTSRESUMEALLOWED;
			}
			// Mode "wa" appends for resume; "wt" truncates.
			localFile = MediaFileFunctions.getOutputStreamFromContentUrl(service, localFileName, resume ? "wa" : "wt"); 
		}
		else
		{	//an existing file is kept unless overwrite or resume is set
			if (!overwrite && !resume && new java.io.File(localFileName).exists()) return FS_FILE_EXISTSRESUMEALLOWED;
			try { localFile = new RandomBufferedFileOutputStream(localFileName); } catch (Throwable e) { localFile = null; }
		}

		//Try content provider if regular open has failed (may be security error)
		if (localFile == null && !resume && osVersion >= 11)
		{	//Get output stream from content provider if set to sd or memory card
			// Parsed as "/mnt/..." or ("/storage/..." but not "/storage/emulated/...") because &&
			// binds tighter than ||. Only such paths use the content provider fallback, and only
			// when not resuming on osVersion 11 or later.
			if (localFileName.startsWith("/mnt/") || localFileName.startsWith("/storage/") && !localFileName.startsWith("/storage/emulated/")) localFile = MediaFileFunctions.getOutputStreamViaContentProvider(service, localFileName);
		}
		// A target under "/dev/null/" may have no stream; its data is then read and discarded.
		if (localFile == null && !localFileName.startsWith("/dev/null/"))  return FS_FILE_WRITEERROR;

		//get resume size and seek
		long resumePosition = 0;
		if (resume)
		{
			// For content URLs the download resumes at the full current size, appended through the
			// "wa" stream.
			if (localFileName.startsWith("content:"))
			{	resumePosition = MediaFileFunctions.getSizeFromContentUrl(service, localFileName);
				if (resumePosition < 0)
				{	try { localFile.close(); } catch (Throwable ignore) { }
					return FS_FILE_READERROR;
				}
			}
			else
			{	resumePosition = 0;
				try { resumePosition = ((RandomBufferedFileOutputStream) localFile).getFileSize(); } catch (Exception ee) { }
				// Files under 8192 bytes restart at 0. Larger ones step back at least 4096 bytes
				// and round down to a multiple of 1024. For example, 10000 bytes gives
				// ((10000-4096)/1024)*1024 = 5120.
				if (resumePosition >= 8192)
				{	resumePosition = ((resumePosition - 4096) / 1024) * 1024;
					try { ((RandomBufferedFileOutputStream) localFile).setFilePointer(resumePosition); } catch (Throwable e)
					{   try { localFile.close(); } catch (Throwable ignore) { }
						return FS_FILE_READERROR;
					}
				}
				else resumePosition = 0;
			}
		}
		
		//open smb input file
		File smbFileHandle = openSmbFileHandle(remoteFileName);
		// openSmbFileHandle manages its own session and retries. Null means the remote file could
		// not be opened.
		if (smbFileHandle==null)
		{	if (localFile!=null) try { localFile.close(); } catch (Throwable e) { e.printStackTrace(); }
			return FS_FILE_READERROR;
		}

		//download from smb to local file
		long totalByteCount = resumePosition;
		long oldPercent = -1;
		// Kept so that only the bytes of this run are logged.
		final long startTotalByteCount = resumePosition;
		
        long beginTime = SystemClock.uptimeMillis();
        final int CHUNKSIZE = 256 * 1024;      //chunk reading size to speed up feedback of aborting and showing progress
        byte[] buffer = new byte[CHUNKSIZE];
        int bytesRead;
        do 
        {	try 
        	{
        		// Reads at the absolute offset totalByteCount, so a resumed download starts at
        		// resumePosition, and a negative count ends the loop. An exception whose message
        		// contains 0xc0000011 leaves the loop like a normal end, so the handle close and
        		// file time still happen.
        		bytesRead = smbFileHandle.read(buffer, totalByteCount);
        	} 
        	catch (Throwable e) 
        	{	if (String.valueOf(e.getMessage()).toLowerCase().contains("0xc0000011")) break;   //Download finished!
        		try { smbFileHandle.close(); } catch (Throwable e4) { }
				try { localFile.close(); } catch (Throwable ignore) { }
				return FS_FILE_READERROR;
        	}
        	if (bytesRead>0 && localFile!=null)
        	{
        		try  { localFile.write(buffer,  0, bytesRead); 
    		  	} catch (Throwable et)
        		{	try { smbFileHandle.close(); } catch (Throwable e4) { }
    				try { localFile.close(); } catch (Throwable ignore) { }
    				return FS_FILE_WRITEERROR;
        		}
        	}
            // Abort is checked after each chunk, so it takes effect within 256 KiB.
            if (aborted) {
                try { smbFileHandle.close(); } catch (Throwable e1) { }
                try { localFile.close(); } catch (Throwable e2) { }
                return FS_FILE_USERABORT;
            }
            
            //update progress
        	if (bytesRead>0) totalByteCount += bytesRead;
        	// Progress is sent only when the whole percentage changes, capped at 100; for example,
        	// 512 of 1000 bytes gives 51.
        	if (size>0)
        	{	long percent = totalByteCount*100/size;
	        	if (percent!=oldPercent)
	        	{	try { callback.mProgressCallback.progressPercent(percent>100 ? 100 : (int)percent); } catch (Throwable ignore) { }
	        		oldPercent = percent;
	        	}
        	}
        } while (bytesRead >= 0);

    	try { smbFileHandle.close(); } catch (Throwable e) { }
        
        // Logs the bytes of this run only, with the elapsed uptime.
        writeTimeToLog(remoteFileName, localFileName, totalByteCount - startTotalByteCount, longabs(SystemClock.uptimeMillis() - beginTime));	        
        
        //close file streams
        if (localFile != null)
        {
        	try
            {
            	// The local stream is closed before its time is set, so no later write changes the
            	// time just set.
            	localFile.close();
            	
            	//set file time
        		if (fileTime!=0L)
        		{	if (localFileName.startsWith("content:")) MediaFileFunctions.setFileTimeFromContentUrl(service, localFileName, fileTime);
        			else new java.io.File(localFileName).setLastModified(fileTime);
        		}
            
            }
            catch (Throwable e) { return FS_FILE_WRITEERROR; }
        }
        return FS_FILE_OK;
	}

	/**
	 * Deletes a file from our LAN connection
	 * @param remoteFileName Name of file to be deleted 
	 * @return Success flag
	 */
	@Override
	public boolean lanDeleteFile(String remoteFileName)
	{
		// Deletes one file, with up to three tries and a reconnect on transport errors.
		Session session = createSmbSession(false);
		if (session==null) return false;
		try 
		{
			//get share and file name
			String shareName = Utilities.cutlastslash(remoteFileName.substring(1));
			String fileName = "";
			int c = shareName.indexOf('/');
			if (c>=0) 
			{	fileName = shareName.substring(c + 1);
				fileName = fileName.replace('/', '\\');
				shareName = shareName.substring(0, c);
			}
			
			int tries = 3;
			while (tries>0)
			{
				try 
				{	DiskShare share = openShare(session, shareName);
					share.rm(fileName);
					return true;
				} catch (Throwable e1) 
				{	if (tries<=2 && e1 instanceof SMBApiException)
					{	NtStatus st = ((SMBApiException)e1).getStatus();
						// A missing file counts as deleted only on a retry (tries<=2), because the
						// earlier attempt may already have removed it. On the first attempt it is
						// a failure.
						if (st==NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)
						{	//delete was successful, it was already deleted
							logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 openShare/rm (error ignored):" +e1.getMessage());
							return true;   
						}
					}
					logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 openShare:" +e1.getMessage());
					StringWriter w = new StringWriter();
					e1.printStackTrace(new PrintWriter(w));
					logProc(PluginFunctions.MSGTYPE_DETAILS, w.toString());
					
					tries--;
        			if (isTransportException(e1)) 
        			{	try 
        				{	String errMsg = e1.getMessage();
        					// For an "eof while reading packet" error, the whole smbj client
        					// behind the session is closed as well, not just the cached objects.
        					if (errMsg!=null && errMsg.toLowerCase().contains("eof while reading packet"))
        					session.getConnection().getClient().close();
        				} 
        				catch (Throwable t) { logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 disconnect:" +t.getMessage()); }
        				
        				closeConnection(); //close session
        				Thread.sleep(500); 
        				session = createSmbSession(false);
        				if (session==null) return false;
        			}
        			else return false;
				}
			}
		} catch (Throwable e) 
		{	
		}
		return false;
	}

	/**
	 * Removes an empty directory from our LAN connection
	 * @param remoteFileName Name of directory to be deleted 
	 * @return Success flag
	 */
	@Override
	public boolean lanRemoveDir(String remoteFileName)
	{
		// Same path split and retry rules as lanDeleteFile, but without the not-found exception.
		Session session = createSmbSession(false);
		if (session==null) return false;
		
		try 
		{
			//get share and file name
			String shareName = Utilities.cutlastslash(remoteFileName.substring(1));
			String fileName = "";
			int c = shareName.indexOf('/');
			if (c>=0) 
			{	fileName = shareName.substring(c + 1);
				fileName = fileName.replace('/', '\\');
				shareName = shareName.substring(0, c);
			}
			
			int tries = 3;
			while (tries>0)
			{
				try 
				{	DiskShare share = openShare(session, shareName);
					// false asks for a non-recursive delete, so a directory with content fails.
					share.rmdir(fileName, false);
					return true;
				} catch (Throwable e1) 
				{	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 rmdir:" +e1.getMessage());
					tries--;
        			if (isTransportException(e1)) 
        			{	closeConnection(); //close session
        				Thread.sleep(500); 
        				session = createSmbSession(false);
        				if (session==null) return false;
        			}
        			else return false;
				}
			}
			return false;
		} catch (Throwable e) 
		{  
		   e.printStackTrace();
		   return false;
		}
	}

	/**
	 * Creates a new directory on our LAN connection
	 * @param remoteDir Name of directory to be created 
	 * @return Success flag
	 */
	@Override
	public boolean lanCreateDirectory(String remoteDir)
	{
		// Creates the directory named by the path, with the same retry rules as lanRemoveDir.
		Session session = createSmbSession(false);
		if (session==null) return false;
		
		try 
		{
			//get share and file name
			String shareName = Utilities.cutlastslash(remoteDir.substring(1));
			String fileName = "";
			int c = shareName.indexOf('/');
			if (c>=0) 
			{	fileName = shareName.substring(c + 1);
				fileName = fileName.replace('/', '\\');
				shareName = shareName.substring(0, c);
			}
			
			int tries = 3;
			while (tries>0)
			{
				try 
				{	DiskShare share = openShare(session, shareName);
					share.mkdir(fileName);
					return true;
				} catch (Throwable e1) 
				{	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 mkdir:" +e1.getMessage());
					tries--;
        			if (isTransportException(e1)) 
        			{	closeConnection(); //close session
        				Thread.sleep(500); 
        				session = createSmbSession(false);
        				if (session==null) return false;
        			}
        			else return false;
				}
			}
			return false;
		} catch (Throwable e) {return false;}
	}

	/**
	 * Checks if a file on our LAN connection exists (and is a file)
	 * @param remoteFileName Name of file to be checked 
	 * @return Success flag
	 */
	@Override
	public boolean lanFileExists(String remoteFileName)
	{
		// Has no retry and no catch, so an SMB error from openShare or fileExists reaches the
		// caller. A null session gives false.
		Session session = createSmbSession(false);
		if (session==null) return false;

		//get share and file name
		String shareName = Utilities.cutlastslash(remoteFileName.substring(1));
		String fileName = "";
		int c = shareName.indexOf('/');
		if (c>=0) 
		{	fileName = shareName.substring(c + 1);
			fileName = fileName.replace('/', '\\');
			shareName = shareName.substring(0, c);
		}

		DiskShare share = openShare(session, shareName);
		return share.fileExists(fileName); 
	}

	/**
	 * Rename/Moves a file on our LAN connection (only working on same server)
	 * @param oldName File name before function call
	 * @param newName File name after function call
	 * @param move Renames on the same share instead of copying
	 * @param overwrite Allows overwriting file on target
	 * @param targetConnection Connection of target file
	 * @return Success value
	 */
	@Override
	public int lanRenameMoveFile(String oldName, String newName, boolean move, boolean overwrite, LanConnectionBase targetConnection)
	{
		// Returns 1 for failure, -1 when the target exists and overwrite is off, and 0 on success.
		// The target connection must be exactly a LanConnectionV2, and this connection's session
		// serves both sides.
		if (!targetConnection.getClass().equals(LanConnectionV2.class)) return 1;      //move between servers not possible

		aborted = false;
		Session session = createSmbSession(false);
		if (session==null) return 1;
		
		//get source share and file name
		String shareName = Utilities.cutlastslash(oldName.substring(1));
		String sourceFileName = "";
		int c = shareName.indexOf('/');
		if (c>=0) 
		{	sourceFileName = shareName.substring(c + 1);
			sourceFileName = sourceFileName.replace('/', '\\');
			shareName = shareName.substring(0, c);
		}
		String sourceShareName = shareName;
		
		//get target share and file name
		shareName = Utilities.cutlastslash(newName.substring(1));
		String targetFileName = "";
		c = shareName.indexOf('/');
		if (c>=0) 
		{	targetFileName = shareName.substring(c + 1);
			targetFileName = targetFileName.replace('/', '\\');
			shareName = shareName.substring(0, c);
		}
		String targetShareName = shareName;
		
		// A move is a rename, which works only within one share; a copy may cross shares.
		if (move && !sourceShareName.equals(targetShareName))
		{
			//rename between shares not possible
			return 1;
		}

		DiskShare sourceShare = openShare(session, sourceShareName);
		// A different target share is opened separately and is closed on each exit. The source
		// share comes from the share cache and stays open.
		DiskShare targetShare = sourceShareName.equals(targetShareName) ? sourceShare : (DiskShare) session.connectShare(targetShareName);
		
		// An existing target file is refused without overwrite, and an existing folder at the
		// target ends with 1.
		if (targetShare.fileExists(targetFileName))
		{	if (!overwrite) 
			{
				if (targetShare!=null && !targetShare.equals(sourceShare)) try { targetShare.close(); } catch (Throwable ignored) { }
				return -1;
			}
			// An existing target file is deleted before the rename or copy. This happens even in
			// the copy case, where FILE_CREATE would fail on an existing file. A failure still
			// reaches the caller, after the separately opened target share is closed.
			try { targetShare.rm(targetFileName); }
			catch (RuntimeException e)
			{	if (!targetShare.equals(sourceShare)) try { targetShare.close(); } catch (Throwable ignored) { }
				throw e;
			}
		}
		else if (targetShare.folderExists(targetFileName))
		{	if (targetShare!=null && !targetShare.equals(sourceShare)) try { targetShare.close(); } catch (Throwable ignored) { }
			return 1;
		}

		if (move)
		{
			try
			{
		    	//rename by setting rename information on the path
		    	FileRenameInformation renameInfo = new FileRenameInformation(overwrite, 0, targetFileName);
		    	// Renaming by path is tried first unless an earlier handle-based rename worked.
		    	// Any failure of it switches to the handle method.
		    	boolean useWin7Method = preferWin7Method;
		    	if (!useWin7Method)
		    	{
		    		try
		    		{	sourceShare.setFileInformation(sourceFileName, renameInfo);
		        	} catch (Throwable e1) { useWin7Method = true; }
		    	}
		    	// Opens the source with DELETE and GENERIC_WRITE and sets the rename on that
		    	// handle. If that fails, the handle is closed, a close error is attached as
		    	// suppressed, and the first error is rethrown to the outer catch.
		    	if (useWin7Method)
		    	{
		        	//rename via an opened file handle
		    		DiskEntry entry = sourceShare.open(sourceFileName, EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_WRITE), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
		    		try {
			    		entry.setFileInformation(renameInfo);
		    	    } catch (Throwable t) {
		    	        if (entry != null) {
		    	            try {
		    	                entry.close();
		    	            } catch (Throwable t2) {
		    	                ThrowableSuppression.addSuppressed(t, t2);
		    	            }
		    	        }
		    	        throw t;
		    	    }
		    	    if (entry != null) {
		    	        entry.close();
		    	    }
		    	    // Remembered for the lifetime of this connection object.
		    	    preferWin7Method = true;
		    	}
			}
			catch (Throwable e)
			{
				logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 RENAME:" +e.getMessage());
				try { if (targetShare!=null && !targetShare.equals(sourceShare)) targetShare.close(); } catch (Throwable e2) { }
				// Every rename failure returns 1, after a separately opened target share is
				// closed.
				return 1;
			}
		}
		else
		{
			InputStream is = null;
			OutputStream os = null;
			File saf = null, taf = null;
			try {
				// The source gets a read handle and stream; the target is opened for writing only,
				// with FILE_CREATE.
				saf = sourceShare.openFile(sourceFileName, 
						EnumSet.of(AccessMask.FILE_READ_DATA), 
						EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
						EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
						SMB2CreateDisposition.FILE_OPEN, 
						EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
				is = saf.getInputStream();
				
				taf = targetShare.openFile(targetFileName, 
					EnumSet.of(AccessMask.FILE_WRITE_DATA), 
					EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
					EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), 
					SMB2CreateDisposition.FILE_CREATE, 
					EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
				os = taf.getOutputStream();
				
				//get source info
				FileStandardInformation fileInfo = sourceShare.getFileInformation(sourceFileName, FileStandardInformation.class);
				FileBasicInformation fileBasic = sourceShare.getFileInformation(sourceFileName, FileBasicInformation.class);
				
		        boolean finished = false;
		        // The source length drives the percentage, so a 0-byte file shows no progress.
		        long fileLength = fileInfo.getEndOfFile();
		        final int CHUNKSIZE = 256 * 1024;       //chunk reading size to speed up feedback of aborting and showing progress
		        byte[] buffer = new byte[CHUNKSIZE];
		        long oldPercent = -1;
		        long totalByteCount = 0;
		        do 
		        {	int bytesRead = is.read(buffer);
		            if (bytesRead<0)
		            {	//finished
		                os.flush();
		                os.close();
		                finished = true;
		            }
		        	else
		            {
			            // On abort, the partial target is marked delete-on-close and the handles
			            // are closed, so the server removes the partial copy.
			            if (aborted)
			            {
			                taf.deleteOnClose();
			                os.close();
			                taf.close();
			                is.close();
			                saf.close();
			                if (targetShare!=null && !targetShare.equals(sourceShare)) targetShare.close();
			                return 1;
			            }

		                //add bytes
		            	os.write(buffer, 0, bytesRead);
		            	totalByteCount += bytesRead;

			            //update progress
			        	if (fileLength>0)
			        	{	long percent = totalByteCount*100/fileLength;
			        		if (percent!=oldPercent)
			        		{	oldPercent = percent;
			        			try { callback.mProgressCallback.progressPercent(percent>100 ? 100 : (int)percent); } catch (Throwable e) { }
			        		}
			        	}
		            }
		        } while (!finished);

		        //close files
		        is.close(); is = null;

		        //take over file time
		        taf.close();
		        // After the target handle is closed, the last-write time is copied from the
		        // source, and DONT_SET leaves the other times unchanged.
		        targetShare.setFileInformation(targetFileName, new FileBasicInformation(
		        		FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, 
		        		fileBasic.getLastWriteTime(), FileBasicInformation.DONT_SET, 0));
		        
				if (targetShare!=null && !targetShare.equals(sourceShare)) targetShare.close();
		        saf.close();
	        } catch (Throwable e) 
			{
	        	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 RENAME:" +e.getMessage());
	        	try { if (os!=null) os.close(); } catch (Throwable e2) { }
	        	try { if (is!=null) is.close(); } catch (Throwable e2) { }
	        	try { if (taf!=null) taf.close(); } catch (Throwable e2) { }
	        	try { if (saf!=null) saf.close(); } catch (Throwable e2) { }
	        	try { if (targetShare!=null && !targetShare.equals(sourceShare)) targetShare.close(); } catch (Throwable e2) { }
	        	return 1;
	        }
		}
		
		return 0;
	}

	/**
	 * Uploads a file to our LAN connection
	 * @param localfileName Name of local file to be uploaded 
	 * @param copyCallback Source of the data if no local file name is given
	 * @param remoteFileName Name of remote file after upload 
	 * @param overwrite Allows overwriting files
	 * @param doappend Appends data to remote file
	 * @param size Size of file to be uploaded
	 * @param lastModified Timestamp of file to upload
	 * @return Remote Plugin value or error code themselves
	 */
	@Override
	public int lanUploadFile(String localfileName, IRemoteCopyCallback copyCallback, String remoteFileName, boolean overwrite, boolean doappend, long size, long lastModified)
	{
		// Without an established connection nothing is opened.
		if (!connected) return FS_FILE_WRITEERROR;
		
		//open local file stream
		BufferedInputStream is = null;
		// With no local name the data comes from copyCallback, opened at offset 0, and is stays
		// null on this path.
		if (localfileName == null)
		{
			try {
				if (!copyCallback.open(0)) return FS_FILE_READERROR;
			} catch (Throwable e) {
				return FS_FILE_READERROR;
			}
		}
		else if (localfileName.startsWith("content:"))
		{
			// For content URLs the provider supplies size and time. An unknown size fails with
			// FS_FILE_READERROR.
			MediaFileFunctions.SizeTime si = MediaFileFunctions.getSizeTimeFromContentUrl(service, localfileName);
			if (si!=null)
			{
				size = si.size;
				lastModified = si.time;
			}
			else
				size = -1L;
			if (size < 0) 
				return FS_FILE_READERROR;
			try { is = new BufferedInputStream(MediaFileFunctions.getInputStreamFromContentUrl(service, localfileName)); } catch (Throwable e) { is = null; }
		}
		else 
		{	java.io.File lFile = new java.io.File(localfileName);
			// The size and time of a local file override the arguments.
			try 
			{ 	size = lFile.length();
				lastModified = lFile.lastModified();
			} 
			catch(Throwable e) { return FS_FILE_READERROR; }
			try { is = new BufferedInputStream(new FileInputStream(localfileName)); } catch (Throwable e) { is = null; }
		}

		long resumePosition = 0;

		// Assigned only where the copy loop finishes normally; every other exit from that loop
		// returns directly.
		int result;
		// Without a source the remote file is not opened, so it is neither created nor truncated.
		if (is == null && copyCallback == null) return FS_FILE_READERROR;
		
		// The session may be null here. openShare then throws, the loop logs it and stops,
		// share stays null, and the method returns 4.
		Session session = createSmbSession(false);
		
		// Same "/share/path" split as the other operations.
		String shareName = Utilities.cutlastslash(remoteFileName.substring(1));
		String fileName = "";
		int c = shareName.indexOf('/');
		if (c>=0) 
		{	fileName = shareName.substring(c + 1);
			fileName = fileName.replace('/', '\\');
			shareName = shareName.substring(0, c);
		}

		DiskShare share = null;
		File smbFile = null;
		int tries = 3;
		while (tries>0)
        {	
			try
        	{	share = openShare(session, shareName);
        		// With overwrite the file is created or replaced. With doappend it is opened or
        		// created. With neither, only creation is allowed, so an existing file fails. Read
        		// access is needed for the resume check below.
        		smbFile = share.openFile(fileName, 
						EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_WRITE_DATA), 
						EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
						EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
						overwrite ? SMB2CreateDisposition.FILE_OVERWRITE_IF : (doappend ? SMB2CreateDisposition.FILE_OPEN_IF : SMB2CreateDisposition.FILE_CREATE), 
						EnumSet.of(SMB2CreateOptions.FILE_RANDOM_ACCESS));        			
    	    	break;
        	} 
        	catch (Throwable t) 
	        {	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 openFile:" +t.getMessage());
	        	share = null;
	        	smbFile = null;
        		tries--;
    			// A transport error leads to a reconnect and a retry. Any other error, or a failed
    			// reconnect, ends the loop with share null.
    			if (isTransportException(t)) 
    			{	closeConnection(); //close session
    				try { Thread.sleep(500); } catch (Throwable ie) { }
    				session = createSmbSession(false);
    				if (session!=null) continue;
    			}
    			break;
	        }
        }
		
		try { callback.mProgressCallback.setFromToNames(localfileName, null); } catch (Throwable ignore) { }
		// Without a share, the source is closed and FS_FILE_WRITEERROR is returned at the end.
		if (connected && share!=null)
	    {	
			// The source was checked before the remote file was opened.
			{
				//Server resume
				if (smbFile!=null && doappend)
				{
					// Records the resume step reached, which is logged if that step throws.
					String smbCheckPos = "3";
					//call try/cath whole resume segment for some special smb servers (in case some function is not implemented)
					try {
						long fileSize = share.getFileInformation(fileName, FileStandardInformation.class).getEndOfFile();
						// Resume is attempted only for remote files of at least 32768 bytes.
						// Smaller ones are written again from offset 0 over the existing data.
						if (fileSize >= 32768)
						{
							// Before appending, the last 1024 remote bytes are compared with the
							// source at the same offset. For example, a 100000-byte remote file is
							// checked at 98976..99999, and writing resumes at 100000.
							resumePosition = fileSize - 1024;
							byte[] buf1 = new byte[1024];
							byte[] buf2 = new byte[1024];
							smbCheckPos = "4";
							
							//read to target buffer
							long p = resumePosition;
							int bytesRead = 0;
							int totalBytesRead = 0;
							do
							{	smbCheckPos = "5";
								// A read may return fewer bytes than asked, so it loops until 1024
								// bytes or the end.
								bytesRead = smbFile.read(buf1, p, totalBytesRead, 1024-totalBytesRead);
								totalBytesRead += bytesRead;
								p += bytesRead;
							} while(bytesRead>0 && totalBytesRead<1024);
							
							//read from local
							if (is != null)
							{
								smbCheckPos = "6";
								// Skipping and reading leave the local stream at the remote file
								// end, where the copy loop continues.
								Utilities.multiSkip(is, resumePosition);
								bytesRead = Utilities.multiRead(is, buf2,0,1024);
							}
							else
							{
								smbCheckPos = "7";
								// The callback is reopened at the compare offset, so after reading
								// 1024 bytes it sits at the remote file end.
								copyCallback.close();
								copyCallback.open(resumePosition);
								bytesRead = copyCallback.read(buf2, 1024);
							}
							smbCheckPos = "8";
							// A short read on either side, or differing bytes, means the files do
							// not match, and the upload ends with FS_FILE_WRITEERROR.
							if (bytesRead<1024 || totalBytesRead<1024) throw new Exception();
							smbCheckPos = "9";
							if (!Arrays.equals(buf1, buf2)) throw new Exception();
							resumePosition += 1024; //resume comparison succesful, now we can skip last 1024 bytes
						}
					}
					catch(Throwable t)
					{	logProc(PluginFunctions.MSGTYPE_DETAILS, "SMB exception @"+ smbCheckPos +": " + t.getMessage());
						try {
							if (is != null) is.close(); else copyCallback.close();
							if (smbFile!=null) smbFile.close();
						} catch(Throwable ignore2) { }
						return FS_FILE_WRITEERROR;
					}
				}    				
				else resumePosition = 0;

                // Writing starts at the resume offset, which is also the base for progress.
                long bytesWrittenToNet = resumePosition;
                long begintime = SystemClock.uptimeMillis();
                long oldpercent = -1;			//Last time we showed progress 
                byte[] buffer = new byte[256 * 1024];
                // status holds the code to report if this pass fails: FS_FILE_WRITEERROR until a
                // write succeeds, then FS_FILE_WRITEERROR_SOME_DATA_SENT. It is FS_FILE_OK only
                // right after a successful step. Trace: a read and write succeed, so status is OK
                // and the next code is SOME_DATA_SENT; a later failed write keeps SOME_DATA_SENT
                // and returns it.
                int status = FS_FILE_WRITEERROR;
	        	while (true)
		        {	int readStatus = FS_FILE_READERROR;
		        	int bytesread;
		        	try { 
		        		// A failed read leaves readStatus at FS_FILE_READERROR with bytesread 0.
		        		// The end of the source gives -1 with FS_FILE_OK.
		        		bytesread = is != null ? Utilities.multiRead(is, buffer, 0, buffer.length) : copyCallback.read(buffer, buffer.length); 
		        		readStatus = FS_FILE_OK;
		        	} catch (Throwable e) { bytesread = 0; }
		        	int nextStatus;
		            if (bytesread>0)
		            {	try {
		                    // Writes at the absolute offset, so resuming needs no seek.
		                    smbFile.write(buffer, bytesWrittenToNet, 0, bytesread);
		                    status = readStatus;
		                    nextStatus = FS_FILE_WRITEERROR_SOME_DATA_SENT;
		            	} 
		            	catch (Throwable e) 
		            	{	logProc(PluginFunctions.MSGTYPE_DETAILS, "SMB exception: " + e.getMessage());
		            		// A failed write leaves status at its previous error code, which the
		            		// check below returns.
		            		nextStatus = status;
		            	}
		            }
		            else
		            {	nextStatus = status;
		            	// With no data, status becomes the read result: FS_FILE_READERROR after a
		            	// failed read, or FS_FILE_OK at the end (-1) or for a zero-byte read.
		            	status = readStatus;
		            }
		            // An abort is reported as FS_FILE_USERABORT whatever the status.
		            if (aborted || status != FS_FILE_OK)
		            {	try { if (is != null) is.close(); else copyCallback.close(); } catch (Throwable ignore2) { }
		                try { if (smbFile!=null) smbFile.close(); } catch (Throwable e) { }
		                return aborted ? FS_FILE_USERABORT : status;
		            }
		            if (bytesread > 0) bytesWrittenToNet += bytesread;
			            
			        //update progress
			        if (size>0)
			        {	long percent = bytesWrittenToNet*100 /size ;
			        	if (percent!=oldpercent)
			        	{	try { callback.mProgressCallback.progressPercent(percent>100 ? 100 : (int)percent); } catch (Throwable ignore2) { }
			        		oldpercent = percent;
			        	}
			        }

			        // End of source: flush, close, optional timestamp and log. An empty source
			        // ends here on the first pass with FS_FILE_OK.
			        if (bytesread < 0)
			        {	//finished
			        	if (smbFile!=null) try { smbFile.flush(); } catch (Throwable ignore) { }	
	                    if (smbFile!=null) try { smbFile.close(); } catch (Throwable ignore) { }
        				if (lastModified!=0L)
        				{	//set file timestamp
        					// A failure to set the time is ignored, and the upload still succeeds.
        					try { share.setFileInformation(fileName, new FileBasicInformation(FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, FileTime.ofEpochMillis(lastModified), FileBasicInformation.DONT_SET, 0)); } catch (Throwable ignore) { }
        				}
                        writeTimeToLog(localfileName, remoteFileName, bytesWrittenToNet, longabs(SystemClock.uptimeMillis() - begintime));
                        result = FS_FILE_OK;
                        break;
			        }
			        // Prepares the error code for the next pass.
			        status = nextStatus;
		        }
		    }
	        try { if (is != null) is.close(); else copyCallback.close(); } catch (Throwable ignore2) { }
	        return result;
        }
        try { if (is != null) is.close(); else copyCallback.close(); } catch (Throwable ignore2) { }
        return FS_FILE_WRITEERROR;
	}

	/**
	 * Opens up a smb file handle for further operation
	 * @param remoteFileName Path/file to open
	 * @return File handle
	 */
	public File openSmbFileHandle(String remoteFileName)
	{
		// Returns an open read handle that the caller must close, or null when there is no session
		// or the open fails. It follows the same three-try reconnect rules as the other
		// operations.
		Session session = createSmbSession(false);
		if (session==null) return null;
		
		File result = null;
		try
		{
			String shareName = Utilities.cutlastslash(remoteFileName.substring(1));
			String fileName = "";
			int c = shareName.indexOf('/');
			if (c>=0) 
			{	fileName = shareName.substring(c + 1);
				fileName = fileName.replace('/', '\\');
				shareName = shareName.substring(0, c);
			}
    		//open handle
			int tries = 3;
			while (tries>0)
			{
				try 
				{	DiskShare share = openShare(session, shareName);
					result = share.openFile(fileName, 
						EnumSet.of(AccessMask.FILE_READ_DATA), 
						EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), 
						EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE), 
						SMB2CreateDisposition.FILE_OPEN, 
						EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
            		break;
				} 
				catch (Throwable e1) 
				{	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 openFile:" +e1.getMessage());
					tries--;
        			if (isTransportException(e1)) 
        			{	closeConnection(); //close session
        				Thread.sleep(500); 
        				session = createSmbSession(false);
        				if (session==null) return null;
        			}
        			else return null;
				}
			}
    	} 
    	catch (Throwable e) { }
		return result;
	}

	private boolean isTransportException(Throwable t)
	{
       // Counts as a transport failure: any message containing " has already been closed", a
       // TransportException, or an SMBApiException or SMBRuntimeException whose direct cause is a
       // TransportException. Callers reconnect only for these.
       String msg = t.getMessage();
       if (msg!=null && msg.toLowerCase().contains(" has already been closed")) return true;
       if (t instanceof TransportException)
       {	return true;
       }
       else if (t instanceof SMBApiException)
       {	Throwable cause = t.getCause();
    	   if (cause!=null && cause instanceof TransportException) 
    		  return true;
    	   return false;
       }
       else if (t instanceof SMBRuntimeException)
       {	Throwable cause = t.getCause();
    	   if (cause!=null && cause instanceof TransportException) 
    		  return true;
    	   return false;
       }
       else return false;
	}
	
	/**
	 * Streams a file from our LAN connection and returns it in form of an InputStream
	 * @param remoteFileName File name of streamed file
	 * @return InputStream of streamed file
	 */
	@Override
	public InputStream openSmbFile(String remoteFileName)
	{
		// Like openSmbFileHandle, but wraps the handle in ClosingInputStream so that closing the
		// stream also closes the handle.
		Session session = createSmbSession(false);
		if (session==null) return null;
		
		InputStream result = null;
		try
		{
			String shareName = Utilities.cutlastslash(remoteFileName.substring(1));
			String fileName = "";
			int c = shareName.indexOf('/');
			if (c>=0) 
			{	fileName = shareName.substring(c + 1);
				fileName = fileName.replace('/', '\\');
				shareName = shareName.substring(0, c);
			}
    		//open handle
			int tries = 3;
			while (tries>0)
			{
				try 
				{	DiskShare share = openShare(session, shareName);
					com.hierynomus.smbj.share.File f = share.openFile(fileName, 
						EnumSet.of(AccessMask.FILE_READ_DATA), 
						EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), 
						EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE), 
						SMB2CreateDisposition.FILE_OPEN, 
						EnumSet.of(SMB2CreateOptions.FILE_SEQUENTIAL_ONLY));
					result = new ClosingInputStream(f, f.getInputStream());
            		break;
				} 
				catch (Throwable e1) 
				{	logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "SMB2 openFile:" +e1.getMessage());
					tries--;
        			if (isTransportException(e1)) 
        			{	closeConnection(); //close session
        				Thread.sleep(500); 
        				session = createSmbSession(false);
        				if (session==null) return null;
        			}
        			else return null;
				}
			}
    	} 
    	catch (Throwable e) { }
		return result;
	}

	/**
	 * Closes out connection to our LAN Connection
	 */
	@Override
	public void closeConnection()
	{
		// Closes share, session, connection and client in that order and nulls each even when
		// close throws, so the next createSmbSession starts from a new client.
		try { if (shareCache!=null) shareCache.close(); } catch (Throwable ignore) { }
		shareCache = null;

		try { if (sessionCache!=null) sessionCache.close(); } catch (Throwable ignore) { }
		sessionCache = null;

		try { if (connectionCache!=null) connectionCache.close(); } catch (Throwable ignore) { }
		connectionCache = null;

		try { if (client!=null) client.close(); } catch (Throwable ignore) { }
		client = null;
	}
	
	/**
	 * Passes reads through to the SMB file stream and ties the open file handle to the stream's
	 * lifetime.
	 */
	private class ClosingInputStream extends InputStream
	{
	    InputStream inputStream;
		File file;
	    
	    public ClosingInputStream(File file, InputStream inputStream)
	    {	this.inputStream = inputStream;
	    	this.file = file;
	    }

		@Override
		public int read() throws IOException
		{
			return inputStream.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			return inputStream.read(buffer);
		}
		
		@Override
		public int read(byte[] buffer, int pos, int len) throws IOException
		{
			return inputStream.read(buffer, pos, len);
		}

		@Override
		public void close() throws IOException
		{
			// The handle is closed before the stream. An exception from file.close() skips the
			// stream close.
			if (file!=null)	file.close();
	    	inputStream.close();
		}

		@Override
		public int available() throws IOException
		{
	    	return inputStream.available();
		}

		@Override
		public long skip(long amount) throws IOException
		{
			return inputStream.skip(amount);
		}
	
	}
}
