/*
 * Shows a screen with three buttons: the first opens the app named by tcApp when that app's
 * activity can be found, and otherwise sends the user to a store page for it. The second button
 * closes the screen, and the third opens a policy page in a browser. onCreate checks for the app
 * once and records the result in tcPresent, which the first button's listener reads later. The
 * activity finishes itself whenever it is paused and after a store attempt, so leaving it always
 * closes it.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravero.jcifs.R;

public class AboutActivity extends Activity {
	boolean mIsBound=false;
    IPluginFunctions mService=null;
    private static final String tcApp="com.dravero.android.TotalCommander";
    private static final String tcClass=".TotalCommander";
    Activity parent=this;
    boolean tcPresent=false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(Activity.RESULT_CANCELED);
            
       		setTitle(R.string.app_name);
            setContentView(com.dravero.tcplugins.LAN.R.layout.main);
            
            Button but=(Button)findViewById(com.dravero.tcplugins.LAN.R.id.Button01);
            Intent intent=new Intent();
            
			// The component class is the package name followed by tcClass, which gives a fully
			// qualified activity name inside that package.
			intent.setClassName(tcApp, tcApp+tcClass);
            Drawable icon=null;
            
            PackageManager pm=getPackageManager();
            
            try {
            	// getActivityIcon throws when the component is not installed; the empty catch
            	// leaves icon null, so tcPresent stays false and the button keeps its layout text.
            	icon=pm.getActivityIcon(intent);
            } catch (Exception e) {}
            
            if(icon!=null) {
            	tcPresent=true;
            	but.setText(getString(com.dravero.tcplugins.LAN.R.string.switchToTC));
            }
            
            but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					if(tcPresent)
						startTC();
					else
						downloadTC();
				}
			});
            
            but=(Button)findViewById(com.dravero.tcplugins.LAN.R.id.Button02);
            but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
		            finish();					
				}
			});
            
            but=(Button)findViewById(com.dravero.tcplugins.LAN.R.id.Button03);
            but.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
		            try {
			    		Intent myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/lan_plugin_privacy_policy.htm"));
			    		startActivity(myIntent);		            	
		            } catch (Exception e) {}
				}
			});      
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Because it finishes on every pause, switching to the launched app, the store or the
	    // browser removes this screen instead of leaving it to return to.
	    finish();
	}
	
	private void startTC() {       
        Intent intent=new Intent();        
		intent.setClassName(tcApp, tcApp+tcClass);
        try {
	        startActivity(intent);
        } catch (Exception e) {}
	}
	
	private void downloadTC() {	
		Intent myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/android/"));
		
        try {
        	try {
	            // The store scheme is tried first; if no app handles it, ActivityNotFoundException
	            // falls through to the web store page for the same package id, and any other
	            // failure of either start is swallowed by the outer catch.
	            myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+tcApp));
	            startActivity(myIntent);
        	} catch (ActivityNotFoundException ant) {
	            myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+tcApp));
	            startActivity(myIntent);
        	}
        } catch (Exception e) {}
        // Reached whether or not either launch succeeded.
        finish();
	}
}
