/*
 * Edits one saved connection, whose display name arrives as the scheme-specific part of the intent
 * data, with an optional "pass" extra holding a password entered elsewhere. onCreate loads
 * ConnectSettings for that name and fills in the server, user, password and option controls,
 * hiding those the OS version cannot use. saveSettings reads the controls back, stores them
 * through ConnectSettings and, 100 ms later, broadcasts an "op" on MultiServer.BROADCASTNAME
 * together with the connection name. A password that is a single tab is a placeholder: it is never
 * shown in the field and is saved back unchanged.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dravero.tcplugins.LAN.R;

public class ConnectActivity extends Activity {
	private ConnectSettings connectSettings=null;
	private String connName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        PluginService.get().setTheme(this);
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.connect);
			
		// get name of connection being edited.
		String connName="";
		String enteredPassword="";
		try {
			Intent intent=getIntent();
			Uri data=intent.getData();
			// Without intent data, getData returns null and the call throws, so the catch falls
			// back to an empty name; data "x:Office" gives the name "Office".
			connName=data.getSchemeSpecificPart();
			// The local variable shadows the field, so both are set; the listeners read the field
			// through ConnectActivity.this.
			this.connName=connName;
			enteredPassword=intent.getStringExtra("pass");
		} catch (Throwable t) {
			connName="";
			this.connName="";
			enteredPassword="";
		}		
		
		// A failed settings load leaves connectSettings null, so the field filling below is
		// skipped; saveSettings then starts from the defaults of a new connection.
		try {
			connectSettings=new ConnectSettings(this,connName);
			// The "edit" title appears only when loading succeeded; otherwise the "new connection"
			// title is used.
			setTitle(getString(R.string.title_editConnection)+": "+connName);
		} catch (Exception e) {
			setTitle(R.string.title_newConnection);
			connectSettings = null;
		}
		
		Button but=(Button)findViewById(R.id.help1);
		if(but!=null) {
			but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					showHelpDialog(getString(R.string.helpServer)+"\n:192.168.0.1:port/share\ndomain:192.168.0.1:port/share\n[IPv6]\n[IPv6]:port");			
				}
			});
        }

		but=(Button)findViewById(R.id.help2);
		if(but!=null) {
			but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					String s=getString(R.string.helpUser);
					// When the localized text does not mention 10, the version list is extended by
					// plain string replacement; text that matches neither pattern is shown
					// unchanged.
					if(s.contains("10")==false) {
						s=s.replace("/Vista/7","/Vista/7/8/10/11");
						s=s.replace("Vista 7", "Vista/7/8/10/11");
					}
					showHelpDialog(s);			
				}
			});
        }
		
		if(connectSettings!=null) {
			EditText te=(EditText)findViewById(R.id.serverName);
			String s=connectSettings.servername;
			// Server and remote dir are joined with "/" so that saveSettings can split them again
			// at the first slash: server "nas" with dir "share/a" shows as "nas/share/a".
			if(connectSettings.remotedir.length()>0) {
				s+="/"+connectSettings.remotedir;
			}
			
			if(te!=null)
				te.setText(s);
			
			te=(EditText)findViewById(R.id.userName);
			if(te!=null)
				te.setText(connectSettings.username);
			
	        te=(EditText)findViewById(R.id.password);
	        if(te!=null) {
	        	// Masks the typed password and turns off suggestions; te keeps this password field
	        	// for the placeholder handling further down.
	        	te.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	        	te.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        }
	        
	        CheckBox ch=(CheckBox)findViewById(R.id.smb2);
	        if(ch!=null) {
	        	// The SMB2 box is shown only on OS version 14 and later, matching ConnectSettings,
	        	// which forces smb2 to false below that version.
	        	if(Utilities.getOsVersion()>=14)
	        		ch.setChecked(connectSettings.smb2);
	        	else
	        		ch.setVisibility(View.GONE);
	        }
	        
	        ch=(CheckBox)findViewById(R.id.smb3);
	        if(ch!=null) {
	        	if(Utilities.getOsVersion()>=14) {
		        	ch.setChecked(connectSettings.smb3);
		        	// Unchecking SMB3 also unchecks encrypt, and the encrypt listener below checks
		        	// SMB3 when encrypt is checked, so encrypt always implies smb3. Neither
		        	// listener triggers the other again, because each one acts only on the state
		        	// it does not produce.
		        	ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(!isChecked) {
					            CheckBox ch=(CheckBox)findViewById(R.id.encrypt);
					            if(ch!=null) {
					            	if(ch.isChecked())
					            		ch.setChecked(false);
					            }
							}
						}
		        	});	
	        	} else
	        		ch.setVisibility(View.GONE);
	        }
	        
	        ch=(CheckBox)findViewById(R.id.encrypt);
	        if(ch!=null) {
	        	if(Utilities.getOsVersion()>=19) {
	        		// A stored encrypt flag is shown only together with smb3, so encryption
	        		// without SMB3 appears unchecked.
	        		ch.setChecked(connectSettings.encrypt && connectSettings.smb3);
		        	ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked) {
					            CheckBox ch=(CheckBox)findViewById(R.id.smb3);
					            if(ch!=null) {
					            	if(!ch.isChecked())
					            		ch.setChecked(true);
					            }
							}
						}
		        	});	
	        	} else
	        		ch.setVisibility(View.GONE);          
	        }
	        
	        ch=(CheckBox)findViewById(R.id.olderNasCompatibility);
	        if(ch!=null) {
	        	ch.setChecked(connectSettings.olderNasCompatibility);
	        }
	        
	        ch=(CheckBox)findViewById(R.id.useOldNameLookup);
	        if(ch!=null) {
	        	ch.setChecked(connectSettings.useOldNameLookup);
	        }
	        
	        String st=connectSettings.password;
	        // For the tab placeholder, a password passed in the intent replaces it and presets the
	        // store box, and the edit button is hidden. Without such a password, the field and the
	        // store box are hidden and only the edit button remains.
	        if(st.equals("\t")) {
	        	if(enteredPassword!=null) {
	        		connectSettings.password=enteredPassword;
	        		if(te!=null)
	        			te.setText(connectSettings.password);
	        		ch=(CheckBox)findViewById(R.id.cryptPass);
			        if(ch!=null)
			        	ch.setChecked(true);
			        
			        but=(Button)findViewById(R.id.editPass);
			        if(but!=null)
			        	but.setVisibility(View.GONE);
	        	} else {
	            	if(te!=null)
	            		te.setVisibility(View.GONE);
		            ch=(CheckBox)findViewById(R.id.cryptPass);
			        if(ch!=null)
			        	ch.setVisibility(View.GONE);
			        
			        but=(Button)findViewById(R.id.editPass);
			        if(but!=null) {
						but.setOnClickListener(new View.OnClickListener() {		
							public void onClick(View v) {
								// Saving with editPassword true keeps the placeholder and skips
								// the normal broadcast; this listener then sends "getpass" for the
								// connection 100 ms later.
								if(saveSettings(true)) {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent intent=new Intent();
											intent.setAction(MultiServer.BROADCASTNAME);
											intent.putExtra("op", "getpass");
											intent.putExtra("conn", ConnectActivity.this.connName);
											sendBroadcast(intent);									
										}
									}, 100);
								}
							}
						});
	        		}      		
	        	}
	        } else {
	        	but=(Button)findViewById(R.id.editPass);
		        if(but!=null)
		        	but.setVisibility(View.GONE);
		        
	        	if(te!=null)
					te.setText(connectSettings.password);
	
	        	// When Utilities.isBlackberry() is true, the store box is hidden, which makes
	        	// saveSettings always send "refresh".
	        	if(Utilities.isBlackberry()) {
			        ch=(CheckBox)findViewById(R.id.cryptPass);
			        if(ch!=null)
			        	ch.setVisibility(View.GONE);
	        	} else {
			        // The store box is preset to checked when the stored password is empty.
			        if(connectSettings.password.length()==0 || connectSettings.useMasterPassword) {
				        ch=(CheckBox)findViewById(R.id.cryptPass);
				        if(ch!=null)
				        	ch.setChecked(true);
			        }
	        	}
	        }
		}
		
		but=(Button)findViewById(R.id.OK);
		if(but!=null) {
			but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					saveSettings(false);
				}
			});
		}
		
		but=(Button)findViewById(R.id.Cancel);
		if(but!=null) {
			but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	/**
	 * Returns false without saving when the server field is missing or empty. Otherwise it stores
	 * all fields, schedules a broadcast unless editPassword is set, finishes the activity and
	 * returns true.
	 */
	public boolean saveSettings(boolean editPassword) {
		EditText te=(EditText)findViewById(R.id.serverName);
		if(te==null) return false;
		String s=te.getText().toString();
		if(s.length()==0) return false;
		s=Utilities.removeTrailingSpaces(s);
		// A failed load in onCreate lands here. The name is set afterwards, and if connName is
		// empty, ConnectSettings.saveSettings writes nothing.
		if(connectSettings==null) {
			connectSettings=new ConnectSettings(this,"");
			connectSettings.displayname=connName;
		}
		
		// The text is split at the first slash: "nas/share/a" gives server "nas" and remotedir
		// "share/a". With no slash, or a slash at index 0, the whole text becomes the server and
		// remotedir is cleared.
		int i=s.indexOf('/');
		if(i<=0) {
			i=s.length();
			connectSettings.remotedir="";
		} else {
			connectSettings.remotedir=s.substring(i+1);
		}
	
		connectSettings.servername=s.substring(0, i);
		
		te=(EditText)findViewById(R.id.userName);
		connectSettings.username=Utilities.removeTrailingSpaces(te.getText().toString());
		te=(EditText)findViewById(R.id.password);
		// A hidden password field means the placeholder was loaded, so the tab is saved again
		// rather than the empty field text.
		if(editPassword || te.getVisibility()==View.GONE)
			connectSettings.password="\t";
		else
			connectSettings.password=Utilities.removeTrailingSpaces(te.getText().toString());
		
		CheckBox ch;
		boolean oldernas=((CheckBox)findViewById(R.id.olderNasCompatibility)).isChecked();
		boolean smb2=false,smb3=false,encrypt=false,oldnamelookup=false;
		String killParam=null;

	    ch=(CheckBox)findViewById(R.id.smb2);
	    if(ch!=null)
	    	smb2=ch.isChecked();
	    
	    ch=(CheckBox)findViewById(R.id.smb3);
	    if(ch!=null)
	    	smb3=ch.isChecked();
	    
	    ch=(CheckBox)findViewById(R.id.encrypt);
	    if(ch!=null)
	    	encrypt=ch.isChecked();	   
		
	    connectSettings.smb2=smb2;
	    connectSettings.smb3=smb3;
	    connectSettings.encrypt=encrypt;
	    
		// Only a change to the older-NAS option adds kill="1" to the broadcast; all other changes
		// send only the op.
		if(oldernas!=connectSettings.olderNasCompatibility) {
			connectSettings.olderNasCompatibility=oldernas;
			killParam="1";
		}
		
		ch=(CheckBox)findViewById(R.id.useOldNameLookup);
	    if(ch!=null)
	    	oldnamelookup=ch.isChecked();	   
	    connectSettings.useOldNameLookup=oldnamelookup;
		
	    connectSettings.saveSettings();
	    
	    if(!editPassword) {
			String opString="refresh";
			ch=(CheckBox)findViewById(R.id.cryptPass);
			// "storepass" is sent only when the store box is visible and checked and the password
			// is not empty; every other case sends "refresh".
			if(ch.getVisibility()!=View.GONE) {
				if(ch.isChecked() && connectSettings.password.length()>0)
					opString="storepass";
			}
			final String opString0=opString;
			final String killParam2=killParam;
					
			// The Runnable is posted before finish() and runs 100 ms later on the Handler's
			// thread.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent=new Intent();
					intent.setAction(MultiServer.BROADCASTNAME);
					intent.putExtra("op", opString0);
					intent.putExtra("conn", connName);
					if(killParam2!=null)
						intent.putExtra("kill", killParam2);
					sendBroadcast(intent);									
				}
			}, 100);
	    }
	    	    	    
		finish();
		
		return true;
	}
	    
    protected void showHelpDialog(String text) {
    	DialogInterface.OnClickListener onclick=new DialogInterface.OnClickListener() {		
		    	public void onClick(DialogInterface dialog, int which) {}
		};
    	new AlertDialog.Builder(this)
		  .setTitle(getString(R.string.title_help))
		  .setMessage(text)
		  .setNegativeButton(getString(R.string.OK), onclick)
		  .show();
    }
    
    /**
     * The Handler is created when the activity is constructed, on the main thread, so posted
     * Runnables run on the main looper.
     */
    private Handler mHandler=new Handler();
}
