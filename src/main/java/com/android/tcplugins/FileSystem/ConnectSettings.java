/*
 * Holds one connection's options, read from MultiServer's per-server preferences in the
 * constructor and written back by saveSettings, saveSmb2Settings and setStreamAnonymous. Loading
 * normalizes the stored server name: leading slashes and backslashes are stripped, and a backslash
 * path after the host becomes the default remote dir. Passwords are decoded on load and encoded on
 * save, except the tab placeholder. The write methods do nothing when displayname is null or
 * empty.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class ConnectSettings {
	final static public String SERVERNAME="server";
	final static public String USERNAME="username";
	final static public String PASSWORD="password";
	final static public String REMOTEDIR="remotedir";
	final static public String SMB2="smb2";
	final static public String SMB3="smb3";
	final static public String ENCRYPT="encrypt";
	final static public String OLDERNAS="oldernas";
	final static public String OLDNAME="oldnamelookup";
	final static public String STREAMANONYMOUS="streamanonymous";
	
	/**
	 * These package-private fields are read and changed directly by ConnectActivity before it
	 * calls saveSettings.
	 */
	String servername,username,
	      password,displayname,
	      remotedir;
	boolean configuring;
	ContextWrapper service;
	boolean useMasterPassword;
	boolean smb2,smb3,encrypt,olderNasCompatibility,useOldNameLookup,streamAnonymous;	
	
	public void setStreamAnonymous(boolean s) {
		streamAnonymous=s;
		if(displayname!=null && displayname.length()>0) {
	        SharedPreferences.Editor settings=MultiServer.startWritingServerSettings(service,displayname,servername);
	        // Writes only this one key; for false it passes null rather than "0".
	        MultiServer.setNextServerString(settings,STREAMANONYMOUS,streamAnonymous?"1":null);	        	        
	        MultiServer.endWritingServerSettings(settings);
		}		
	}
	
	public ConnectSettings(ContextWrapper service,String displayname) {
		this.service=service;
		this.displayname=displayname;
		
		SharedPreferences settings=MultiServer.startReadingServerSettings(service,displayname);

		servername=MultiServer.getServerString(settings, SERVERNAME);
		
		// Leading slashes are removed only when there are at least two: "//nas" becomes "nas",
		// while "/nas" stays as it is. Leading backslashes are all removed unless the whole value
		// is a single backslash.
		if(servername.startsWith("//")) while(servername.startsWith("/")) servername=servername.substring(1);
		if(!servername.equals("\\")) while(servername.startsWith("\\")) servername=servername.substring(1);
		
		String s2="";
		int i=servername.indexOf('\\');
		// A backslash after the host splits off a path, and its backslashes become slashes:
		// nas\share\a gives server "nas" and s2 "share/a".
		if(i>0) {
			s2=servername.substring(i+1);
			s2=s2.replace('\\', '/');
			servername=servername.substring(0,i);
		}

		username=MultiServer.getServerString(settings, USERNAME);
		password=MultiServer.getServerString(settings, PASSWORD);
		password=Utilities.DecodePassword(password);	
		// useMasterPassword is true exactly when the decoded password equals the tab placeholder.
		useMasterPassword=password.equals("\t"); 
		
		remotedir=MultiServer.getServerString(settings, REMOTEDIR);
		// A stored remotedir takes priority; the path split off the server name is used only when
		// no remotedir is stored.
		if(remotedir.length()==0) remotedir=s2;
		
		// Below OS version 14, smb2 and smb3 are false. From 14 on they default to on for an empty
		// server name, and otherwise need a stored "1". encrypt needs OS version 19 and a stored
		// "1".
		smb2=Utilities.getOsVersion()>=14 && ((servername.length()==0 || MultiServer.getServerString(settings, SMB2).equals("1")));
		smb3=Utilities.getOsVersion()>=14 && ((servername.length()==0 || MultiServer.getServerString(settings, SMB3).equals("1")));
		encrypt=Utilities.getOsVersion()>=19 && (MultiServer.getServerString(settings, ENCRYPT).equals("1"));

		
		olderNasCompatibility=MultiServer.getServerString(settings, OLDERNAS).equals("1");
	
		// Old name lookup is on unless "0" is stored, but it is off when the server name is empty.
		if(servername==null || servername.length()==0)
			useOldNameLookup=false;
		else
			useOldNameLookup=!MultiServer.getServerString(settings, OLDNAME).equals("0");

		streamAnonymous=MultiServer.getServerString(settings, STREAMANONYMOUS).equals("1");
	}
	
	public void saveSettings() {
		if(displayname!=null && displayname.length()>0) {
	        SharedPreferences.Editor settings=MultiServer.startWritingServerSettings(service,displayname,servername);
	        
	        String pass=password;
	        // The placeholder is written as is; every other password goes through EncodePassword,
	        // the counterpart of the decode in the constructor.
	        if(!pass.equals("\t")) pass=Utilities.EncodePassword(pass);
	        
	        // streamAnonymous is not written here; only setStreamAnonymous stores that key.
	        MultiServer.setNextServerString(settings,SERVERNAME,servername);	        
	        MultiServer.setNextServerString(settings,USERNAME,username);
	        MultiServer.setNextServerString(settings,PASSWORD,pass);
	        MultiServer.setNextServerString(settings,REMOTEDIR,remotedir);
	        MultiServer.setNextServerString(settings,SMB2,smb2?"1":"0");
	        MultiServer.setNextServerString(settings,SMB3,smb3?"1":"0");
	        MultiServer.setNextServerString(settings,ENCRYPT,encrypt?"1":"0");
	        MultiServer.setNextServerString(settings,OLDERNAS,olderNasCompatibility?"1":"0");	
	        MultiServer.setNextServerString(settings,OLDNAME,useOldNameLookup?"1":"0");
	        
			MultiServer.endWritingServerSettings(settings);
		}
	}
	
	public void saveSmb2Settings() {
		if(displayname!=null && displayname.length()>0) {
			// Updates just the SMB2 and SMB3 keys one by one, without opening a full write of all
			// settings.
			MultiServer.setSingleServerString(service,displayname,SMB2,smb2?"1":"0");
			MultiServer.setSingleServerString(service,displayname,SMB3,smb3?"1":"0");
		}
	}
}
