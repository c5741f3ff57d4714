/*
 * Exposes LAN server browsing and file transfer to a file-manager host over a Binder plugin
 * interface. Remote paths have the form "/<server>/<relative path>". Each method splits the path
 * with MultiServer, looks up that server's live connection in connList and hands the work to a
 * LanConnectionBase. Connections are created and stored only by getDirectoryList, so until a
 * server has been listed successfully, transfers, renames and deletes on it fail. Host callbacks
 * from registerCallbacks provide dialogs, logging and activity starts, and the shared aborted flag
 * lets setAbortFlag stop transfers; a broadcast receiver and a local PicoServer handle password
 * storage, refreshes and serving a connection over HTTP.
 */
package com.android.tcplugins.FileSystem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.dravero.tcplugins.LAN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PluginFunctions extends IPluginFunctions.Stub {
    
    // Request types for requestProc() callback
    public static final int RT_OTHER            = 0;
    public static final int RT_USERNAME         = 1;
    public static final int RT_PASSWORD         = 2;
    public static final int RT_ACCOUNT          = 3;
    public static final int RT_USERNAMEFIREWALL = 4;
    public static final int RT_PASSWORDFIREWALL = 5;
    public static final int RT_TARGETDIR        = 6;
    public static final int RT_URL              = 7;
    public static final int RT_MSGOK            = 8;
    public static final int RT_MSGYESNO         = 9;
    public static final int RT_MSGOKCANCEL      = 10;

    /**
     * Request codes 101 to 106 ask the host's dialog callback to save, load, copy, move or delete
     * a server's stored password; the NO_UI load variant is used where no prompt should appear.
     */
    public static final int RT_CRYPT_SAVE_PASSWORD    = 101;
    public static final int RT_CRYPT_LOAD_PASSWORD    = 102;
    public static final int RT_CRYPT_LOAD_PASSWORD_NO_UI    = 103;
    public static final int RT_CRYPT_COPY_PASSWORD    = 104;
    public static final int RT_CRYPT_MOVE_PASSWORD    = 105;
    public static final int RT_CRYPT_DELETE_PASSWORD  = 106;

    // Function flags
    public static final int FS_PUT_COPY_FILE     = 1;
    public static final int FS_PUT_MOVE_FILE     = 2;
    public static final int FS_GET_COPY_FILE     = 4;
    public static final int FS_GET_MOVE_FILE     = 8;
    public static final int FS_GET_LOCAL_NAME    = 16;
    public static final int FS_EXECUTE           = 32;
    public static final int FS_DELETE            = 64;
    public static final int FS_MAKEDIR           = 128;
    public static final int FS_GET_BITMAP        = 256;
    public static final int FS_REMOTE_COPY		 = 1024;
    public static final int FS_RENAME       	 = 512;
    public static final int FS_STATUS_INFO_NEEDED	= 2048;
    public static final int FS_HIDE_TRANSFER_MODE = 4096;
    public static final int FS_REMOTE_SOURCE     = 8192;
    public static final int FS_REMOTE_TARGET     = 16384;
    public static final int FS_GET_ENCODED_REMOTE_NAME = 32768;
    public static final int FS_REQUIRES_CONTENT_URLS = 131072;
    public static final int FS_SUPPORTS_CONTENT_URLS = 262144;
    public static final int FS_DELETE_YOURSELF_UPLOAD_MOVE = 524288;
    public static final int FS_SEND_SHELL_COMMAND = 1048576;
    public static final int FS_SET_TIME          = 2097152;
    public static final int FS_SET_UID_GID       = 4194304;
    public static final int FS_SET_PERMISSIONS   = 8388608;

    /**
     * Mode values passed to statusInfo. They share numbers with capability bits (4096 is also
     * FS_HIDE_TRANSFER_MODE), but the two are read from different parameters.
     */
    public static final int FS_STATUS_LANGUAGE_CHANGED	= 4096;
    public static final int FS_STATUS_THEME_CHANGED = 4097;

    // Copy flags passed to putFile()/getFile()
    private static final int FS_COPYFLAGS_MOVE = 1;
    /**
     * Bits tested with & in putFile, getFile and putFileFromCallback; renMovFile builds a value
     * from them when it copies between connections.
     */
    private static final int FS_COPYFLAGS_OVERWRITE = 2;
    private static final int FS_COPYFLAGS_RESUME = 4;
    private static final int FS_COPYFLAGS_EXISTS_SAMECASE = 8;
    private static final int FS_COPYFLAGS_EXISTS_DIFFERENTCASE = 16;
    private static final int FS_COPYFLAGS_REQUEST_DELETE = 32;
	
	
	/**
	 * Advertised in getSupportedFunctions; getFile routes names starting with "backup:" or
	 * "restore:" to handleBackupRestore.
	 */
	public static final int FS_BACKUP_RESTORE = 0x01000000; // 16Mio
	/**
	 * Display names of the two synthetic root entries. They are built from resources, rebuilt by
	 * statusInfo on a language change, and compared against incoming paths in execute, getFile and
	 * getBitmap.
	 */
	private String newItemName="";
	private String settingsItemName="";
	/**
	 * Guards receivePass so OpenConfigureDialog registers it only once for the lifetime of this
	 * object.
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * The cast means the service passed in must be a PluginService, otherwise construction throws
	 * ClassCastException.
	 */
	public PluginFunctions(Service s) {
		service = (PluginService) s;
		newItemName = service.getString(R.string.newItem);
		settingsItemName = "<" + service.getString(R.string.settings) + " + Privacy>";
    }
	
	/**
	 * Returns -1 when the name is not a backup or restore request, which lets getFile carry on;
	 * any other result is returned to the host as is. "restore:<name>" writes localName[0] as
	 * UTF-8 into a new file in shared_prefs and returns the byte count. "backup:name" with num -1
	 * returns the file count plus 100000, and with a valid index puts that file's absolute path
	 * into localName[0]. "backup:<path>" reads that file into localName[0]. Here num is getFile's
	 * flags argument.
	 */
	private int handleBackupRestore(String name, String[] localName, int num)
	{		

		int ret;
		try
		{
			if (name.startsWith("backup:") || name.startsWith("restore:"))
			{
				// The caller is identified by the Binder calling uid. Any package other than the
				// fixed one, or one failing the signature check, gets 0.
				String caller = PluginService.get().getPackageManager().getNameForUid(Binder.getCallingUid());
				if (!caller.equals("com.dravero.android.TotalCommander"))
				{
					return 0;
				}
				if (!Utilities.checkSignature(service, caller))
				{
					return 0;
				}
				
				// Derives the preferences directory from the files directory, e.g.
				// "/data/user/0/app/files" becomes "/data/user/0/app/shared_prefs"; a path without
				// a usable slash leaves prefsDir null and the request returns 0.
				String prefsDir = null;
				try 
				{
					// "<app data dir>/files" --> "<app data dir>/shared_prefs"
					String fileDir = Utilities.cutlastslash(service.getApplicationContext().getFilesDir().getAbsolutePath());
					int slashPos = fileDir.lastIndexOf('/');
					if (slashPos > 0)
					{
						prefsDir = fileDir.substring(0,slashPos+1) + "shared_prefs";
					}
				} 
				catch (Exception e)
				{
				}
				if (prefsDir == null)
				{
					return 0;
				}
				
				// The listing is taken on the first backup or restore call and never refreshed in
				// this class, so indexes always refer to that snapshot and files restored later do
				// not appear in it.
				if (backupFiles == null)
				{
					File f = new File(prefsDir);

					if (!f.exists())
					{
						f.mkdirs();
					}
					backupFiles = f.listFiles();
				}			
				
				// A restore never overwrites: an existing target yields 0. A name containing "/.."
				// skips this branch.
				if (name.startsWith("restore:") && !name.contains("/.."))
				{
					// 8 is the length of "restore:", so "restore:x.xml" becomes "x.xml".
					name = name.substring(8);
					File f = new File(prefsDir + "/" + name);
					
					if (!f.exists())
					{
						FileOutputStream fos = new FileOutputStream(f);
	
						byte[]infoBytes = Utilities.getBytes(localName[0], "UTF-8");
	
						fos.write(infoBytes);
						fos.close();
	
						ret = infoBytes.length;
					}
					else
					{
						ret = 0;
					}
					return ret;
				}

				// 7 is the length of "backup:", so "backup:name" becomes "name".
				name = name.substring(7);
				if (name.equals("name"))
				{
					ret = 0;
					if (backupFiles != null)
					{
						if (num == -1)
						{
							// The offset makes 3 files yield 100003, and an empty directory yields
							// 100000, which is still distinct from the failure value 0.
							ret = backupFiles.length + 100000;
						}
						else if (num < 0 || num >= backupFiles.length)
						{
							ret = 0;
						}
						else
						{
							localName[0] = backupFiles[num].getAbsolutePath();
							ret = localName[0].length();
						}
					}
				}
				else
				{
					// Any other remainder is taken as an absolute path, e.g. one returned by the
					// index query. It is read whole only if it is a regular file under 1048576
					// bytes; a missing, oversized or empty file gives 0.
					File f = new File(name);
					ret = 0;
					if (f.isFile() && f.length() < 1024L*1024)
					{
						FileInputStream in = new FileInputStream(f);
						byte[]infoBytes=new byte[(int)f.length()];
						int nRead = Utilities.multiRead(in,infoBytes,0,infoBytes.length);
						in.close();
						if (nRead > 0)
						{
							localName[0] = Utilities.getString(infoBytes,"UTF-8");
							ret = localName[0].length();
						}
					}
				}
			}
			else
			{
				return -1;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			ret = 0;
		}
					
		return ret;
	}	
	

		
    /**
     * Builds the capability bitmask the host reads. FS_REQUIRES_CONTENT_URLS is added only when
     * Utilities reports a restricted Android Q or later environment, and bits such as FS_SET_TIME
     * or FS_SEND_SHELL_COMMAND are not set.
     */
    @Override
    public int getSupportedFunctions() throws RemoteException {
    	int flags = FS_PUT_COPY_FILE |
    			FS_PUT_MOVE_FILE |
    			FS_GET_COPY_FILE |
    			FS_GET_MOVE_FILE |
    			FS_GET_LOCAL_NAME |
    			FS_EXECUTE |
    			FS_DELETE |
    			FS_MAKEDIR |
    			FS_GET_BITMAP |
				FS_REMOTE_COPY |
				FS_RENAME |
				FS_STATUS_INFO_NEEDED |
				FS_HIDE_TRANSFER_MODE |
				FS_REMOTE_SOURCE |
				FS_REMOTE_TARGET |
				FS_SUPPORTS_CONTENT_URLS |
				FS_DELETE_YOURSELF_UPLOAD_MOVE |
				FS_BACKUP_RESTORE;
		if (Utilities.isRestrictedAndroidQ())
		{
			flags |= FS_REQUIRES_CONTENT_URLS;
		}
		return flags;
    }

    /**
     * FS_EXEC_YOURSELF tells the host to handle the item itself. FS_EXEC_SYMLINK means
     * remoteName[0] was rewritten to the path the host should open next.
     */
    private static final int FS_EXEC_OK      = 0;
    private static final int FS_EXEC_ERROR   = 1;
    private static final int FS_EXEC_YOURSELF= -1;
    private static final int FS_EXEC_SYMLINK = -2;

    /**
     * FS_FILE_EXISTSRESUMEALLOWED makes the host ask about overwrite or resume.
     * FS_FILE_OK_REQUEST_DELETE asks the host to delete the source itself.
     * FS_FILE_WRITEERROR_SOME_DATA_SENT comes from lanUploadFile and is converted to a plain write
     * error before it is returned.
     */
    private static final int FS_FILE_OK            = 0;
    private static final int FS_FILE_EXISTS        = 1;
    private static final int FS_FILE_NOTFOUND      = 2;
    private static final int FS_FILE_READERROR     = 3;
    private static final int FS_FILE_WRITEERROR    = 4;
    private static final int FS_FILE_USERABORT     = 5;
    private static final int FS_FILE_NOTSUPPORTED  = 6;
    private static final int FS_FILE_EXISTSRESUMEALLOWED = 7;
    private static final int FS_FILE_OK_REQUEST_DELETE = 128;
    private static final int FS_FILE_WRITEERROR_SOME_DATA_SENT = 100;
	
    /**
     * remoteName is an in-out array: for open and startserver, element 0 may be replaced with a
     * new path or URL. Any exception, including an empty name, yields FS_EXEC_ERROR.
     */
    @Override
    public int execute(String[] remoteName, String verb) throws RemoteException {
	    	
		try {

			
			// Drops the leading slash, so "/Office" becomes "Office" and "/Office/docs" becomes
			// "Office/docs".
			String remoteNameWithoutSlash = remoteName[0].substring(1);
			if (verb.compareTo("open") == 0)
			{
	    		// Without a dialog callback no UI can be shown, so open reports success and does
	    		// nothing.
	    		if (mDialogCallback == null)
	    		{
		    		return FS_EXEC_OK;
	    		}
				// Opening the new-item entry clears "deniedOnce" and asks for a name. The local
				// newItemName shadows the field. Slashes become underscores ("a/b" to "a_b") so
				// the name stays one path segment. An empty settings entry is created and its
				// dialog opened, and the host is sent to "///".
				if (remoteNameWithoutSlash.compareTo(newItemName) == 0)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
					SharedPreferences.Editor edit = prefs.edit();
		            edit.remove("deniedOnce");
		            edit.commit();
					String newItemName = mDialogCallback.requestProc(RT_OTHER,
							service.getString(R.string.title_newServer),
							service.getString(R.string.newConnectionName));
					if (newItemName == null || newItemName.length() <= 0)
					{
						return FS_EXEC_OK;
					}
					newItemName = newItemName.replace('/', '_').replace('\\', '_');
					MultiServer.endWritingServerSettings(MultiServer.startWritingServerSettings(service, newItemName, ""));
					OpenConfigureDialog(newItemName);
					remoteName[0] = "///";
					return FS_EXEC_SYMLINK;
				}
				else if (remoteNameWithoutSlash.indexOf('/')<0)
				{
					if (remoteNameWithoutSlash.equals(settingsItemName))
					{
						OpenMainSettings();
						return FS_EXEC_OK;
					}

					remoteName[0] = "///" + remoteNameWithoutSlash;
					// check for remote directory setting
					ConnectSettings conn = new ConnectSettings(service, remoteNameWithoutSlash);
					if (conn.remotedir != null && conn.remotedir.length() > 0)
					{
						if (!conn.remotedir.startsWith("/"))
						{
							remoteName[0] = Utilities.strcatslash(remoteName[0]) + conn.remotedir;
						}
						else
						{
							remoteName[0] += conn.remotedir;
						}
					}

					return FS_EXEC_SYMLINK;
				}
				else if (remoteName[0].endsWith(RETRY_ERROR))
				{
					String serverName = remoteName[0];
					remoteName[0] = "/" + "/" + serverName.substring(0, serverName.length()-RETRY_ERROR.length()-1);
					return FS_EXEC_SYMLINK;
				}
				else
				{
					// Deeper paths are files or folders on a share, which the host opens itself.
					return FS_EXEC_YOURSELF;
				}
			}
			else if (verb.compareTo("startserver") == 0)
			{
				if (picoServer == null)
				{
					try
					{
						picoServer = new PicoServer(0);
					}
					catch (Exception e)
					{
						return FS_EXEC_ERROR;
					}
					loadPreferences();
				}
				String serverName = MultiServer.GetDisplayNameFromPath(remoteName[0]);
				LanConnectionBase serv = picoServer.getLanConnection();
				if (serv != null && serv.pcs.displayname.equals(serverName))
				{
					// remain connected
					if (serv.pcs.password.equals("\n"))
					{
						return FS_EXEC_ERROR;
					}
				}
				else
				{
					LanConnectionBase serverId = getServerIdFromName(serverName);
					ConnectSettings conn = new ConnectSettings(service, serverName);
					if ((conn.smb2 || conn.smb3) && Utilities.getOsVersion() >= 14 && !conn.olderNasCompatibility)
					{
						serv = new LanConnectionV2(service, this, serverName, winsServer, allowViaPhone, conn.smb2, conn.smb3, conn.encrypt);
					}
					else
					{
						serv = new LanConnection(service, this, serverName, winsServer, allowViaPhone);
					}
					picoServer.setLanConnection(serv);
					try
					{
						if (!serv.requestMasterPasswordIfNeeded())
						{
							return FS_EXEC_ERROR;
						}
						if (serv.pcs.password.equals("") && serverId != null && serverId.pcs != null && !serverId.pcs.password.equals(""))
						{
							serv.pcs.password = serverId.pcs.password;
						}
					}
					catch (Throwable t)
					{
					}
				}
				
				// The host is given a loopback HTTP URL on the PicoServer's port.
				remoteName[0] = "http://127.0.0.1:" + picoServer.getPort();
				return FS_EXEC_OK;
			}
			else if (verb.equalsIgnoreCase("stopserver"))
			{
				if (picoServer != null)
				{
					try
					{
						picoServer.stop();
					}
					catch (Exception e)
					{
						return FS_EXEC_ERROR;
					}
					picoServer = null;
				}
				return FS_EXEC_OK;
			}
			else if (verb.compareTo("properties") == 0)
			{
	    		if (mDialogCallback == null)
	    		{
		    		return FS_EXEC_OK;
	    		}
				if (remoteNameWithoutSlash.compareTo(newItemName) == 0 || remoteNameWithoutSlash.indexOf('/')>=0)
				{
					return FS_EXEC_YOURSELF;
				}
				if (remoteNameWithoutSlash.length() == 0
						|| remoteNameWithoutSlash.equals(settingsItemName))
				{
					OpenMainSettings();
				}
				else
				{
					OpenConfigureDialog(remoteNameWithoutSlash);
				}
				return FS_EXEC_OK;
			}
			else
			{
				return FS_EXEC_OK;
			}
			
		} catch (Exception e) {
			return FS_EXEC_ERROR;
		}
    }

	/**
	 * Clearing winsServer makes the next getDirectoryList reload preferences, and it may then drop
	 * a cached connection whose phone-network setting no longer matches.
	 */
	void OpenMainSettings()
	{		
		Intent intent = new Intent(service, MainPreferenceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			myStartActivity(intent);
		}
		catch (Throwable t)
		{
		}		
		winsServer = null;
	}
	
	/**
	 * A stored password of "\t" marks one held in the host's encrypted storage. It is fetched
	 * without UI and passed as the "pass" extra. receivePass is registered for
	 * MultiServer.BROADCASTNAME, and on API 33 (TIRAMISU) and later it is registered as not
	 * exported.
	 */
	void OpenConfigureDialog(String server)
	{		
		String password = null;
		Intent intent = new Intent(service, ConnectActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromParts("server", server, ""));
		if (MultiServer.getSingleServerString(service,server,ConnectSettings.PASSWORD).equals("\t"))
		{
			try
			{
				password = mDialogCallback.requestProc(RT_CRYPT_LOAD_PASSWORD_NO_UI, server, "");
			}
			catch (Exception e)
			{
				password = null;
			}
		}
		if (password != null)
		{
			intent.putExtra("pass", password);
		}
		if (!receiverRegistered)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				service.registerReceiver(receivePass, new IntentFilter(MultiServer.BROADCASTNAME), Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				service.registerReceiver(receivePass, new IntentFilter(MultiServer.BROADCASTNAME));
			}
			receiverRegistered = true;
		}
		try
		{
			myStartActivity(intent);
		}
		catch (Throwable t)
		{
		}
	}

    /**
     * aborted is set only by setAbortFlag and stays set until the host clears it, so every later
     * transfer returns FS_FILE_USERABORT until then.
     */
    private PluginService service=null;
    private boolean aborted=false;

	/**
	 * Uploads a local file or content URL. A name shorter than 3 characters, such as "/" or "/a",
	 * cannot hold a server and a file. If the target exists and neither overwrite nor resume is
	 * set, the method returns FS_FILE_EXISTSRESUMEALLOWED so the host can ask.
	 */
	@Override
	public int putFile(String localName, String remoteName, int flags) throws RemoteException {
		try
		{
			boolean overwrite = (flags & FS_COPYFLAGS_OVERWRITE) != 0;
			boolean resume = (flags & FS_COPYFLAGS_RESUME) != 0;
			boolean move = (flags & FS_COPYFLAGS_MOVE) != 0;
			boolean requestDelete = (flags & FS_COPYFLAGS_REQUEST_DELETE) != 0;
	    	
			if (remoteName.length() < 3)
			{
				return FS_FILE_WRITEERROR;
			}
			
			String serverName = MultiServer.GetDisplayNameFromPath(remoteName);
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId == null)
			{
				return FS_FILE_READERROR;
			}
			String remotePath = MultiServer.getRelativePathFromPath(remoteName);

			if ((flags & (FS_COPYFLAGS_EXISTS_SAMECASE | FS_COPYFLAGS_EXISTS_DIFFERENTCASE)) != 0 && !(overwrite | resume))
			{
				return FS_FILE_EXISTSRESUMEALLOWED;
			}

			mProgressCallback.setFromToNames(localName, remoteName);

			if (aborted)
			{
				return FS_FILE_USERABORT;				
			}

			int errorCode;
			
			// A plain write error is retried up to 3 times, 1 s apart, for 4 attempts in all; the
			// log shows "retrying: 3", then 2, then 1. A partial send switches to append mode and
			// resets the budget to 5, and it does so again on every further partial send.
			int retries=3;
			
			while (true)
			{
				errorCode = serverId.lanUploadFile(localName, null, remotePath, overwrite, resume, 0, 0);
				if (errorCode == FS_FILE_WRITEERROR_SOME_DATA_SENT)
				{
					errorCode = FS_FILE_WRITEERROR;
					overwrite = false;
					resume = true; // will use append mode
					retries = 5; // will try again, 5 times, and append more data
				}
				if (errorCode != FS_FILE_WRITEERROR || retries <= 0)
				{
					break;
				}
				Thread.sleep(1000);
				retries--;
				if (aborted)
				{
					return FS_FILE_USERABORT;				
				}
				try
				{
					mProgressCallback.logProc(MSGTYPE_DETAILS, "Upload error, retrying: "+(retries+1));
				}
				catch (Throwable t)
				{
				}
			}
			// After a move, the local file is deleted here. If that cannot be done, as with a
			// content URL or a failed delete, FS_FILE_OK_REQUEST_DELETE is returned only when the
			// host allowed it; otherwise the result stays FS_FILE_OK.
			if ((errorCode == FS_FILE_OK) && move)
			{
				if (!localName.startsWith("content:"))
				{
					File localFile = new File(localName);
					if (!localFile.delete())
					{
						if (requestDelete)
						{
							errorCode = FS_FILE_OK_REQUEST_DELETE;
						}
					}
				}
				else if (requestDelete)
				{
					errorCode = FS_FILE_OK_REQUEST_DELETE;
				}
			}
			return errorCode;
		}
		catch (Exception e)
		{
			// Any exception, including an unregistered progress callback, is reported as
			// FS_FILE_NOTFOUND.
			return FS_FILE_NOTFOUND;
		}
	}

	/**
	 * setAbortFlag aborts this connection whatever file name it receives; getDirectoryList sets it
	 * only around a first connect.
	 */
	LanConnectionBase connectingServerId = null; // so it can be aborted, if needed
	/**
	 * Returns null before any connection exists or for a server display name that is not
	 * connected.
	 */
	private LanConnectionBase getServerIdFromName(String serverName)
	{
		if (connList == null)
		{
			return null;
		}
		return connList.get(serverName);
	}

	/**
	 * A null id removes the entry; the table is created on first use.
	 */
	private void setServerIdForName(String serverName, LanConnectionBase id)
	{
		if (connList == null)
		{
			connList = new Hashtable<String, LanConnectionBase>(10);
		}
		if (id != null)
		{
			connList.put(serverName, id);
		}
		else
		{
			connList.remove(serverName);
		}
	}
	
	/**
	 * Keyed by server display name. Binder threads and the receiver thread both use it, and
	 * Hashtable's synchronized methods serialize each single call.
	 */
	private Hashtable<String,LanConnectionBase> connList=null;

    /**
     * Backup and restore names are handled first, and any result of 0 or more is returned
     * directly; in that case flags acts as the backup index.
     */
    @Override
    public int getFile(String remoteName, String[] localName, int flags, long offset, long limit) throws RemoteException {
	    	
		try
		{
			int nb = handleBackupRestore(remoteName, localName, flags);
			if (nb >= 0)
			{
				return nb;
			}
			
	        
			boolean overwrite = (flags & FS_COPYFLAGS_OVERWRITE) != 0;
			boolean resume = (flags & FS_COPYFLAGS_RESUME) != 0;
			boolean move = (flags & FS_COPYFLAGS_MOVE) != 0;

			if (remoteName.length() < 3)
			{
				return FS_FILE_NOTFOUND;
			}
			// The synthetic new-item entry has no file behind it.
			if (remoteName.substring(1).compareTo(newItemName) == 0)
			{
				return FS_FILE_NOTFOUND;
			}
			
			mProgressCallback.setFromToNames(remoteName, localName[0]);

			if (aborted)
			{
				return FS_FILE_USERABORT;				
			}
			
			String serverName = MultiServer.GetDisplayNameFromPath(remoteName);
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId == null)
			{
				return FS_FILE_READERROR;
			}
			remoteName = MultiServer.getRelativePathFromPath(remoteName);
			int errorCode;

			// For a content URL, a size of 0 or more means the target exists. For a local file,
			// overwrite deletes it first, while a plain copy onto an existing file returns
			// FS_FILE_EXISTSRESUMEALLOWED.
			if (localName[0].startsWith("content:"))
			{
			    if (!overwrite && !resume)
			    {
			    	if (MediaFileFunctions.getSizeTimeFromContentUrl(service, localName[0]).size >= 0)
			    	{
				    	return FS_FILE_EXISTSRESUMEALLOWED;
			    	}
			    }
			}
			else
			{
			    if (overwrite)
			    {
			    	File localFile = new File(localName[0]);
			    	if (localFile.isFile())
			    	{
			    		localFile.delete();
			    	}
			    }
			    else
			    {
			    	if (!resume)
			    	{
			    		File localFile = new File(localName[0]);
			    		if (localFile.isFile())
			    		{
					    	return FS_FILE_EXISTSRESUMEALLOWED;
			    		}
			    	}
			    }
			}

			// offset and limit are passed through for partial downloads. A failure while aborted
			// is reported as a user abort, and after a successful move the remote file is deleted
			// without checking the result.
			errorCode = serverId.lanDownloadFile(remoteName, localName[0], true, offset, limit, resume);

			if (errorCode != FS_FILE_OK && aborted)
			{
				return FS_FILE_USERABORT;				
			}
			
			if (errorCode == FS_FILE_OK && move)
			{
				serverId.lanDeleteFile(remoteName);
			}
			
			return errorCode;
		}
		catch (Exception e)
		{
			// Any exception, including an unregistered progress callback, yields
			// FS_FILE_READERROR.
			return FS_FILE_READERROR;
		}
	}
	
	@Override
	public String getLocalFileName(String remoteName)
			throws RemoteException 
	{
		return null;
	}

	/**
	 * Message kinds passed to logProc and to AddForegroundNotification; MSGTYPE_REFRESH is sent by
	 * receivePass.
	 */
	public static final int MSGTYPE_CONNECT = 1;
	public static final int MSGTYPE_DISCONNECT = 2;
	public static final int MSGTYPE_DETAILS = 3;
	public static final int MSGTYPE_TRANSFERCOMPLETE = 4;
	public static final int MSGTYPE_CONNECTCOMPLETE = 5;
	public static final int MSGTYPE_IMPORTANTERROR = 6;
	public static final int MSGTYPE_OPERATIONCOMPLETE = 7;
	public static final int MSGTYPE_REFRESH = 8;
	/**
	 * Name of the single placeholder entry that getDirectoryList returns after a
	 * compatibility-mode conflict; execute recognizes it by this suffix.
	 */
	private static final String RETRY_ERROR = ">>Error! -> Retry<<";

	/**
	 * Both callbacks are null until registerCallbacks runs. Methods either test them first or rely
	 * on their catch blocks.
	 */
	IRemoteProgressCallback mProgressCallback=null;
	IRemoteDialogCallback mDialogCallback = null;

	@Override
	public void registerCallbacks(IRemoteProgressCallback progressCallback, IRemoteDialogCallback dialogCallback) throws RemoteException
	{
		mProgressCallback = progressCallback;
		mDialogCallback = dialogCallback;
	}

	/**
	 * Returns null when no dialog callback is registered or the remote call fails.
	 */
	public String requestProc(int type, String text, String defaultText)
	{
		try
		{
			return mDialogCallback.requestProc(type, text, defaultText);
		}
		catch (Exception e)
		{
			return null;
		}
	}
    
    @Override
    public String getModifiedLocalName(String localName, String verb) throws RemoteException {
    	return null;
    }

    /**
     * Streams a file from one of this plugin's own servers. It returns null if construction
     * throws.
     */
    @Override
    public IRemoteCopyCallback getFileCallback(String remoteName) throws RemoteException {
		try
		{
			return new CopyCallback(remoteName);
		}
    	catch (Throwable t)
    	{
    		return null;
    	}
    }
    

    /**
     * Expected order: open(skip), repeated read, then close. The server is resolved at
     * construction, so for an unconnected server serverid is null and open fails with false.
     */
    class CopyCallback extends IRemoteCopyCallback.Stub {
		LanConnectionBase serverid;
		String remotedir=null;
		InputStream stm = null;

		public CopyCallback(String fileName) throws FileNotFoundException, IOException
		{
			String serverName = MultiServer.GetDisplayNameFromPath(fileName);
			serverid = getServerIdFromName(serverName);
			remotedir = MultiServer.getRelativePathFromPath(fileName);
		}
		
		@Override
		public boolean open(long skip) throws RemoteException
		{
			try
			{
				// skip supports resumed copies; a short skip closes the stream and fails. For
				// example, skipping 1000 bytes of a 600-byte file gives 600, which is not 1000.
				stm = serverid.openSmbFile(remotedir);
				if (stm == null)
				{
					return false;
				}
				if (skip != 0)
				{
					long skipped = Utilities.multiSkip(stm, skip);
					if (skipped != skip)
					{
						close();
						return false;
					}
				}
				return true;
			}
			catch (Throwable t)
			{
				close();
				return false;
			}
		}

		@Override
		public int read(byte[] data, int bytes) throws RemoteException
		{
			try
			{
				// Fills data from index 0 with up to the requested number of bytes; any failure
				// reaches the caller as a RemoteException.
				return Utilities.multiRead(stm, data, 0, bytes);
			}
			catch (Throwable t)
			{
				throw new RemoteException();
			}
		}

		/**
		 * Can be called repeatedly; stm is null afterwards whether or not closing threw.
		 */
		@Override
		public void close() throws RemoteException
		{
			try
			{
				if (stm != null)
				{
					stm.close();
				}
			}
			catch (IOException e)
			{
			}
			stm = null;
		}
    }

    /**
     * Uploads from a host stream with offset and limit. There is no retry loop, and a partial send
     * becomes a plain write error. A move never deletes anything here: it only returns
     * FS_FILE_OK_REQUEST_DELETE when the host allowed that, otherwise FS_FILE_OK.
     */
    @Override
    public int putFileFromCallback(IRemoteCopyCallback callback, String remoteName, int flags, long offset, long limit) throws RemoteException 
    {
		try
		{
	        boolean overwrite = (flags & FS_COPYFLAGS_OVERWRITE) != 0;
			boolean resume = (flags & FS_COPYFLAGS_RESUME) != 0;
			boolean move = (flags & FS_COPYFLAGS_MOVE) != 0;
			boolean requestDelete = (flags & FS_COPYFLAGS_REQUEST_DELETE) != 0;
	    	
			String serverName = MultiServer.GetDisplayNameFromPath(remoteName);
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId == null)
			{
				return FS_FILE_READERROR;
			}
			remoteName = MultiServer.getRelativePathFromPath(remoteName);
			
			if ((flags & (FS_COPYFLAGS_EXISTS_SAMECASE | FS_COPYFLAGS_EXISTS_DIFFERENTCASE)) != 0 && !(overwrite | resume))
			{
				return FS_FILE_EXISTSRESUMEALLOWED;
			}

			if (aborted)
			{
				return FS_FILE_USERABORT;				
			}

			int errorCode = serverId.lanUploadFile(null, callback, remoteName, overwrite, resume, offset, limit);

			if (errorCode == FS_FILE_WRITEERROR_SOME_DATA_SENT)
			{
				errorCode = FS_FILE_WRITEERROR;
			}
			if ((errorCode == FS_FILE_OK) && move)
			{
				if (requestDelete)
				{
					errorCode = FS_FILE_OK_REQUEST_DELETE;
				}
			}
			return errorCode;
		}
		catch (Exception e)
		{
			return FS_FILE_NOTFOUND;
		}
	}

    public static final int FS_STREAM = 2048;

	/**
	 * Handles three cases: renaming a server entry, a rename or move within one connection, and a
	 * copy between connections through putFileFromCallback. A move across shares or servers
	 * becomes a copy followed by deleting the source. At most 2 attempts are made, and a second
	 * happens only when the first fails with a connection-closed message.
	 */
	@Override
	public int renMovFile(String oldName, String newName, boolean move, boolean overwrite, long srcDetected, long dstDetected) throws RemoteException
	{
		int retries = 2;

		while (retries > 0)
		{
			retries--;
			LanConnectionBase serverId1 = null;
			LanConnectionBase serverId2 = null;

			try
			{
				String serverName1 = MultiServer.GetDisplayNameFromPath(oldName);
				serverId1 = getServerIdFromName(serverName1);
				String serverName2 = MultiServer.GetDisplayNameFromPath(newName);
				serverId2 = getServerIdFromName(serverName2);

				String oldPath = MultiServer.getRelativePathFromPath(oldName);
				String newPath = MultiServer.getRelativePathFromPath(newName);

				// Renaming a server entry copies its settings and asks the host to copy or move
				// the stored password; this needs no live connection.
				if (oldPath.length() == 0 && newPath.length() == 0 && !serverName1.equals(serverName2)) // server renaming
				{
					if (MultiServer.connectionExists(service, serverName2))	// new name already exists
					{
						return FS_FILE_EXISTS;
					}
					if (MultiServer.copyServer(service, serverName1, serverName2))
					{
						if (move)
						{
							mDialogCallback.requestProc(RT_CRYPT_MOVE_PASSWORD, serverName1, serverName2);
							MultiServer.deleteServer(service, serverName1);
						}
						else
						{
							mDialogCallback.requestProc(RT_CRYPT_COPY_PASSWORD, serverName1, serverName2);
						}
						return FS_FILE_OK;
					}
					else
					{
						return FS_FILE_NOTFOUND;
					}
				}
				else
				{
					if ((serverId1 == null) || (serverId2 == null)) // not connected
					{
						return FS_FILE_NOTFOUND;
					}
				}

				// moving to another share or server is done as copy followed by deleting the source
				boolean removeSource = false;
				if (move)
				{
					// A share is the first path segment. "/docs/a.txt" and "/Docs/sub/b" both give
					// position 5 and equal prefixes ignoring case, so the share is the same.
					// "/docs/a" and "/media/a" (5 against 6) differ, so the source is removed
					// afterwards. A path with no second slash counts as the same share.
					boolean sameShare = false;
					if (serverId1 == serverId2)
					{
						int pos1 = oldPath.indexOf("/", 1);
						int pos2 = newPath.indexOf("/", 1);
						if (pos1 <= 0 || pos2 <= 0 || (pos1 == pos2 && oldPath.substring(0, pos1).equalsIgnoreCase(newPath.substring(0, pos2))))
						{
							sameShare = true;
						}
					}
					if (!sameShare)
					{
						removeSource = true;
						move = false;
					}
				}

				// Different connections always have removeSource set for moves, so the MOVE bit
				// comes only from it. putFileFromCallback then answers FS_FILE_OK_REQUEST_DELETE,
				// and the source is deleted here before FS_FILE_OK is returned.
				if ((serverId1 != serverId2))
				{
					IRemoteCopyCallback cb = getFileCallback(oldName);
					if (cb == null)
					{
						return FS_FILE_NOTFOUND;
					}
					if (!overwrite && serverId2.lanFileExists(newPath))
					{
						return FS_FILE_EXISTS;
					}
					int copyFlags = (overwrite ? FS_COPYFLAGS_OVERWRITE : 0) + (move ? FS_COPYFLAGS_MOVE : 0);
					if (removeSource)
					{
						copyFlags |= FS_COPYFLAGS_MOVE | FS_COPYFLAGS_REQUEST_DELETE;
					}
					int result = putFileFromCallback(cb, newName, copyFlags, srcDetected, dstDetected);
					if (result == FS_FILE_OK_REQUEST_DELETE)
					{
						serverId1.lanDeleteFile(oldPath);
						return FS_FILE_OK;
					}
					return result;
				}

				// A result of -1 means the target exists; any other non-zero value is treated as
				// not found. For a move across shares on one connection, move is false here, so
				// this copies and the delete below removes the source.
				int result = serverId1.lanRenameMoveFile(oldPath, newPath, move, overwrite, serverId2);
				if (result == -1)
				{
					return FS_FILE_EXISTS;
				}
				if (result != 0)
				{
					return FS_FILE_NOTFOUND;
				}
				if (removeSource && !serverId1.lanDeleteFile(oldPath))
				{
					return FS_FILE_READERROR;
				}
				return FS_FILE_OK;
			}
			catch (Exception e)
			{
				String message = e.getMessage();
				if (message != null && message.toLowerCase().contains(" has already been closed"))
				{
					try
					{
						if (serverId1 != null)
						{
							serverId1.closeConnection();
						}
						if (serverId2 != null && !serverId2.equals(serverId1))
						{
							serverId2.closeConnection();
						}
					}
					catch (Throwable t)
					{
							
					}
					continue;
				}
				return FS_FILE_NOTFOUND;
			}
		}

		// Reached only when both attempts ended in the connection-closed case.
		return FS_FILE_NOTFOUND;
	}

    @Override
    public boolean makeDir(String remoteName) throws RemoteException {
        try
        {
    		if (remoteName.length() < 3) // make sure remoteName is "//<server>/..." or longer
    		{
    			return false;
    		}
    		String serverName = MultiServer.GetDisplayNameFromPath(remoteName);
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId == null)
			{
				return false;
			}

        	return serverId.lanCreateDirectory(MultiServer.getRelativePathFromPath(remoteName));
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * An empty relative path means the server entry itself: its stored password and settings are
     * deleted without needing a connection.
     */
    @Override
    public boolean removeDir(String remoteName) throws RemoteException {
        try
        {
    		if (remoteName.length() < 2) // make sure remoteName is "//..." or longer
    		{
    			return false;
    		}

    		String serverName = MultiServer.GetDisplayNameFromPath(remoteName);
    		remoteName = MultiServer.getRelativePathFromPath(remoteName);

    		if (remoteName.length() <= 0) // the connection entry itself is deleted
    		{
				mDialogCallback.requestProc(RT_CRYPT_DELETE_PASSWORD, serverName, "");
    			return MultiServer.deleteServer(service, serverName);
    		}
    		
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId == null)
			{
				return false;
			}

        	return serverId.lanRemoveDir(remoteName);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Mirrors removeDir: a path naming only a server deletes the connection entry instead of a
     * file.
     */
    @Override
    public boolean deleteFile(String remoteName) throws RemoteException 
    {
        try
        {
    		if (remoteName.length() < 2) // make sure remoteName is "//..." or longer
    		{
    			return false;
    		}

    		String serverName = MultiServer.GetDisplayNameFromPath(remoteName);

    		remoteName = MultiServer.getRelativePathFromPath(remoteName);

    		if (remoteName.length() <= 0) // the connection entry itself is deleted
    		{
				mDialogCallback.requestProc(RT_CRYPT_DELETE_PASSWORD, serverName, "");
    			return MultiServer.deleteServer(service, serverName);
    		}
    		
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId == null)
			{
				return false;
			}

        	return serverId.lanDeleteFile(remoteName);
        }
        catch (Exception e)
        {
            return false;
        }
    }
    

    
    /**
     * winsServer is null until preferences load or after OpenMainSettings, which triggers a reload
     * in getDirectoryList. killOnNextRead is set by receivePass and kills the process 100 ms after
     * the next root listing. mHandler is bound to the Looper of the thread that constructs this
     * object.
     */
    File[] backupFiles=null;
    String winsServer=null;
    boolean allowViaPhone = false;
    boolean killOnNextRead = false;
	private Handler mHandler = new Handler();

    /**
     * On failure it falls back to "" and false; the non-null "" still marks preferences as loaded.
     */
    private void loadPreferences()
    {
		try
		{
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
	    	winsServer = prefs.getString("winsServer", "");
	    	allowViaPhone = prefs.getBoolean("allowViaPhone", false);
		}
		catch (Exception e)
		{
			winsServer = "";
	    	allowViaPhone = false;
		}
    }

		
    /**
     * For "/", lists the configured servers. When the list is non-empty, its first item is renamed
     * to the new-item entry and the settings item is appended with iconFlags 1.
     */
    @Override
    public List<PluginItem> getDirectoryList(String remoteDir) throws RemoteException {
        try
        {
	        if (remoteDir.equals("/"))
	        {
	            List<PluginItem> list = MultiServer.loadServersFromSettings(service);
	            if (list != null && list.size() > 0)
	            {
	            	list.get(0).name = newItemName; 
		        	PluginItem settingsItem = new PluginItem();
		        	settingsItem.name = settingsItemName;
		        	settingsItem.description = " ";
		        	settingsItem.iconFlags = 1;
		        	list.add(settingsItem);
	            }
	            if (killOnNextRead)
	            {
					mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
							android.os.Process.killProcess(android.os.Process.myPid());
						}	
					}, 100);
	            }
	            return list;
	        }
	        else if (!Utilities.requestWriteRightsAndWait(service, this) && Utilities.getOsVersion() < 33)
	        {
				return null;
	        }

			// an optional "<index>" prefix before the path requests a cached listing
			int key = -1;
			int connIdx = remoteDir.indexOf('/');
			if (connIdx>0)
			{
				key = Integer.parseInt(remoteDir.substring(0,connIdx));
				remoteDir = remoteDir.substring(connIdx);
			}

			String serverName = MultiServer.GetDisplayNameFromPath(remoteDir);
			LanConnectionBase serverId = getServerIdFromName(serverName);

			remoteDir = MultiServer.getRelativePathFromPath(remoteDir);

			if (key >= 0)
			{
				if (serverId == null)
				{
					return null;
				}
				return serverId.getDirectoryFromCache(key, remoteDir);
			}
			
			List<PluginItem> list=null;

			try
			{
				// A changed phone-network setting drops the local reference so a new connection is
				// built; the old one stays in connList until replaced.
				if (winsServer == null)
				{
					loadPreferences();
					if (serverId != null && serverId.allowSmbViaPhone != allowViaPhone)
					{
						serverId = null; // do not use the same old server Id - needs to recreate with new setting
					}
				}
				boolean justconnected=false;
				// Three states: 0 means not yet read from settings, 1 means off, 2 means on.
				// Compatibility mode forces SMB1 without encryption.
				int smb2 = 0;
				int smb3 = 0;
				boolean encrypt = false;

				int retries=2;
				// Two passes at most; the second runs only after the server reports an unsupported
				// protocol.
				while (retries > 0)
				{
					// A new connection is stored in connList before it connects, announced through
					// connectionAdd and logged as CONNECT.
					if (serverId == null)
					{
						if (smb2 == 0)
						{
							ConnectSettings conn = new ConnectSettings(service, serverName);
							smb2 = conn.smb2 ? 2 : 1;
							smb3 = conn.smb3 ? 2 : 1;
							encrypt = conn.encrypt;
							if (conn.olderNasCompatibility)
							{
								smb2 = 1;
								smb3 = 1;
								encrypt = false;
							}
						}
						if ((smb2 == 2 || smb3 == 2) && Utilities.getOsVersion()>=14)
						{
							serverId = new LanConnectionV2(service, this, serverName, winsServer, allowViaPhone, smb2 == 2, smb3 == 2, encrypt);
						}
						else
						{
							serverId = new LanConnection(service, this, serverName, winsServer, allowViaPhone);
						}
						setServerIdForName(serverName, serverId);
						justconnected = true;
						connectionAdd(serverName, true);
						mProgressCallback.logProc(MSGTYPE_CONNECT, "CONNECT "+serverName);
					}
					else
					{
						if (!serverId.isConnected())
						{
							serverId.winsServer = winsServer;
							justconnected = true;
						}
						connectionAdd(serverName, false);
					}

					// The compatibility mode used by the first connection in this process is kept
					// (-1 none, 0 off, 1 on). A connection in the other mode gets only the
					// RETRY_ERROR entry and the process is killed after 500 ms; opening that entry
					// maps back to the server.
					if (connectedWithOlderNasCompatibility != -1 && (serverId.pcs.olderNasCompatibility != (connectedWithOlderNasCompatibility == 1)))
					{
						List<PluginItem> invalid = new ArrayList<PluginItem>(0);
			        	PluginItem msg = new PluginItem();
			        	msg.name = RETRY_ERROR;
			        	msg.length = 0;
			        	msg.attr = 0;
			        	msg.unixAttr = 654321;
			        	invalid.add(msg);

						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								android.os.Process.killProcess(android.os.Process.myPid());
							}	
						}, 500);
			
						return invalid;
					}
					
					if (!serverId.pcs.olderNasCompatibility)
					{
						connectedWithOlderNasCompatibility = 0;
					}
					else
					{
						connectedWithOlderNasCompatibility = 1;
					}
					
					boolean alreadyUsedSecondThread = false;
					// On a first connect with phone networking allowed, a listing is tried while
					// ignoring connection status. If there is still no list and checkConnect
					// fails, the user is asked. The answer "***", offered only while allowViaPhone
					// is off, enables and saves phone use and lists again; any other non-null
					// answer calls reconnectWifi.
					if (justconnected)
					{
						connectingServerId = serverId;
						if (serverId.allowSmbViaPhone) // check if connection works with SWITCH to phone setting. If it does, ask the user
						{
							serverId.ignoreConnectionStatus = true;
							list = serverId.getDirectory(remoteDir);
							if (list == null)
							{
								serverId.ignoreConnectionStatus = false;
							}
							alreadyUsedSecondThread = true;
						}

						if (list == null && !serverId.checkConnect())
						{
							String allow;
							if (allowViaPhone)
							{
								allow = "LAN";
							}
							else
							{
								allow = "LAN\n***" + service.getString(R.string.allowViaPhone);
							}
							String result = mDialogCallback.requestProc(RT_MSGYESNO, allow, service.getString(R.string.noInternet) + "\n"+service.getString(R.string.turnOnNow));
							if (result != null)
							{
								if (result.equals("***"))
								{
									allowViaPhone = true;
									alreadyUsedSecondThread = true;
									serverId.allowSmbViaPhone = true;
					            	serverId.ignoreConnectionStatus = true;
									list = serverId.getDirectory(remoteDir);
									if (list == null)
									{
										serverId.ignoreConnectionStatus = false;
									}					    	
					        		try
									{
								    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
								    	SharedPreferences.Editor edit = prefs.edit();
						        		edit.putBoolean("allowViaPhone", true);
										edit.commit();
									}
									catch (Exception e)
									{
									}
								}
								else
								{
					            	serverId.reconnectWifi();
									alreadyUsedSecondThread = false;
								}
							}
						}
						
						// A connection that ends up not connected is removed, and its notification
						// is updated before returning null.
						connectingServerId = null;
						if (!serverId.isConnected())
						{
							setServerIdForName(serverName, null);
							if (service.foregroundNotificationShown)
							{
								service.AddForegroundNotification(null, 0, serverName);
							}
							return null;
						}
					}

					if (list == null && !alreadyUsedSecondThread)
					{
						list = serverId.getDirectory(remoteDir);
					}						

					// Protocol fallback, first pass only. If neither SMB2 nor SMB3 was on, SMB2 is
					// tried, plus SMB3 when the OS value is at least 19; otherwise SMB1 without
					// encryption. For example, SMB1 settings that fail become a LanConnectionV2
					// attempt.
					if (list == null && serverId.serverDoesNotSupportProtocol && retries == 2) // test if server would support other protocol and retry, if so
					{
						setServerIdForName(serverName, null);
						if (service.foregroundNotificationShown)
						{
							service.AddForegroundNotification(null, 0, serverName);
						}
						serverId = null;

						if (smb2 != 2 && smb3 != 2)
						{	
							smb2 = 2; // try smb2 connection
							if (Utilities.getOsVersion() >= 19)
							{
								smb3 = 2; // try smb3 connection
							}
							else
							{
								smb3 = 1;
							}
						}
						else
						{	// try smb1 connection
							smb2 = 1;
							smb3 = 1;
							encrypt = false;
						}
						retries--;
					}
					else
					{
						if (list != null)
						{
							// A listing that succeeds on the second pass saves the protocol that
							// worked; SMB3 is kept only together with SMB2.
							if (retries == 1)
							{
								serverId.pcs.smb2 = smb2 == 2;
								if (!serverId.pcs.smb2)
								{
									serverId.pcs.smb3 = false;
								}
								else
								{
									serverId.pcs.smb3 = smb3 == 2;
								}

								serverId.pcs.saveSmb2Settings();
							}
						}

						retries = 0;
					}
				}

		    	return list;
			}
			catch (Exception e)
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
    }

	/**
	 * Starts the loading activity when no foreground notification is shown. Otherwise the server
	 * is added to the notification if it is new or missing from connNames.
	 */
	private void connectionAdd(String serverName, boolean addConnection)
    {
		if (serverName == null)
		{
			return;
		}
    	if (!service.foregroundNotificationShown)
    	{
        	Intent intent = new Intent(service, LoadingActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra("extra",serverName);
        	try
    		{
				myStartActivity(intent);
    		}
    		catch (Throwable t)
    		{
    		}
    	}
    	else
    	{
    		if (!addConnection)
    		{
    			if (service.connNames != null && !service.connNames.contains(serverName))
				{
    				addConnection = true;
				}
    		}
    		if (addConnection)
    		{
    			service.AddForegroundNotification(null,MSGTYPE_CONNECT,serverName);
    		}
    	}
    }
    
    /**
     * Sets the shared flag and forwards it to the matching connection and to any connection still
     * connecting; errors are ignored.
     */
    @Override
	public void setAbortFlag(String currentFile, boolean abort) throws RemoteException {
		try
		{
			aborted = abort;
			String serverName = MultiServer.GetDisplayNameFromPath(currentFile);
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId != null)
			{
				serverId.doAbort(abort);
			}
			if (connectingServerId != null)
			{
				connectingServerId.doAbort(abort);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Closes and forgets the connection and updates the notification. It always returns "/", so
	 * the host goes back to the root.
	 */
	@Override
	public String disconnect(String disconnectRoot) throws RemoteException {
		try
		{
			String serverName = MultiServer.GetDisplayNameFromPath(disconnectRoot);
			LanConnectionBase serverId = getServerIdFromName(serverName);
			if (serverId != null)
			{
				serverId.closeConnection();
				setServerIdForName(serverName, null);
				if (service.foregroundNotificationShown)
				{
					service.AddForegroundNotification(null, 0, serverName);
				}
			}
			mProgressCallback.logProc(MSGTYPE_DISCONNECT, "DISCONNECT "+serverName);
		}
		catch (Exception e)
		{
		}
		return "/";
	}

	/**
	 * localDir carries a language code or a theme name, depending on mode. A language equal to the
	 * current one, ignoring case ("DE" against "de"), is ignored. An empty code reverts to the
	 * default locale, but only if a locale was set. Afterwards the two entry names are rebuilt
	 * from the new resources.
	 */
	@Override
	public void statusInfo(String localDir, int updatemode, int mode)
			throws RemoteException 
	{
		if (mode == FS_STATUS_LANGUAGE_CHANGED)
		{
			try
			{
				if (localDir.equalsIgnoreCase(service != null && service.locale!=null ? service.locale.getLanguage() : ""))
				{
					return;
				}
				if (localDir.length() > 0 || service.locale != null)
				{
					if (localDir.length() > 0)
					{
						service.locale = new Locale(localDir);
					}
					else
					{
						service.locale = service.defaultLocale;
					}
					Locale.setDefault(service.locale); 

					Configuration currentConfig = service.getBaseContext().getResources().getConfiguration();
					Configuration newConfig = new Configuration(currentConfig);
					
					newConfig.locale = service.locale; 

					PluginService.langCodeLoaded = service.locale.getLanguage().toLowerCase();

					service.getBaseContext().getResources().updateConfiguration(newConfig,
							service.getBaseContext().getResources().getDisplayMetrics());

			    	newItemName = service.getString(R.string.newItem);
					settingsItemName = "<" + service.getString(R.string.settings) + " + Privacy>";
				}
			}
			catch (Exception e)
			{

			}
		}
		else if (mode == FS_STATUS_THEME_CHANGED)
		{
			// "LIGHT" selects 1; any other theme name selects 0.
			PluginService.get().customTheme = localDir.equals("LIGHT") ? 1 : 0;
		}
	}
	

    @Override
    public Bitmap getBitmap(String iconName) throws RemoteException {
        try
        {
			int pos = iconName.lastIndexOf('/');
			// Only top-level names ("/<entry>" or "/<entry>/") get an icon. Anything deeper returns null.
			if (pos!=0 && (pos!=iconName.length()-1 || iconName.indexOf('/', 1)!=pos))
			{
				return null;
			}
			String fileName = iconName.substring(1);
			String path = Utilities.cutlastslash(fileName);
			BitmapDrawable b;
			// The settings item and the new-item entry get their own icons, and every other
			// top-level entry gets the connection icon. The icon is scaled by screen density, and
			// a drawable that is not a BitmapDrawable yields null.
			if (iconName.equals("/"+ settingsItemName))
			{
				b = (BitmapDrawable) service.getResources().getDrawable(R.drawable.configure);
			}
			else if (path.compareTo(newItemName) == 0)
			{
				b = (BitmapDrawable) service.getResources().getDrawable(R.drawable.add);
			}
			else
			{
				b = (BitmapDrawable) service.getResources().getDrawable(R.drawable.connection);
			}
            return Utilities.scaleBitmapForDpi(b.getBitmap(), service.getResources().getDisplayMetrics().density);
        }
        catch (Exception e)
        {
            return null;
        }
    }
	
	
	/**
	 * Each broadcast is handled on a new thread. "getpass" loads a password with UI and reopens
	 * the configuration with it. "storepass" forgets all connections, hands the password to the
	 * host and stores the "\t" marker; values that are already "\t" are left alone. "refresh"
	 * forgets the connections and asks the host to refresh. A missing "op" is swallowed.
	 */
	BroadcastReceiver receivePass = new BroadcastReceiver() {
	    @Override
	    public void onReceive( Context context, final Intent intent ) {
	    	new Thread(new Runnable() { public void run() {
				{
					try
					{
						final String server = intent.getStringExtra("conn");
						if (intent.getStringExtra("kill") != null)
						{
							killOnNextRead = true;
						}
						String operation = intent.getStringExtra("op");
						if (operation.equals("getpass"))
						{
							String result=null;
							try
							{
								result = mDialogCallback.requestProc(RT_CRYPT_LOAD_PASSWORD, server, "");
							}
							catch (Exception e)
							{
							}
							if (result != null)
							{
								Intent intent = new Intent(service, ConnectActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri.fromParts("server", server, ""));
								intent.putExtra("pass", result);
								myStartActivity(intent);
							}
						}
						else if (operation.equals("storepass"))
						{
							if (connList != null)
							{
								connList.clear();
							}
							String pass = Utilities.DecodePassword(MultiServer.getSingleServerString(service,server,ConnectSettings.PASSWORD));
							if (!pass.equals("\t"))
							{
								try
								{
									mDialogCallback.requestProc(RT_CRYPT_SAVE_PASSWORD, server, pass);
								}
								catch (Exception e)
								{
								}
								MultiServer.setSingleServerString(service, server, ConnectSettings.PASSWORD, "\t");
							}
						}
						else if (operation.equals("refresh"))
						{
							if (connList != null)
							{
								connList.clear();
							}
							try
							{
								mProgressCallback.logProc(MSGTYPE_REFRESH, "refresh list");
							}
							catch (Exception e)
							{
							}
						}
					}
			    	catch(Throwable t)
			    	{
			    	}
				}
			}}).start();
	    }
	};
	
    /**
     * picoServer is null until startserver and again after stopserver.
     */
    PicoServer picoServer=null;
    int connectedWithOlderNasCompatibility = -1;

	/**
	 * Tries the host first with request code -1, which counts only when it returns 1, and
	 * otherwise starts the activity from the service. It returns true only for a host start, so a
	 * working direct start still returns false.
	 */
	public boolean myStartActivity(Intent intent)
	{
		boolean wasOk = false;
		try
    	{
    		int ret = mDialogCallback.startActivityFromHost(intent, -1);
    		wasOk = 1 == ret;
		}
		catch (Throwable t)
		{
		}
		if (!wasOk)
    	{
        	try
        	{
    			service.startActivity(intent);
        	}
        	catch (Exception e)
        	{
        		return false;
        	}
    	}
		return wasOk;
	}
}
