/*
 * Implements the SMB side of a LAN file-system plugin on top of jcifs. Each file operation first
 * builds an authenticated SmbFile through createSmbFile, which splits the stored server string
 * into an optional domain and a host, sets global jcifs Config properties, resolves the host and
 * picks guest or stored credentials. Directory listing runs listFiles on a worker thread with up
 * to four attempts, switching login modes and asking for a password or network as needed, while
 * the calling thread polls for completion or abort. Download, upload, copy/move, delete and mkdir
 * share the aborted flag, the progress callback and the connection state held in the base class.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dravero.tcplugins.LAN.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import jcifs.util.transport.TransportException;

public class LanConnection extends LanConnectionBase
{	
	public LanConnection(ContextWrapper context, PluginFunctions callback, String pathString, String winsServer, boolean allowSmbViaPhone)
	{
		super(context, callback, pathString, winsServer, allowSmbViaPhone);
	}

	/**
	 * Reuses the login mode (guest or named user) stored in lastSuccessfulAnonymous, which
	 * getDirectory updates after a successful listing.
	 */
	private SmbFile createSmbFile(String file, boolean refresh)
	{
		return createSmbFile(file,refresh,lastSuccessfulAnonymous);
	}
	
	/**
	 * Returns null when requestMasterPasswordIfNeeded fails or jcifs rejects the URL, and callers
	 * treat null as a connection failure. With refresh set, local addresses are read again and the
	 * name lookup is repeated.
	 */
	private SmbFile createSmbFile(String file, boolean refresh, boolean anonymous)
	{
		if(!requestMasterPasswordIfNeeded())
			return null;
		
		String hostname = pcs.servername;
		if(hostname==null)
			hostname = "";
		String domain = null;
		// Example: a server string "WORKGROUP:server" gives domain "WORKGROUP" and host "server",
		// while ":server" leaves domain null and host "server".
		if(!hostname.startsWith("[")) /*ignore colons in IPv6 addresses*/
		{
			int x = hostname.indexOf(':');
			if(x>=0)
			{
				if(x>0)
					domain = hostname.substring(0, x);
				hostname = hostname.substring(x+1);
			}
		}
		// A leading slash or backslash marks a root-like path whose server comes from the file
		// path; "/" alone means no host at all.
		boolean rootLike = false;
		String hostnameToLookup = hostname.replace('\\','/');			
		if(hostnameToLookup.equals("/"))
		{
			rootLike = true;
			hostnameToLookup = "";
		}
		else
		if(hostnameToLookup.startsWith("/"))
		{
			rootLike = true;
			hostnameToLookup = hostnameToLookup.substring(1);
		}
		
		// These are global jcifs settings, so they are written again on each call to match the
		// current profile.
		if(pcs.olderNasCompatibility) /*compatibility settings for older NAS devices*/
		{
			Config.setProperty("jcifs.smb.client.useExtendedSecurity","false");
			Config.setProperty("jcifs.smb.lmCompatibility","0");
		}
		else
		{
			Config.setProperty("jcifs.smb.client.useExtendedSecurity","true");
			Config.setProperty("jcifs.smb.lmCompatibility","3");
		}

		// Local addresses are cached; a null result skips the name lookup below.
		if(localIP==null||refresh)
			localIP = getLocalIpAdresses(true,refresh);
		
		// A previously resolved IP address replaces the name and, being non-null, also keeps
		// LookupName from running.
		if(lastFoundIpAddress!=null)
			hostnameToLookup = lastFoundIpAddress;
		
		Config.setProperty("jcifs.netbios.wins",winsServer);
		// Name lookup runs only for a named host, with no cached IP, no earlier success without
		// resolution, and the old lookup option off.
		if(localIP!=null&&!rootLike&&
				lastFoundIpAddress==null&&
				!connectedWithoutNameResolution&&
				!pcs.useOldNameLookup) 
			hostnameToLookup = LookupName(hostnameToLookup,refresh);
		hostnameToLookup = GetMissingScopeId(hostnameToLookup);
		
    	InetAddress ia = Config.getLocalHost();
    	if(ia!=null&&ia.isLoopbackAddress())
    		ia = null;
    	String userName;
    	String user;
    	String password;
    	
    	// Anonymous mode logs in as guest with an empty password.
    	if(anonymous)
    	{
    		userName = "guest";
    		password = "";
    	}
    	else
    	{
    		userName = pcs.username;
    		password = pcs.password;
    	}
		// Keeps the name without the MicrosoftAccount prefix, so the log line below shows the
		// profile's own user name.
		user = userName;

		/* Microsoft accounts */
		if(userName.contains("@")&&
				!userName.startsWith("MicrosoftAccount\\"))
			userName = "MicrosoftAccount\\" + userName;
		
		NtlmPasswordAuthentication auth = null;
		auth = new NtlmPasswordAuthentication(domain, userName, password);
		
		String url = null;
		// With no host, the URL is built from the file path alone. An empty file becomes "/" so
		// that substring(1) has a character to drop.
		if(hostnameToLookup.length()==0)
		{
			if(file.length()==0)
				file = "/";
			int x = Utilities.cutlastslash(file.substring(1)).indexOf(
					'/');
			if(x>0)
				url = "smb://" + file.substring(x+2);
			else
				url = "smb://" + file.substring(1);
			
		}
		else
		if(rootLike&&file.length()>1)
			url = "smb://" + file.substring(1);
		else
			url = Utilities.strcatslash("smb://" + hostnameToLookup) + file.substring(1);
		
		if(url.length()>6)
			logProc(PluginFunctions.MSGTYPE_DETAILS, "SMB:" + user + "@"+ url.substring(6));

		SmbFile sf = null;
		try
		{
			// Construction failures are swallowed, so the method returns null.
			sf = new SmbFile(url, auth);
		}
		catch(Throwable e){}
		return sf;
	}
    
    @Override
    public List<PluginItem> getDirectory(final String remoteDir)
    {
    	// threadInstance is bumped for each request. A worker that sees a different value after
    	// listFiles knows its caller has given up and drops its result.
    	threadInstance++;
    	aborted = false;

    	// The worker makes up to four attempts, counting rx down from 3. Only the first attempt
    	// (rx 3) passes refresh false; later ones re-read addresses and names.
    	final MyRunnable runnable = new MyRunnable()
		{
			@Override
			public void run()
			{
				try
				{
					boolean anonymous = lastSuccessfulAnonymous;
					String dir = remoteDir;
					int ti = threadInstance;
					for(int rx = 3;rx>=0;rx--)
					{
						SmbFile sf = null;
						sf = createSmbFile(dir, rx<3, anonymous);
						// A null SmbFile means no connection could be set up. If checkConnect
						// fails, the user is asked to turn on the network; otherwise the loop
						// waits half a second and tries again.
						if(sf==null)
						{
							if(!checkConnect())
							{
								try
								{
									String title = "LAN";
									if(!allowSmbViaPhone)
										title += "\n***" + service.getString(R.string.allowViaPhone);
									String answer = service.getString(R.string.noInternet);
									answer += ("\n" + service.getString(R.string.turnOnNow));
									answer = callback.requestProc(PluginFunctions.RT_MSGYESNO, title, answer);
									// A null answer sets rx to 0, so the decrement after continue
									// ends the loop; a failing dialog does the same.
									if(answer!=null)
									{
										// "***" matches the option appended to the title when SMB
										// via phone is off, and stores that choice in the default
										// preferences.
										if(answer.equals("***"))
										{
											allowSmbViaPhone = true;
											try
											{
												SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
												SharedPreferences.Editor ed = prefs.edit();
												ed.putBoolean("allowViaPhone", true);
												ed.commit();
											}
											catch(Exception e){}
										}
										else
										if(reconnectWifi())
										{
											try
											{
												Thread.sleep(500);
											}
											catch (Exception e)
											{
											}
										}
									}
									else
										rx = 0;
								}
								catch(Throwable e)
								{
									rx = 0;
								}
							}
							else
							{
								try
								{
									Thread.sleep(500);
								}
								catch (Exception e)
								{
								}
							}
							continue;
						}
						if(threadAborted)
							return;
						// Thirty-second connect timeout for the listing.
						sf.setConnectTimeout(30000);
						try
						{
							SmbFile[] files = sf.listFiles();
							if(ti!=threadInstance) 
								return; /*abandoned*/
							ls = files;
							// A null listing is reported as an invalid address rather than as an
							// SMB error.
							if(ls!=null)
							{
								lastSuccessfulAnonymous = anonymous;
								saveSuccessfulAnonymous(lastSuccessfulAnonymous);
								// Success without a cached IP means the plain name worked, so
								// later calls skip LookupName.
								if(lastFoundIpAddress==null)
									connectedWithoutNameResolution = true;
								if(dir.length()>1) { /*not on server root*/
									try
									{
										// Free and total space are read only inside a share;
										// failures just leave them unset.
										freespace = sf.getDiskFreeSpace();
										totalspace = sf.length();
									}
									catch (Throwable e)
									{
									}
								}
							}
							else
							{
								if(callback!=null)
									callback.requestProc(PluginFunctions.RT_MSGOKCANCEL,"LAN",service.getString(R.string.invalidAddress));
							}
							// threadDone is the signal the polling loop in getDirectory waits for.
							threadDone = true;
							return;
						}
						catch (SmbException e)
						{
							if(ti!=threadInstance)
							{
								threadDone = true;
								emptyShare = true; /*abandoned: show an empty list*/
								return; /*abandoned*/
							}
							String s;
							if(e instanceof SmbAuthException)
							{
								// Auth failure: the password prompt appears when the second
								// attempt also failed as guest, or on the first attempt when guest
								// was tried for a non-guest profile with no stored password.
								// Otherwise a failure on the first attempt switches between guest
								// and named login and tries again.
								if((rx==2&&anonymous)||
									(rx==3&&
									anonymous&&!pcs.username.equals("guest") &&
									pcs.password.length()==0))
								{
									s = callback.requestProc(PluginFunctions.RT_PASSWORD, "LAN: "+pcs.displayname, null);
									if(s!=null)
									{
										pcs.password = s;									
										anonymous = false;
										// The loop's decrement turns 4 back into 3, so the new
										// password is tried as a first attempt without refresh.
										rx = 4; /*start over with the entered password*/
										continue;
									}
									// A cancelled prompt falls through to the error message with
									// guest mode off.
									anonymous = false;
								}
								else
								if(rx==3)
								{
									anonymous = !anonymous;
									continue;
								}
								
							}
							s = e.getMessage();
							if(s==null)
								s = e.toString();
							if(s==null)
								s = "";
							// Two status codes get readable texts. Any other message also clears
							// cached name data, so the next call resolves the host again.
							if(s.equals("0xC0000013"))
								s = "No disk in drive!";
							else
							if(s.equals("0x8000002D"))
								s = "Error following link!";
							else
							{
								if(s.equals("The system cannot find the file specified.")) /*treated as an empty share*/
								{
									threadDone = true;
									emptyShare = true;
									return;
								}
								lastFoundIpAddress = null; /*forget old names which might be stale*/
								connectedWithoutNameResolution = false;
							}
							// Root causes decide whether to retry. Unknown host, and a socket
							// error behind a transport error, retry while rx is above 0; on the
							// last attempt their text is added to the message.
							Throwable t = e.getRootCause();
							if(t!=null)
							{
								if(t instanceof UnknownHostException)
								{
									if(rx>0)
										continue;
									else
									{
										s = "Unknown host:\n" + s;
									}
								}
								else
								if(t instanceof TransportException)
								{
									TransportException tex = (TransportException)t;
									t = tex.getRootCause();
									if(t!=null)
									{
										if(rx>0&&t instanceof SocketException)
											continue;
										else
										{
											String s2 = t.getMessage();
											if(s2!=null)
												s += "\n" + s2;
										}
									}
								}
								else
								{									
									String s2 = t.getMessage();
									if(s2==null)
										s2 = t.toString();
									if(s2!=null)
										s += "\n" + s2;
								}
							}
							try
							{
								s = service.getString(R.string.lanConnectError) + "\n" + s + "\n" + dir;
								logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, s);
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								e.printStackTrace(new PrintStream(bo));
								String s2 = bo.toString("utf-8");
								logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, s2);
								// When the server needs a dialect this client lacks,
								// serverDoesNotSupportProtocol is set and the error dialog is
								// skipped.
								if(s.contains("This client does not support the negotiated dialect.") &&
										Utilities.getOsVersion()>=19) /*Android 4.4*/
								{
									serverDoesNotSupportProtocol = true;
									Thread.sleep(1000);
								}
								else
									callback.requestProc(PluginFunctions.RT_MSGOK, "LAN", s);
							}
							catch(Throwable t2){}
							threadDone = true;
							return;
						}
						catch(Throwable t)
						{
							// Failures other than SmbException are reported once, without a retry.
							String s = t.getMessage();
							if(s==null)
								s = t.toString();
							try
							{
								s = service.getString(R.string.lanConnectError) + "\n" + s + "\n" + dir;
								logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, s);
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								t.printStackTrace(new PrintStream(bo));
								String s2 = bo.toString("utf-8");
								logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, s2);
								callback.requestProc(PluginFunctions.RT_MSGOK, "LAN", s);
							}
							catch(Throwable t2){}
							threadDone = true;
							return;
						}
					}
					// Reached when every attempt ended in continue; ls stays null, so getDirectory
					// returns null.
					threadDone = true;
				}
				catch(Exception e)
				{
				}
			}
		};

		// Result fields are reset before the worker starts; this thread then polls every 100 ms.
		runnable.ls = null;
		runnable.threadDone = false;
    	runnable.emptyShare = false;
		new Thread(runnable).start();
		while(!runnable.threadDone)
		{
			// On abort the worker is flagged and threadInstance bumped, so a late listFiles result
			// is discarded, and null is returned at once.
			if(aborted)
			{
				runnable.threadAborted = true;
				threadInstance++;
				return null;
			}
			Utilities.ThreadSleep(100);
		}
		threadInstance++;
		
		if(runnable.emptyShare)
			return new ArrayList<PluginItem>(0);
		
		if(runnable.ls!=null)
		{
			int lls = runnable.ls.length;
			ArrayList<ArrayList<PluginItem>> fill = new ArrayList<>();
			ArrayList<PluginItem> files = null;
			// Capacity is MAX_ITEMS+1 so a full chunk still fits its trailing marker item.
			if(lls>MAX_ITEMS)
				files = new ArrayList<>(MAX_ITEMS+1);
			else
				files = new ArrayList<>(lls);
			// The space line needs a positive total and a free value of at least 0.
			boolean showFreeSpace = runnable.totalspace>0&&runnable.freespace>=0;
			int nFilesThisList = 0;
			int nSizeOfFilesThisList = 0;
			int nFilesLeft = lls;
			for(int i=0;i<lls;i++)
			{
				try
				{
					PluginItem pi = new PluginItem();
					SmbFile sf = runnable.ls[i];
					// Printers and named pipes are left out of the listing.
					int t = sf.getType();
					if(t==SmbFile.TYPE_PRINTER)
						continue;
					if(t==SmbFile.TYPE_NAMED_PIPE)
                        continue;				
					pi.name = Utilities.cutlastslash(sf.getName());
					try
					{
						pi.directory = sf.isDirectory();
					}
					catch (Exception e1)
					{
						pi.directory = false;
					}
					
					try
					{
						pi.lastModified = sf.lastModified();
					}
					catch (Exception e)
					{
					}
					pi.length = 0;
					// Directories report length 0; a failed size read on a file gives -1.
					if(!pi.directory)
					{
						try
						{
							pi.length = sf.length();
						}
						catch (Exception e)
						{
							pi.length = -1;
						}
					}

					try
					{
						pi.attr = sf.getAttributes();
					}
					catch (Exception e)
					{
					}					
					
					pi.unixAttr = 0;
					pi.iconFlags = 0;					
					files.add(pi);
					// Size estimate per item: emptyParcelSize plus two bytes per name character.
					nSizeOfFilesThisList += emptyParcelSize + pi.name.length()*2;
					nFilesThisList++;
					/* split into several lists when there are too many entries or they get too large */
					if((nFilesThisList<MAX_ITEMS&&nSizeOfFilesThisList<950000)||nFilesLeft<nFilesThisList)
						continue;	

					// Each closed chunk ends with a marker item named by a tab. Only the first
					// marker carries the free space, because showFreeSpace is cleared after the
					// first chunk.
					pi = new PluginItem();
					pi.name = "\t";
					pi.description = "Too many files, please use newer version of Total Commander!";
					if(showFreeSpace)
						pi.description += ("\t" + Utilities.SizeToStr(runnable.freespace)+"/"+Utilities.SizeToStr(runnable.totalspace));
					try
					{
						files.add(pi);
						// Only a chunk cut short by size is trimmed; a full one already matches
						// its MAX_ITEMS+1 capacity.
						if(nFilesThisList<MAX_ITEMS)
							files.trimToSize();
						fill.add(files);
						nFilesLeft -= nFilesThisList;
						if(nFilesLeft>MAX_ITEMS)
							files = new ArrayList<>(MAX_ITEMS+1);
						else
							files = new ArrayList<>(nFilesLeft);
						showFreeSpace = false;
						nFilesThisList = 0;
						nSizeOfFilesThisList = 0;
					}
					catch(Exception e)
					{
						showFreeSpace = false;
					}
				}
				catch (Exception e)
				{
				}
			}
			// Without a split, the space line is appended to the single list.
			if(showFreeSpace)
			{
				PluginItem pi = new PluginItem();
				pi.name = "\t";
				pi.description = "Free and total space\t" + Utilities.SizeToStr(runnable.freespace)+"/"+Utilities.SizeToStr(runnable.totalspace);
				files.add(pi);
			}
			// With no split, the list is returned directly and nothing is cached.
			if(fill.isEmpty())
				return files;
			if(nFilesThisList<MAX_ITEMS)
				files.trimToSize();
			fill.add(files);
			// Split results are cached under remoteDir and the first chunk is returned; the other
			// chunks stay in listCache.
			listCacheName = remoteDir;
			listCache = fill;
			return listCache.get(0);
		}
		return null;
	}

    @Override
    public StreamData lanStreamFile(String file)
    {
    	// Returns an open stream with size and date only for a regular file; directories, missing
    	// files and errors give null.
    	StreamData sd = new StreamData();
    	sd.smb = createSmbFile(file, false);
    	if(sd.smb!=null)
    	{
    		try
			{
    			if(sd.smb.isFile())
    			{
    				sd.fileSize = sd.smb.length();
	    			sd.fileTime = sd.smb.getDate();
	    			sd.stream = sd.smb.getInputStream();
		    		return sd;
    			}
			}
			catch (Exception e) 
			{
			}
    	}
    	return null;
    }
	
	@Override
	public int lanDownloadFile(String from, String to, boolean overwrite, long size, long rDate, boolean resume)
	{
		aborted = false;
		logProc(PluginFunctions.MSGTYPE_DETAILS, service.getString(R.string.downloadFile));
		// content: targets are written through the media helpers, other paths through a seekable
		// buffered file stream.
		boolean contentMode = to.startsWith("content:");
		OutputStream fos = null;
		RandomBufferedFileOutputStream rbfos = null;
		if(contentMode)
		{
			// Returns 7 if the target already exists and neither overwrite nor resume is set.
			if(!overwrite&&!resume&&MediaFileFunctions.getSizeTimeFromContentUrl(service, to).size>=0)
				return FS_FILE_EXISTSRESUMEALLOWED;				
			// Mode "wa" appends when resuming, "wt" truncates.
			fos = MediaFileFunctions.getOutputStreamFromContentUrl(service,to, resume?"wa":"wt");
		}
		else
		{
			if(!overwrite&&!resume&&(new File(to).exists()))
				return FS_FILE_EXISTSRESUMEALLOWED;
			rbfos = null;
			try
			{
				rbfos = new RandomBufferedFileOutputStream(to);
			}
			catch (Exception e) {}
			fos = rbfos;
		}

		// If opening directly failed, a fresh download to these storage paths with osVersion at
		// least 11 tries the content provider instead.
		if(fos==null && !resume && osVersion>=11 &&
			(to.startsWith("/mnt/") ||
			(to.startsWith("/storage/") && !to.startsWith("/storage/emulated/")))) /*sdcard2 and outwards*/
		{
			fos = MediaFileFunctions.getOutputStreamViaContentProvider(service,to);
		}
		
		// Targets under /dev/null/ go on with fos null, so data is read and counted but not
		// written.
		if(fos==null)
		{
			if(!to.startsWith("/dev/null/"))
				return FS_FILE_WRITEERROR;
		}

		long bytesSkipped = 0;
		// Content targets resume at their full current size. Files resume near the end, but only
		// if at least 8 KByte already exist.
		if(resume)
		{
			if(contentMode)
			{
				bytesSkipped = MediaFileFunctions.getSizeFromContentUrl(service, to);
				if(bytesSkipped<0)
				{
					try {fos.close();}
					catch(Throwable t) {}					
					return FS_FILE_READERROR;
				}
			}			
			else
			{
				long l = 0;
				try
				{
					l = rbfos.getFileSize();
				}
				catch (Exception e) {}
				// Example: a 10000-byte file gives 10000-4096=5904, rounded down to 5120.
				if(l>=8*1024)
				{
					bytesSkipped = l-4*1024L; /*keep at least 4 KByte overlap*/
					bytesSkipped = (bytesSkipped/1024)*1024L; /*seek on a 1 KByte boundary*/
					try
					{
						rbfos.setFilePointer(bytesSkipped);
					}
					catch (Exception e)
					{
						try
						{
							fos.close();
						}
						catch(Exception e2) {}						
						return FS_FILE_READERROR;
					}
				}
			}
		}
		
		SmbFile sf = createSmbFile(from, false);
		
		InputStream is = null;
		if(sf!=null)
		{
			try
			{
				is = sf.getInputStream();
			}
			catch (Exception ex)
			{
				try {fos.close();}
				catch(Exception e) {}
				return FS_FILE_READERROR;
			}
		}
		if(is==null)
		{
			if(fos!=null)
			try {
				fos.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return FS_FILE_READERROR;
		}

		// The source is skipped by the same amount so both sides line up.
		if(bytesSkipped>0)
		{
			try
			{
				Utilities.multiSkip(is,bytesSkipped);
			}
			catch (Exception e)				
			{
				try {is.close();}
				catch(Exception e2) {}
				try {fos.close();}
				catch(Exception e2) {}								
				return FS_FILE_READERROR;
			}
		}
		
		long timeStart = SystemClock.uptimeMillis();
		byte[] buf = new byte[8*1024*7];
		int r;
		
		// Progress includes the skipped bytes, so a resumed download starts at its earlier
		// percentage.
		long totalBytesDone = bytesSkipped, totalBytesDoneProgress = -1;
		for(;;)
		{
			try
			{
				r = is.read(buf);
			}
			catch (Exception e)
			{
				String msg = e.getMessage();
				if(msg!=null&&msg.toLowerCase().contains("0xc0000011")) /*end of file*/
					break;
				try {is.close();} catch (Exception e1) {}
				try {fos.close();} catch (Exception e1) {}
				return FS_FILE_READERROR;
			}
			if(r>0&&fos!=null)
			{
				try
				{
					fos.write(buf, 0, r);					
				}
				catch (Exception e)
				{
					try {is.close();} catch (Exception e1) {}
					try {fos.close();} catch (Exception e1) {}
					return FS_FILE_WRITEERROR;
				}
			}
			if(aborted)
			{
				try {is.close();} catch (Exception e1) {}
				try {fos.close();} catch (Exception e1) {}
				return FS_FILE_USERABORT;
			}

			if(r>0)
				totalBytesDone = totalBytesDone+r;
			// A percentage is reported only when it changes and is capped at 100.
			if(size>0)
			{
				long p = totalBytesDone*100L/size;
				if(p!=totalBytesDoneProgress)
				{
					totalBytesDoneProgress = p;
					try
					{
						callback.mProgressCallback.progressPercent(totalBytesDoneProgress>100L?100:(int)totalBytesDoneProgress);
					}
					catch (Exception e) 
					{
					}
				}
			}
			
			// The read that returns -1 still passes the abort and progress checks before the loop
			// ends.
			if(r<0)
				break;
		}
		try {is.close();} catch (Exception e1) {}
		
		// The logged byte count leaves out the resumed part.
		writeTimeToLog(from, to, totalBytesDone-bytesSkipped, longabs(SystemClock.uptimeMillis()-timeStart));

		if(fos!=null)
		try {
			fos.close();
			// The remote date is set after the stream is closed; a failure in this block returns a
			// write error.
			if(rDate!=0)
			{
				if(contentMode)
					MediaFileFunctions.setFileTimeFromContentUrl(service, to, rDate);
				else
					new File(to).setLastModified(rDate);
			}
		} catch (Exception e) {
			return FS_FILE_WRITEERROR;
		}
		return FS_FILE_OK;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean lanDeleteFile(String file)
	{
		// A null SmbFile or a delete error gives false; errors are also logged.
		SmbFile sf = createSmbFile(file, false);
		if(sf!=null)
		{
			try
			{
				sf.delete();
				return true;
			}
			catch (Exception e)
			{
				logProc(PluginFunctions.MSGTYPE_IMPORTANTERROR, "Delete error: " + e.toString());
				return false;
			}
		}
		return false;
	}	

	@SuppressWarnings("boxing")
	@Override
	public boolean lanRemoveDir(String file)
	{
		// A trailing slash makes jcifs treat the path as a directory.
		return lanDeleteFile(Utilities.strcatslash(file));
	}

	@Override
	public boolean lanCreateDirectory(String dir)
	{
		// As with removal, the trailing slash marks the path as a directory for jcifs.
		SmbFile sf = createSmbFile(Utilities.strcatslash(dir), false);
		if(sf!=null)
		{
			try
			{
				sf.mkdir();
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean lanFileExists(String file)
	{
		try
		{
			SmbFile sf = createSmbFile(file, false);
			if(sf!=null)
				return sf.exists();
		}
		catch(Throwable e)
		{
		}
		return false;
	}

	@Override
	public int lanRenameMoveFile(String oldname, String newname, boolean move, boolean overwriteOK, LanConnectionBase targetConnectionBase)
	{
		// Returns 1 for errors or mixed connection classes, -1 when the target exists and
		// overwriteOK is false, and 0 on success.
		if(!targetConnectionBase.getClass().equals(LanConnection.class)) /* can't mix plugin types */
			return 1;
		aborted = false;
		SmbFile sf = createSmbFile(oldname, false);
		if(sf!=null)
		{
			boolean isDirectory = false;
			try
			{
				// A missing plain path is tried again with a trailing slash; if that exists, the
				// source is a directory.
				if(!sf.exists())
				{
					oldname = Utilities.strcatslash(oldname);
					sf = createSmbFile(oldname, false);
					if(sf.exists())
						isDirectory = true;
					else
						return 1;
				}
			}
			catch(Exception e)
			{
				return 1;
			}
		
			SmbFile dest;
			try
			{
				dest = ((LanConnection)targetConnectionBase).createSmbFile(newname, false);
				boolean destExists = dest.exists();
				boolean destIsDirectory = destExists&&dest.isDirectory();
				// An existing target is replaced only when both sides are files and overwriteOK is
				// set; a directory on either side fails.
				if(destExists||destIsDirectory)
					if(!isDirectory&&!destIsDirectory)
					{
						if(!overwriteOK)
							return -1;
						dest.delete();
					}
					else
						return 1;  /*one of them is a directory*/
				// Move uses a server-side rename; copy streams the data through the device.
				if(move) /*move (rename)*/
				{
					sf.renameTo(dest);
					return 0;
				}
				/*copy (no rename)*/
				dest.createNewFile();
			}
			catch(Exception e)
			{
				return 1;
			}
			
			InputStream is = null;
			OutputStream os = null;
			try
			{
				is = sf.getInputStream();
				os = dest.getOutputStream();
				long totalSize = sf.length();
				long totalDone = 0;
				long totalProgress = -1;
				byte[] buffer = new byte[32*1024];
				for(;;)
				{
					int i = is.read(buffer);
					if(i<0)
						break;
					// On abort the partial copy is deleted.
					if(aborted)
					{
						os.close();
						os = null;
						dest.delete();
						is.close();
						return 1;
					}
					os.write(buffer,0,i);
					totalDone += i;
					if(totalSize>0)
					{
						long p = totalDone*100/totalSize;
						if(p!=totalProgress)
						{
							totalProgress = p;
							try
							{
								callback.mProgressCallback.progressPercent(totalProgress>100?100 : (int)totalProgress);
							}
							catch (Exception e) 
							{
							}
						}
					}
				}
				os.flush();
				os.close();
				os = null;
				is.close();
				is = null;
			}
			catch(Exception e)
			{
				if(os!=null)
					try {os.close();} catch(Exception e2) {}
				if(is!=null)
					try {is.close();} catch(Exception e2) {}
				return 1;
			}
			try
			{
				// Copies the source timestamp to the new file.
				dest.setLastModified(sf.getLastModified());
				return 0;
			}
			catch(Exception e)
			{
				return 1;
			}
		}		
		return 1;
	}

	@Override
	public int lanUploadFile(String localFile, IRemoteCopyCallback copyCallback, String remoteFileName, boolean overwrite, boolean resume, long size, long rDate)
	{
		// connected is checked again after createSmbFile.
		if(!connected)
			return FS_FILE_WRITEERROR;
		BufferedInputStream fis = null;
		byte[] rbuffer = new byte[1024];
		if(localFile!=null)
		{
			if(localFile.startsWith("content:"))
			{
				// For content sources the provider supplies size and time; a missing entry or a
				// negative size is a read error.
				MediaFileFunctions.SizeTime st = MediaFileFunctions.getSizeTimeFromContentUrl(service, localFile);
				if(st!=null)
				{
					size = st.size;
					rDate = st.time;
				}
				else
					size = -1;
				if(size<0)
					return FS_FILE_READERROR;
				try
				{
					fis = new BufferedInputStream(MediaFileFunctions.getInputStreamFromContentUrl(service,localFile));
				}
				catch (Throwable e)
				{
					fis = null;
				}
			}
			else
			{
				try
				{
					File f = new File(localFile);
					// The local file's size and date replace the size and rDate passed in.
					size = f.length();
					rDate = f.lastModified();
				}
				catch (Exception e)
				{
					return FS_FILE_READERROR;
				}
				try
				{
					fis = new BufferedInputStream(new FileInputStream(localFile));
				}
				catch (Exception e)
				{
					fis = null;
				}
			}
		}
		else
		{
			// With no local file, data comes from copyCallback, opened at offset 0.
			try
			{
				if(!copyCallback.open(0))
					return FS_FILE_READERROR;
			}
			catch (Throwable e)
			{
				return FS_FILE_READERROR;
			}
		}
		
		SmbFile sf = createSmbFile(remoteFileName, false);
		
		try
		{
			callback.mProgressCallback.setFromToNames(localFile, null);
		}
		catch(Throwable t)
		{
		}
		
		if(!connected||sf==null)
		{
			if(fis!=null)
				try {fis.close();} catch(Exception e) {}
			else
			{
				try {copyCallback.close();} catch(Exception e) {}				
			}
			return FS_FILE_WRITEERROR;
		}
		int result = FS_FILE_READERROR;
		if(fis!=null||copyCallback!=null)		
		{
			long totalBytesDone = 0, bytesSkipped = 0;
			long totalBytesDoneProgress = -1;
				
			SmbRandomAccessFile raf = null;
			OutputStream os = null;
			// phase records the last setup step reached, so the logged exception shows where setup
			// failed.
			int phase = 0;
			try
			{
				// With overwrite set, the existing server file is deleted before writing.
				if(sf!=null)
				{
					if(overwrite)
					{
						phase = 1;
						sf.delete();
					}
					
					phase = 2;
					// Resume writes through a random-access file. Below 32 KByte on the server the
					// upload restarts at offset 0. Otherwise the last 1024 server bytes must match
					// the local bytes at the same offset, and writing continues right after them.
					// Example: a 40000-byte remote file compares bytes 38976 to 39999 and resumes
					// at 40000.
					if(resume)
					{
						raf = new SmbRandomAccessFile(sf, "rw");
						phase = 3;
						long l = raf.length();
						if(l<32*1024)
							raf.seek(0);
						else
						{
							/* compare the last KByte already on the server with the local data */
							phase = 4;
							bytesSkipped = l-1024;
							raf.seek(bytesSkipped);
							int count1 = 0, count2 = 0;
							byte[] rbuffer2 = new byte[rbuffer.length];
							int r;
							for(;;)
							{
								phase = 5;
								r = raf.read(rbuffer,count1,rbuffer.length-count1);
								if(r<=0)
									break;
								count1 += r;
								if(count1>=rbuffer.length)
									break;
							}
							if(fis!=null)
							{
								phase = 6;
								Utilities.multiSkip(fis, bytesSkipped);
								count2 = Utilities.multiRead(fis,rbuffer2,0,rbuffer2.length);
							}
							else
							{
								phase = 7;
								copyCallback.close();
								copyCallback.open(bytesSkipped);
								count2 = copyCallback.read(rbuffer2, rbuffer2.length);
							}
							// A short read on either side, or a mismatch, throws, which ends the
							// upload as a write error.
							if(count2<rbuffer2.length||count1<rbuffer.length)
							{
								phase = 8;
								throw new Exception();
							}
							phase = 9;
							if(!Arrays.equals(rbuffer, rbuffer2))
								throw new Exception();
							bytesSkipped += rbuffer.length;
						}
					}
					else
					{
						os = sf.getOutputStream();
					}					
				}
			}
			catch (Exception e)
			{
				String s = "SMB exception @" + phase + ": " + e.getMessage();
				logProc(PluginFunctions.MSGTYPE_DETAILS, s);
				try
				{
					if(fis!=null)
						fis.close();
					else
						copyCallback.close();
				}
				catch(Exception e2)
				{
					return FS_FILE_WRITEERROR;
				}
				try {if(raf!=null) raf.close();} catch(Exception e2) {}
				return FS_FILE_WRITEERROR;
			}
			
			long timeStart = SystemClock.uptimeMillis();
			byte[] buf = new byte[60*1024];
			int r;
			
			totalBytesDone = bytesSkipped;
			
			// Reads fill the whole buffer; the SMB output stream splits the writes itself.
			int maxBytesRead = buf.length;
			int errorCode = FS_FILE_OK;
			for(;;)
			{
				try
				{
					if(fis!=null)
						r = Utilities.multiRead(fis, buf, 0, maxBytesRead);
					else
						r = copyCallback.read(buf, maxBytesRead);
				}
				catch (Exception e)
				{
					// A read failure stops the transfer through the error check below with
					// FS_FILE_READERROR.
					r = 0;
					errorCode = FS_FILE_READERROR;
				}
				
				if(r>0)
				{
					// os is set for a fresh upload, raf for a resumed one.
					if(os!=null)
					{
						try
						{
							os.write(buf, 0, r);					
						}
						catch (Exception e)
						{
							logProc(PluginFunctions.MSGTYPE_DETAILS, "SMB exception: " + e.getMessage());
							errorCode = FS_FILE_WRITEERROR;
						}
					}
					else
					{
						try
						{
							raf.write(buf, 0, r);
						}
						catch (Exception e)
						{
							logProc(PluginFunctions.MSGTYPE_DETAILS, "SMB exception: " + e.getMessage());
							errorCode = FS_FILE_WRITEERROR;
						}
						
					}
				}
				// Abort takes precedence over an error code in the result.
				if(aborted||errorCode!=FS_FILE_OK)
				{
					try
					{
						if(fis!=null)
							fis.close();
						else
							copyCallback.close();
					}
					catch(Exception e) {}
					try
					{
						if(os!=null)
							os.close();
						else
							if(raf!=null) raf.close();
					}
					catch(Exception e) {}
					
					return aborted?FS_FILE_USERABORT:errorCode;
				}
				if(r>0)
					totalBytesDone = totalBytesDone+r;
				if(size>0)
				{
					long p = totalBytesDone*100L/size;
					if(p!=totalBytesDoneProgress)
					{
						totalBytesDoneProgress = p;
						try
						{
							callback.mProgressCallback.progressPercent(totalBytesDoneProgress>100L?100:(int)totalBytesDoneProgress);
						}
						catch (Exception e) 
						{
						}
					}
				}
				// End of input: flush and leave the loop; the streams are closed below.
				if(r<0)
				{
					if(os!=null)
					{
						try
						{
							os.flush();
						}
						catch (Exception e)
						{
						}
					}
					break;
				}
			}
			try
			{
				if(os!=null)
				{
					os.close();
				}
				else
					if(raf!=null) raf.close();
			}
			catch(Exception e) {}
			// Errors setting the remote timestamp are ignored.
			if(rDate!=0)
			{
				try
				{
					sf.setLastModified(rDate);
				} catch (Exception e)
				{
				}
			}

			writeTimeToLog(localFile, remoteFileName, totalBytesDone, longabs(SystemClock.uptimeMillis()-timeStart));
			result = FS_FILE_OK;
		}
		// The local source or copyCallback is closed after the transfer.
		try
		{
			if(fis!=null)
				fis.close();
			else
				copyCallback.close();
		}
		catch(Exception e) {}
		return result;
	}

	@Override
	public InputStream openSmbFile(String filePath)
	{
		// Returns null when the SmbFile can't be created or opened; the caller must close the
		// stream.
		InputStream is = null;
		SmbFile sourceFile = createSmbFile(filePath, false);
		if (sourceFile != null) {
			try
			{
				is = sourceFile.getInputStream();
			}
			catch (Exception e) {}
		}
		return is;
	}

	@Override
	public void closeConnection()
	{
	}
}
