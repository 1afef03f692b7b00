package com.lordedex.p2p;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * There is one thread per host and port. It owns the socket and services posted send tasks on its
 * own looper.
 */
class SocketSender extends Thread {
	
    private Socket socket;
    private OutputStream outputStream;
    
	public Handler handler;
	
	private Object lock;
	private String host;
	private int port;
	
	public SocketSender(String h, int p, Object l) {
		host = h;
		port = p;
		lock = l;
	}
	public void close() {
		
		if (!socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public Handler getHandler() {
		
	       return handler;
	}
	
	public String getHost() {
		
	       return host;
	}
	
	public int getPort() {
		
	       return port;
	}
	
	public OutputStream getOutputStream() {
		
	       return outputStream;
	}

	@Override
	public void run() {
		/**
		 * Connect a client socket to the peer. On failure the
		 * output stream stays null
		 */
		
		socket = new Socket();
		try {
			socket.bind(null);
			socket.setTcpNoDelay(true);
	        // Connect times out after 1 s. On failure outputStream stays null, which the
	        // ConnectionManager send methods check.
	        socket.connect((new InetSocketAddress(host, port)), 1000);
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
		}
		
		// prepare a handler on this thread so that send tasks
		// can be posted to it
		Looper.prepare();
		
	    handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	switch (msg.what) {
	        		// 'y' is the stop message posted by ConnectionManager.stopAll.
	        		case 'y':
	        			//stop request: close the socket, interrupt and quit the looper
	        			close();
	        			interrupt();
	        			Looper.myLooper().quit();
	        			break;
	        		default:
	        		break;
	        		}
	        }  
	    };
	        
        //notify the waiting thread that the handler is ready to use
		synchronized (lock) {
        	// The handler is assigned before this notify, so the thread waiting in startSender
        	// sees a non-null handler.
        	lock.notify();
        }
		
		Looper.loop(); //blocking
	}
	
}
