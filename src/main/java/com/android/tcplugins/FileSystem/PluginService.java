/*
 * An Android service that returns a PluginFunctions binder to clients whose bind action ends in
 * the plugin interface's simple name. It keeps a static reference to itself for get() and for the
 * static language check. It applies the chosen theme, locale and right-to-left layout to plugin
 * dialogs. It also starts, updates and removes a foreground notification listing the active
 * connection names, driven by AddForegroundNotification calls with a nonzero type to add a
 * connection and type 0 to remove one.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.dravero.tcplugins.LAN.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginService extends Service {
    /**
     * Lowercase language code; empty means not yet determined, and rightToLeftLanguage then fills
     * it in.
     */
    public static String langCodeLoaded="";
    /**
     * Created on the main looper in onCreate, so it is null before the service exists.
     */
    public static Handler mHandler;
    /**
     * Set on the first nonzero-type AddForegroundNotification call; cleared by teardown or by a
     * failed start.
     */
    public static boolean foregroundServiceStarted = false;
    public static boolean permissionBusy = false;

    PluginFunctions pluginFunctions = null;
    NotificationManager mNM;
    boolean acraInitialized = false;
    /**
     * 0 selects the black theme and 1 the light theme; other values leave the dialog's theme
     * unchanged.
     */
    int customTheme=0;
    boolean foregroundNotificationShown = false;
    ServiceConnection foregroundConn = null;
    ForegroundService foregroundService = null;
    /**
     * Connection names in the order added; add does not check for duplicates, and remove drops one
     * occurrence.
     */
    List<String> connNames = new ArrayList<String>();
    /**
     * Set by onCreate, onBind and onStartCommand, so get() returns null until one of them has run.
     */
    static PluginService thisService = null;
    public static PluginService get() { return thisService; };
    String callingApp = "";
    /**
     * The user-chosen locale; when it is null, the system locale stays in effect.
     */
    public Locale locale = null;
    public Locale defaultLocale = null;

    @Override
    public IBinder onBind(Intent intent) {
        thisService=this;
        String myInterface = IPluginFunctions.class.getName();
        String comingInterface = intent.getAction();
        int m = myInterface.lastIndexOf('.');
        int i = comingInterface.lastIndexOf('.');
        if (m > 0 && i > 0) {
            String s1 = myInterface.substring(m);
            String s2 = comingInterface.substring(i);
            if (s1.equals(s2)) {
                if (pluginFunctions == null) pluginFunctions = new PluginFunctions(this);
                return pluginFunctions;
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        thisService=this;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        thisService=this;
        defaultLocale=Locale.getDefault();
        // Applied once per service creation; any failure is ignored.
        try { PRNGFixes.apply(); } catch (Throwable t) {}
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mHandler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        // A type-0 call clears the connection list and removes the notification.
        try { AddForegroundNotification(null,0,""); } catch (Throwable t) {}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The system locale is recorded before the chosen one is reapplied, because a
        // configuration change would otherwise replace the chosen locale.
        defaultLocale=Locale.getDefault();
        if (locale != null && newConfig != null) {
            Locale.setDefault(locale);
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            langCodeLoaded=locale.getLanguage().toLowerCase();
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Must run before the activity inflates its views, since both the theme and the
     * layout-inflater factory only affect views created afterwards.
     */
    public void setTheme(Activity dialog) {
        try {
            switch (customTheme) {
                case 0:
                    dialog.setTheme(R.style.MainThemeBlack);
                    break;
                case 1:
                    dialog.setTheme(R.style.MainThemeLight);
                    break;
            }
            if (rightToLeftLanguage()) setNewLayoutInflater(dialog);
            if (locale != null) {
                Configuration c1 = getBaseContext().getResources().getConfiguration();
                // A copy is changed so the service's own configuration keeps its values.
                Configuration c2 = new Configuration(c1);
                c2.locale = locale;
                dialog.getResources().updateConfiguration(c2, dialog.getResources().getDisplayMetrics());
            }
        } catch (Throwable t) {}
    }

    /**
     * Creates each inflated view itself and forces it into right-to-left layout.
     */
    public class ClassInflater implements LayoutInflater.Factory {
        @Override
        public View onCreateView(String str, Context context, AttributeSet attrs) {
            try {
                LayoutInflater li = LayoutInflater.from(context);
                String startWidget = "";
                // "View" and "ViewGroup" are in android.view, other unqualified names in
                // android.widget.
                if (str.equals("View") || str.equals("ViewGroup")) startWidget = "android.view.";
                else if (!str.contains(".")) startWidget = "android.widget.";
                // A fully qualified name gets an empty prefix; "TextView" becomes
                // "android.widget.TextView".
                View v = li.createView(str, startWidget, attrs);
                if (v != null) Utilities.setLayoutDirection(v, View.LAYOUT_DIRECTION_RTL);
                return v;
            } catch (Throwable t) {
                // Returning null lets LayoutInflater fall back to its default creation.
                return null;
            }
        }
    };

    /**
     * LayoutInflater accepts only one factory; a second setFactory throws, and that error is
     * swallowed here.
     */
    void setNewLayoutInflater(Context context) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            layoutInflater.setFactory(new ClassInflater());
        } catch (Throwable t) {
        }
    }

    /**
     * "iw" is the language code Java reports for Hebrew, and "ar" is Arabic. Once cached, the code
     * changes only through onConfigurationChanged.
     */
    static public boolean rightToLeftLanguage() {
        boolean bRight2Left = false;
        try {
            if (langCodeLoaded.equals("") && thisService != null)
                if (thisService.locale!=null) langCodeLoaded=thisService.locale.getLanguage().toLowerCase();
                else langCodeLoaded=thisService.defaultLocale.getLanguage().toLowerCase();
            if (langCodeLoaded.equals("iw")) bRight2Left = true;
            else if (langCodeLoaded.equals("ar")) bRight2Left = true;
        } catch (Throwable t) {}
        return bRight2Left;
    }

    /**
     * Keeps the notification text in step with connNames. With [A, B], removing A keeps the
     * notification and shows "B". Removing B then leaves the list empty, so type stays 0 and the
     * service is torn down.
     */
    void AddForegroundNotification(Context context, int type, String connection) {
        // Below API 21, nothing is done at all.
        if (Build.VERSION.SDK_INT < 21) return;
        String text="";
        if (connection!=null && connection.length()>0) {
            boolean showNotification = false;
            if (type!=0) {
                connNames.add(connection);
                showNotification=true;
            }
            else {
                if (connNames.contains(connection)) connNames.remove(connection);
                // Other connections remain: keep the notification with the updated list
                if (connNames.size()>0) {
                    showNotification=true;
                    type=1;
                }
            }
            if (showNotification) {
                for (int i = 0; i < connNames.size(); i++) {
                    if (i > 0) text += ", ";
                    text += connNames.get(i);
                }
            }
        }
        if (type != 0) {
            if (!foregroundServiceStarted) {
                foregroundNotificationShown=true;
                foregroundServiceStarted = true;
                // Without a caller context, the service itself starts the foreground service.
                final Context startContext=(context==null) ? PluginService.this : context;
                Intent intent = new Intent(startContext, ForegroundService.class);
                intent.putExtra("VALUE", type);
                intent.putExtra("EXTRA", text);
                try {
                    // The service is started so that it keeps running. It is bound only to obtain
                    // the ForegroundService reference and is unbound at once in
                    // onServiceConnected.
                    startContext.startService(intent);
                    startContext.bindService(intent, foregroundConn=new ServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName name, IBinder service) {
                                    try {
                                        foregroundService = ((ForegroundService.LocalBinder) service).getService();
                                        startContext.unbindService(foregroundConn);
                                    } catch (Throwable t) {
                                    }
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName arg0) {
                                }
                            },
                            (Build.VERSION.SDK_INT >= 14 ? Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT : 0));
                } catch (Throwable t) {
                    // Clearing the flag lets the next call try to start the service again.
                    foregroundServiceStarted = false;
                }
            }
            else if (foregroundConn!=null) try { foregroundService.AddNotification(type, text); } catch (Throwable t) {}
        }
        else {
            // Teardown hides the notification through ForegroundService when it is known;
            // otherwise it cancels notification id 2 directly.
            connNames.clear();
            foregroundNotificationShown=false;
            try {
                if (foregroundService!=null) foregroundService.AddNotification(0, "");
                else {
                    NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNM.cancel(2);
                }
            } catch (Throwable t) {}
            // Reset so that the next nonzero-type call starts the foreground service afresh.
            foregroundServiceStarted = false;
            foregroundService=null;
        }
    }
}
