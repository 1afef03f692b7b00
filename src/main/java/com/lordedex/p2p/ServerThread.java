package com.lordedex.p2p;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections repeatedly and hands each socket to ConnectionManager.addClient.
 */
class ServerThread extends Thread {
	
    private ServerSocket serverSocket;
    private int port;
   
    public ServerThread(int p) {
    	port = p;
    }
    
    public void close() {
    	if (serverSocket != null && !serverSocket.isClosed()) {
        	try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
	@Override
	public void run() {
		/**
		 * Create a server socket and wait for client connections. This
		 * call blocks until a connection is accepted from a client
		 */
		
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			return;
		}
		
		ConnectionManager connManager = ConnectionManager.getInstance();

		while (!Thread.currentThread().isInterrupted()) {
			try {
				// accept blocks and does not respond to interrupt. Closing the socket from stopAll
				// makes it throw, which ends the loop below.
				Socket socket = serverSocket.accept();
				connManager.addClient(socket);
			} catch (IOException e) {
				//upon close of serversocket, stop the thread
				close();
				Thread.currentThread().interrupt();//stop the thread
			}
		}
		// a close from stopAll that came before the bind above found no socket to close
		close();
	}
}
