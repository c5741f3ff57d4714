/*
 * Shows the main layout with a test button that starts the plugin's remote service by its action
 * name, limited to this app's package. mConnection turns a connected binder into IPluginFunctions
 * and clears mService and mIsBound when the service disconnects.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;

import com.dravero.tcplugins.LAN.R;

public class ConfigActivity extends Activity {
	boolean mIsBound=false;
    IPluginFunctions mService=null;
    
    private ServiceConnection mConnection=new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the raw binder in the AIDL proxy, or returns the local object when
            // the service runs in the same process.
            mService=IPluginFunctions.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService=null;
            mIsBound=false;   
        }
    };

	private void testService() {
		Intent myIntent=new Intent("com.android.tcplugins.TcSamplePlugin.REMOTE_SERVICE");
		// Since Android 5 a service intent must name its package.
		myIntent.setPackage(getPackageName());
		try {
	        startService(myIntent);
		} catch (Exception e) {
		    // If startService throws, the exception is caught here and only mIsBound is reset.
		    mIsBound=false;
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so the window is built with it.
        PluginService.get().setTheme(this);
    	super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        
       	setTitle("test");
        setContentView(R.layout.main);
        
        Button but=(Button) findViewById(R.id.Button01);
        but.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				testService();
			}
		});
	}
}
