/*
 * Advertises this device as a DNS-SD service named lordedex of type _presence._tcp, with a TXT
 * record holding the session code, requests the same service from peers, and passes each peer
 * whose record matches to the listener. init must run first: it stores the manager, channel and
 * listener, clears leftovers and seeds the random source. startService launches a thread that
 * re-registers every 10 to 20 seconds by clearing and adding the service and request again, and
 * stopService clears both and interrupts that thread. Every action listener here ignores its
 * result.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class P2pService {
	private static P2pService instance = new P2pService();
	
	private P2pListener listener = null;
	private WifiP2pManager manager = null;
	private WifiP2pManager.Channel channel = null;
	private WifiP2pDnsSdServiceInfo serviceInfo = null;
	private WifiP2pDnsSdServiceRequest serviceRequest = null;
	private Map<String, String> txtRecord;

	private String code;
	
    //thread that periodically refreshes the service
	private Thread refreshThread;
	/**
	 * Seeded in init; the refresh thread draws from it on each cycle.
	 */
	private Random random;
	
	public static P2pService getInstance() {
		return instance;
	}
	
	private void startRefreshThread() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				long sleepInterval = 15000;
				
				// loop until interrupted
				for( ; ; ) {
				
					//periodically remove and re-add the local service
					sleepInterval = random.nextInt() % 5000
						+ 15000; // randomly from 10 - 20 sec
				
					// Example: nextInt() of -7345 gives -2345 + 15000 = 12655 ms; the remainder
					// keeps the sign of nextInt(), which is what lets the interval fall below 15
					// s.
					try {
						Thread.sleep(sleepInterval);
					} catch (InterruptedException ie) {
						// An interrupt during the sleep ends the loop and with it the thread.
						break;
					}
					refreshService();
				}
			}
		};
		refreshThread = new Thread (runnable);
		refreshThread.start();
	}
	
	/**
	 * Only sets the interrupt flag; the thread exits at its next sleep, or as soon as a running
	 * refreshService returns with the flag restored.
	 */
	private void stopRefreshThread() {
		if(refreshThread != null && refreshThread.isAlive()) { 
			refreshThread.interrupt();
		}
	}

	public void setChannel(WifiP2pManager.Channel ch) {
		channel = ch;
	}
	
	private P2pService() {

	}
	
	public void startService(String sessionCode) {
		
		startRefreshThread();
		registerService(sessionCode);	
	}
	
	public boolean init(P2pListener l, WifiP2pManager m, WifiP2pManager.Channel c) {
		
		listener = l;
		manager = m;
		channel = c;
		
		//first clear local services and service requests
		clearLocalServices();
		clearServiceRequests();
		
		random = new Random(System.nanoTime());
		
		return true;
	}
	
	public void stopService() {		
		
		clearLocalServices();
		clearServiceRequests();
		stopRefreshThread();
	}

    WifiP2pManager.DnsSdTxtRecordListener txtListener = 
    		new WifiP2pManager.DnsSdTxtRecordListener() {

        /* Callback includes:
         * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
         * record: TXT record data as a map of key/value pairs.
         * device: The device running the advertised service.
         */

		@Override
		public void onDnsSdTxtRecordAvailable(String fullDomain, 
				Map<String, String> dnsRec, WifiP2pDevice device) {
			// Both the instance name and the service type must appear in the full domain before
			// the code is checked.
			if (fullDomain.contains("lordedex") &&
					fullDomain.contains("_presence._tcp")) {
				//code "1" accepts any peer, otherwise the codes must match
				if (code.equals("1") || dnsRec.get("code").equals(code)) {
					// Example: with code "42", a peer whose TXT record holds code "42" is
					// reported; with code "1" every such peer is.
					listener.onPeerFound(device);
				}
					
			}
		}    
    };
    
    WifiP2pManager.ActionListener serviceRequestListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	WifiP2pManager.ActionListener discoverListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};

	WifiP2pManager.ActionListener localServiceListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	WifiP2pManager.ActionListener requestListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	WifiP2pManager.ActionListener clearRequestsListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	WifiP2pManager.ActionListener spareListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	WifiP2pManager.ActionListener clearServicesListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	public void registerService(String sessionCode) {
		// Kept so refreshService can re-register with the same code.
		code = sessionCode;
		txtRecord = new HashMap<String, String>();
		txtRecord.put("code", sessionCode);
		// No service response listener is given, so peers are found only through TXT records.
		manager.setDnsSdResponseListeners(channel, null, txtListener);		
		addLocalService();
		addServiceRequest();
		manager.discoverServices(channel, discoverListener);
	}
	
	public void refreshService() {
		clearLocalServices();
		clearServiceRequests();
		
		try {
			// The clear calls are asynchronous; this short pause comes before the service and
			// request are added again.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the flag so the refresh loop's next sleep throws at once and the thread
			// ends.
			Thread.currentThread().interrupt();
			return;
		}
		
		registerService(code);
	}

	public void addLocalService() {
		//start advertising this device (as dns-sd service)
		//note: local service is set up BEFORE service request
        serviceInfo = 
        		WifiP2pDnsSdServiceInfo.newInstance("lordedex", "_presence._tcp", txtRecord);

		// Uses the txtRecord built by registerService, which must have run first.
		manager.addLocalService(channel, serviceInfo, localServiceListener);
	}
	
	public void addServiceRequest() {
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance("lordedex", "_presence._tcp");
        manager.addServiceRequest(channel, serviceRequest, serviceRequestListener);
	}

	public void clearServiceRequests() {
        manager.clearServiceRequests(channel, clearRequestsListener);
	}
	
	public void clearLocalServices() {
        manager.clearLocalServices(channel, clearServicesListener);
	}
}
