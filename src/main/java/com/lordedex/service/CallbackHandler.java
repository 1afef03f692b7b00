package com.lordedex.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Process-wide router from message codes to a single listener. Every handled code calls the
 * listener, so set it before messages are sent.
 */
public class CallbackHandler extends Handler {

	public interface Callback {
		/**
		 * called on the reset message
		 */
		void resetTransfer();
		
		/**
		 * called whenever a status change occurs for the P2P connection
		 * @param event P2P event type
		 * @param connectedPeers the message argument
		 */
		void onStatus(int event, int connectedPeers);

    	void onEventData(int event, Bundle data);

    	void onEventResult(int event, Bundle data);

		void onData(Bundle data);

		void onMessage(Message msg);

	    /**
	     * updates the file size variables
	     * @param remoteFilename the remote filename
	     * @param remoteFilesize remote file size
	     */
		void onFileSizeReceived(String remoteFilename, Long remoteFilesize);
		
		/** 
	     * this call back indicates the completion of remote file reception.
	     * 
	     * @param remoteFilename the remote filename
	     * @param recvdStatus receiving status
	     */
		void onFileReceived(String remoteFilename, int recvdStatus);
	}
	
	private Callback	listener;
	
	/**
	 * The no-argument Handler constructor binds to the current thread's Looper. The thread that
	 * first loads this class must therefore have one.
	 */
	private static final CallbackHandler instance = new CallbackHandler();

	private CallbackHandler() {}

	public static CallbackHandler getInstance() {
		return instance;
	}

	public void setListener(Callback _listener) {
		listener = _listener;
	}
	
    public void handleMessage(Message msg) {
    	
    	// getData() yields an empty Bundle when none was set. Missing keys then read as 0 or null.
    	Bundle data = msg.getData();
    	
        switch (msg.what) {
            case 120:                        
            	listener.resetTransfer();
            	break;
            case 100:
            case 101:
        	case 103:
        	case 104:
            case 106:
            	// For status codes, arg1 is passed through as the connected-peer count.
            	listener.onStatus(msg.what,msg.arg1);
            	break;
            case 105:
            	/*
                 * callback on a file received from remote peer
                 */
            	int result = data.getInt("result");
                String recvFileName = data.getString("recvFileName");
            	
            	listener.onFileReceived(recvFileName, result);
            	break;
            case 109:
                /*
                 * callback on the size of the remote file received from remote
                 * peer
                 */
            	recvFileName = data.getString("recvFileName");
            	long recvFileSize = data.getLong("recvFileSize");
            	
            	// The primitive long is boxed to Long for the callback.
            	listener.onFileSizeReceived(recvFileName, recvFileSize);
            	break;
            case 110:
            	listener.onData(data);
            	break;                		
            case 108:                        
            	listener.onMessage(msg);
            	break;            
        	// For these two codes, arg1 carries the event type and the Bundle carries its payload.
        	case 123:
            	listener.onEventData(msg.arg1,data);
            	break;
        	case 124:
        		listener.onEventResult(msg.arg1,data);
            	break;	            	
            // Unrecognized codes are ignored.
            default:
            	break;
        }
    }	

	
}
