/*
 * Tracks Wi-Fi state for one context that must implement Callback, and keeps the strongest access
 * points of the last scan. init registers a WifiScanReceiver, which reports enabled changes
 * through onWifiEnabledChanged, clears the scanning flag, reads results through getScanResults and
 * getWifiInfo, compares them with loadSavedScans, stores the new set with setSavedScans and hands
 * the differences to notifyScanResults. Saved scans live in memory as "bssid:level" strings and in
 * SharedPreferences under keys k0 to k2; saveSavedScans copies memory to the preferences.
 */
package com.lordedex.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LEVEL_THRESHOLD example: a saved level of -60 and a new one of -80 give a ratio of 1.33, off by
 * 0.33 > 0.3, so the receiver reports an update.
 */
public class WifiState {
	
	//number of access points that are saved and compared
	static final int WIFI_SYNC_CNT = 3;
	//relative level change that counts as an update
	static final double LEVEL_THRESHOLD = 0.3;
	
   	private Context context;
   	private WifiScanReceiver scanReceiver;
   	private boolean wifiEnabled; //last known wifi enabled state
  	private WifiManager wifiManager;
  	private boolean autoScan;
   	private static WifiState instance = new WifiState();
   	/**
   	 * BSSIDs appear with their colons removed, as the receiver builds them, followed by ":" and
   	 * the level.
   	 */
   	private ArrayList<String> savedScans = new ArrayList<String>();
   	/**
   	 * Volatile because the receiver clears it while the thread started by forceRescan reads it.
   	 */
   	volatile boolean scanning = false;

    public interface Callback {
        /**
         * Informs that Wifi state changed
         */
    	void onWifiEnabledChanged(boolean enabled);
    	void onScanResults(Map<String, ArrayList<String>> result);
    }
	
	public static WifiState getInstance() {
		return instance;
	}
	
	private WifiState () {
		
	}
	
	/**
	 * Replaces the in-memory list only; levels needs at least as many entries as bssid.
	 */
	public void setSavedScans(ArrayList<String> bssid, int[] levels) {
		savedScans.clear();
		int i = 0;
		for (String b: bssid) 
			savedScans.add(b + ":" + Integer.toString(levels[i++]));
	}
	
	/**
	 * Throws ClassCastException if the context given to init does not implement Callback.
	 */
	public void notifyScanResults(Map<String, ArrayList<String>> result) {
		//pass the changes to the context, which implements Callback
        ((Callback)context).onScanResults(result);
	}
	
	public void setScanning(boolean s) {
		scanning = s; 
	}
	
	/**
	 * registers the wifi receiver and, if enabled, starts a scan
	 * @param contxt context implementing Callback
	 * @return always true
	 */
	public boolean init(Context contxt) {

		context = contxt;
		wifiManager = 
	    		(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Starting state, so a later broadcast reaches the callback only on a real change.
		wifiEnabled = wifiManager.isWifiEnabled();
    	
		SharedPreferences settings = 
				context.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);
		
		if (settings != null) {
			// Defaults to true when the key is absent.
			autoScan = settings.getBoolean("a", true);
		}
		//reset saved levels upon start
		if (!autoScan) {
			// Only with autoScan off are levels reset, a scan forced and scan result broadcasts
			// subscribed. Resetting to -200 makes the next scan report every kept BSSID: a new
			// level of -60 gives a ratio of 0.3, off by 0.7.
			resetSavedLevels();
			requestScanAlways();
			forceRescan();
		}
		
    	// Create the scan receiver
        scanReceiver = new WifiScanReceiver();
        
    	//register broadcast receiver for wifi events
        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        if (!autoScan) {
            wifiIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            wifiIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        }
        // Stays registered until shutdown unregisters it.
        context.registerReceiver(scanReceiver, wifiIntentFilter);
        
		return true;
	}
	
	public void shutdown() {
			context.unregisterReceiver(scanReceiver);
	}
	
	public void onWifiEnabledChanged(boolean enabled) {
		if (wifiEnabled != enabled)
			((Callback)context).onWifiEnabledChanged(enabled);
		wifiEnabled = enabled;
	}

	@SuppressLint("InlinedApi")
	public void requestScanAlways() {
		SharedPreferences settings = 
				context.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);
		boolean scanAlwaysState = settings.getBoolean("j", true);

		// Runs while the "j" flag is true and scan-always is unavailable, or its state is unknown
		// below Android 4.3; the flag is then cleared, so later calls skip this.
		if (scanAlwaysState && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !wifiManager.isScanAlwaysAvailable())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				//only supported from android 4.3 and above
				Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			settings.edit().putBoolean("j", false).commit();
		}
	}
	
	public List<ScanResult> getScanResults() {
		return wifiManager.getScanResults();
	}
	
	public WifiInfo getWifiInfo() {
		return wifiManager.getConnectionInfo();
	}
	
	public ArrayList<String> getSavedScans() {
		return savedScans;
	}

	public boolean isScanning() {
		return scanning;
	}
	
	public void forceRescan() {
		setScanning(true);
		// A scan request that returns false leaves scanning true, so the check below may toggle
		// Wi-Fi.
		if (!wifiManager.startScan()) {
			//a failed scan request is ignored
		}
		
		// have to kick the hardware if no scan results arrive
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(5000); // wait for 5 sec and see
					if (isScanning()) {
						//still scanning, turn off/on wifi
						wifiManager.setWifiEnabled(false);
						wifiManager.setWifiEnabled(true);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}
	
	public void resetSavedLevels() {
		
		SharedPreferences settings = 
				context.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);
		String v;
		
		ArrayList<String> scanCache = new ArrayList<String>();
    	
		//load saved bssids from shared preferences
    	for (int i = 0; i < WifiState.WIFI_SYNC_CNT; i++) {
    		v = settings.getString("k" 
    				+ Integer.toString(i), null);
    		// Keys with no value are skipped, and only the BSSID part before the first colon is
    		// kept.
    		if (v != null)
    			scanCache.add(v.split(":")[0]);
    	}
    	
    	SharedPreferences.Editor editor = settings.edit();
    	int i = 0;
    	for (String b : scanCache) 
    	{
			// Example: "a1b2c3d4e5f6:-55" under k0 becomes "a1b2c3d4e5f6:-200".
			editor.putString("k" 
					+ Integer.toString(i), b + ":-200");
			editor.commit();   
			i++;
    	}
	}
	
	public ArrayList<String> loadSavedScans() {
		
		ArrayList<String> scanCache = new ArrayList<String>();
		    	
    	SharedPreferences settings = 
    			context.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);
    	String v;
		
    	//load saved scans from shared preferences
    	for (int i = 0; i < WifiState.WIFI_SYNC_CNT; i++) {
    		v = settings.getString("k" 
    				+ Integer.toString(i), null);
    		// Entries come back in key order, the index order in which the receiver pairs BSSIDs
    		// with saved levels.
    		if (v != null)
    			scanCache.add(v);
    	}
    	
    	return scanCache;
	}

	public void saveSavedScans() {
		
    	SharedPreferences settings = 
    			context.getSharedPreferences("LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	int i = 0;
    	for (String b : savedScans) 
    	{
			editor.putString("k" 
					+ Integer.toString(i), b);
			editor.commit();   
			i++;
    	}
    	
    	for (; i < WIFI_SYNC_CNT; i++) {
			// A null value removes the key, so loadSavedScans returns only as many entries as were
			// saved.
			editor.putString("k" 
					+ Integer.toString(i), null);
			editor.commit();   
    	}
	}
	
}
