package com.lordedex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceBinder {
	
	private LordedexService service;
    private Context context;
    private boolean bound;

    private ServiceConnection connection = new ServiceConnection() {	
		@Override
		public void onServiceConnected(ComponentName className, IBinder _service) {
	        // We've bound to LordedexService, cast the IBinder and get the LordedexService instance
	        LordedexService.LocalBinder binder = (LordedexService.LocalBinder) _service;
	        service = binder.getService();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;		                
		}
	};
	
	/**
	 * Binding completes asynchronously, so getService() returns null until onServiceConnected has
	 * run.
	 */
	public ServiceBinder(Context _context) {
		context = _context;
		
        Intent intent = new Intent(context, LordedexService.class);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);		
	}
	
	public LordedexService getService() {
		return service;
	}
		
	/**
	 * Unbinds whenever the binding was made, whether or not a connection has been delivered yet.
	 */
	public void unbind() {
		if(bound) {
			context.unbindService(connection);
		}
	}
}
