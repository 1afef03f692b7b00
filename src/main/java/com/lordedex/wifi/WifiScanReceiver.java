package com.lordedex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiScanReceiver extends BroadcastReceiver {
	
	/**
	 * Expects scanResults sorted strongest first and removes weak entries from that list in place.
	 * The top WIFI_SYNC_CNT survivors become the new saved scans. The return value is true when
	 * result received any entry.
	 */
	private boolean diffScanResults(List<ScanResult> scanResults, WifiInfo connectedWifiInfo, Map<String, ArrayList<String>> result) {
		/*
		 * compares the strongest access points of this scan with the saved
		 * ones and fills result with CREATE/UPDATE/DELETE entries
		 */
		
		boolean resultChanged = false;

    	if (scanResults.size() == 0) {
    		//nothing to compare
    	} else {
    		//filter out weak/unlikely access points. except for the connected
    		//access point, we only accept access points whose signal is within
    		//10 dB of the strongest one and not below -90 dBm
    		
    		//results are sorted by level, so the first one is the strongest
    		int bestLevel = scanResults.get(0).level;
    		
    		//remove unlikely access points
    		for (int i = scanResults.size()-1; i >= 0 ; i--) {
    			// The connected access point is always kept, however weak it is.
    			if (!scanResults.get(i).BSSID.equals(connectedWifiInfo.getBSSID())) {
					// For example, with the best at -50 dBm, an entry at -61 (difference -11) is
					// dropped and one at -60 is kept.
					if ((scanResults.get(i).level - bestLevel < -10) 
							|| (scanResults.get(i).level < -90)
							|| (scanResults.get(i).BSSID.equals("00:00:00:00:00:00"))) {
						// Walking from the end means removing index i never shifts entries not yet
						// visited.
						scanResults.remove(i);
					}
    			}
    		}

    		/* 
    		* compare the remaining access points with the saved ones
    		*/
    		
    		//step 1: load saved scans
    		ArrayList<String> loadedScans = WifiState.getInstance().loadSavedScans();
    		
    		ArrayList<String> savedBSSID = new ArrayList<String>();
    		// loadSavedScans returns at most WIFI_SYNC_CNT entries, so i stays within this array.
    		int savedLevel[]= new int[WifiState.WIFI_SYNC_CNT]; 		

    		int i = 0;
    		for (String scan : loadedScans) {
    			// Saved entries have the form "bssid:level" with the colons stripped from the
    			// bssid, so this splits into exactly two fields.
    			String fields[]=scan.split(":");
    			//add to saved bssid 
    			savedBSSID.add(fields[0]);
    			// add to saved level
    			savedLevel[i++] = Integer.parseInt(fields[1]);
    		}

    		//step 2: save scans, get new results, compare with loaded scans
    		
    		//extract bssids from received scan result
    		ArrayList<String> resultBSSID = new ArrayList<String>();
    		int levels[] = new int[savedLevel.length];
    		
    		int min = Math.min(scanResults.size(), WifiState.WIFI_SYNC_CNT);
    		
    		for (i = 0; i < min; i++) {
    			// Colons are stripped so the stored "bssid:level" string can be split on ':'
    			// later.
    			resultBSSID.add(scanResults.get(i).BSSID.replace(":", ""));
    			levels[i] = scanResults.get(i).level;
    		}
    		
    		//save scans (compare later)
    		WifiState.getInstance().setSavedScans(resultBSSID, levels);
    		
    		//now start to compare with loaded scans
    		
    		if (resultBSSID.equals(savedBSSID)) {
    			//bssids unchanged (both length and composition)
    			ArrayList<String> updParam = new ArrayList<String>();
    			
    			int idx = 0;
    			for (String bssid : resultBSSID) {
    				// For example, a saved -50 and a new -70 give 1.4, which exceeds the 0.3
    				// threshold. A saved -50 and a new -60 give 1.2, which does not. After
    				// resetSavedLevels the saved level is -200, so a new -60 gives 0.3 and always
    				// counts as changed.
    				float coeff = (float)levels[idx] / savedLevel[idx];
    				if (Math.abs(1.0 - coeff) > WifiState.LEVEL_THRESHOLD) {
    					String param = bssid + ":" + Integer.toString(levels[idx]);
        				updParam.add(param); //update saved wifi levels for changed one
        				resultChanged=true;
    				}
    				idx++;
    			}

    			if (updParam.size()!=0) result.put("UPDATE",updParam);

    		} else {
    			// List equality depends on order, so the same access points in a different order
    			// also land here, all as UPDATE.
    			resultChanged = true;
    			ArrayList<String> crtParam = new ArrayList<String>();
    			ArrayList<String> updParam = new ArrayList<String>();
    			ArrayList<String> delParam = new ArrayList<String>();
    			
    			//bssids in results not found in the saved scans
    			//are marked as new
    			int idx = 0;
    			for (String bssid : resultBSSID) {
    				if (!savedBSSID.contains(bssid)) {
    					String param = bssid + ":" + Integer.toString(levels[idx]);
        				crtParam.add(param);
    				} else {
        				String param = bssid + ":" + Integer.toString(levels[idx]);
        				updParam.add(param);
        				// Removing matches leaves only saved bssids absent from this scan, which
        				// are then reported for DELETE.
        				savedBSSID.remove(bssid); // remove matched bssid
    				}
    				idx++;
    			}
    			
    			//mark all unmatched saved bssids for deletion
    			for (String bssid : savedBSSID) {
    				// DELETE entries carry the bssid only, with no level.
    				delParam.add(bssid);
    			}

    			if (crtParam.size()!=0) result.put("CREATE",crtParam);
    			if (updParam.size()!=0) result.put("UPDATE",updParam);
    			if (delParam.size()!=0) result.put("DELETE",delParam);
    		}
    	}

		return resultChanged;
	}
	
	/**
	 * Sorts descending by level. For example, o1 = -40 and o2 = -70 give -30, so o1 comes first.
	 */
	public class LevelComparator implements Comparator {
	    @Override
	    public int compare(Object o1, Object o2) {
	    	return compareLevel((ScanResult) o1, (ScanResult) o2);
	    }
	    public int compareLevel(ScanResult o1, ScanResult o2) {
	        return o2.level - o1.level;
	    }
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction(); 
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        	//report whether wifi is enabled or disabled
        	int wifiState =  intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        	if (wifiState == WifiManager.WIFI_STATE_ENABLED ||
        			wifiState == WifiManager.WIFI_STATE_ENABLING) {
        		WifiState.getInstance().onWifiEnabledChanged(true);
        	} else if (wifiState == WifiManager.WIFI_STATE_DISABLED ||
        			wifiState == WifiManager.WIFI_STATE_DISABLING) {
        		WifiState.getInstance().onWifiEnabledChanged(false);
        	}
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
        	boolean resultChanged =  false;
    		// Clearing the flag first stops the watchdog in forceRescan from toggling wifi once
    		// results have arrived.
    		WifiState.getInstance().setScanning(false);
        	List<ScanResult> scanResults = WifiState.getInstance().getScanResults();
        	WifiInfo connectedWifiInfo = WifiState.getInstance().getWifiInfo();
        	// The sort must happen before diffScanResults, which takes element 0 as the strongest.
        	Collections.sort(scanResults, new LevelComparator());
        	
        	Map<String, ArrayList<String>> scanResultDiff = new HashMap<String, ArrayList<String>>();
        	resultChanged = diffScanResults(scanResults, connectedWifiInfo, scanResultDiff);
	        if (resultChanged)
	        	WifiState.getInstance().notifyScanResults(scanResultDiff);

        }
    }
}
