/*
 * Keeps the shared connections: outgoing SocketSender threads matched by host and port, two
 * listening ServerThreads, and a ClientThread per accepted socket. The send methods get a sender
 * from findSender and post a task to its handler, so writes run on that sender's looper thread;
 * with no output stream they report -1 to P2pController instead. addClient runs on the server
 * threads, and stopAll closes everything and empties the lists.
 */
package com.lordedex.p2p;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public class ConnectionManager {

	//singleton code
	private static ConnectionManager instance = new ConnectionManager();
	
	/**
	 * Replaced on each startSender call; the new sender notifies it once its handler exists.
	 */
	private Object lock;
	
	private ArrayList<SocketSender> senders = new ArrayList<SocketSender>();
	private ServerThread serverThread, backupServerThread;
	private ArrayList<ClientThread> clientThreads = new ArrayList<ClientThread>();
	
	public static ConnectionManager getInstance() {
		
		return instance;
	}
	
	//singleton code
	private ConnectionManager() {

	}
	
	public void startServers(int port, int backupPort) {
		
		// Nothing restarts while either server thread is alive; stopAll nulls both fields so a
		// later call starts new ones.
		if ((serverThread == null || !serverThread.isAlive()) &&
				(backupServerThread == null || !backupServerThread.isAlive())) {
			serverThread = new ServerThread(port);
			serverThread.start();
			backupServerThread = new ServerThread(backupPort);
			backupServerThread.start();
		}
	}
	
	public void startSender(String host, int port) {

        lock = new Object();
        SocketSender sender = new SocketSender(host, port, lock);
		
		//wait until sender is ready to use; the lock is taken before the start so that the
		//sender's notify cannot come before this wait
        synchronized (lock) {
        	sender.start();
        	senders.add(sender);
        	try {
				// The sender notifies whether or not its connect succeeded, so it may be added
				// here with a null output stream.
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	}
	
	public void sendFile(String host, int port, Uri uri, String filename) {
		
		int idx = findSender(host, port);
		SocketSender sender = senders.get(idx);
		// Null when the sender's connect did not complete within its 1000 ms timeout.
		OutputStream os = sender.getOutputStream();
		if (os != null) {
			FileSendTask fileSendTask = new FileSendTask(os, uri, filename);
			sender.getHandler().post(fileSendTask);
		} else {
			P2pController.getInstance().sendCancel(-1); //connection error
		}
	}
	
	public void sendText(String host, int port, String text) {
		
		int idx = findSender(host, port);
		SocketSender sender = senders.get(idx);
		OutputStream os = sender.getOutputStream();
		if (os != null) {
			TextSendTask textSendTask = new TextSendTask(os, text);
			sender.getHandler().post(textSendTask);
		} else {
			P2pController.getInstance().sendConnectionStatus(-1);
		}
	}
	
	public void addClient(Socket socket) {
				
		ClientThread oldThread = null;
		
		// A thread counts as the same connection only when both remote and local socket addresses
		// match the new socket.
		for (ClientThread t : clientThreads) {
			SocketAddress remoteAddress = t.getRemoteAddress();
			SocketAddress localAddress = t.getLocalAddress();
			if (socket.getRemoteSocketAddress().equals(remoteAddress) 
		    		&& socket.getLocalSocketAddress().equals(localAddress)) {
		    	t.close();
		    	t.interrupt();
		    	oldThread = t;
		    	break;
			}
		}
		
		// Removed after the loop because removing inside the for-each would throw
		// ConcurrentModificationException.
		if (oldThread != null)
			clientThreads.remove(oldThread);
		
		ClientThread clientThread = new ClientThread(socket);
		clientThread.start();
		clientThreads.add(clientThread);
	}

	public int findSender(String host, int port) {
		int idx;
		//reuse a running sender if there is one; one whose connect failed is replaced
		for (idx = 0; idx < senders.size(); idx++) {
			SocketSender s = senders.get(idx);
			if (s.getHost().equals(host) && s.getPort() == port && s.getOutputStream() != null) {
				return idx;
			}
		}
		
		// Reached only when no connected sender matched. Example: senders [A(h1, 80, stream),
		// B(h2, 80, null)]; findSender(h2, 80) skips B, startSender appends C, and 2 is returned.
		if (idx >= senders.size()) {
			startSender(host, port); //this will increment senders size
		} 
		return senders.size()-1;
	}
	
	public void stopAll() {
		
		for (int idx = 0; idx < senders.size(); idx++) {
			Handler handler = senders.get(idx).getHandler();
			Message msg = handler.obtainMessage();
            msg.what = 'y';
            // Handled on the sender's own thread, which closes its socket, interrupts itself and
            // quits its looper.
            handler.sendMessage(msg);
		}
		
		for (int idx = 0; idx < clientThreads.size(); idx++) {
			clientThreads.get(idx).close();
			clientThreads.get(idx).interrupt(); //this won't go away right away thus removed explicitly
		}
		
		senders.clear();
		clientThreads.clear();
		
		if (serverThread != null) {
			serverThread.close();
			serverThread.interrupt(); //this won't go away right away
			serverThread = null;
		}
		if (backupServerThread != null) {
			backupServerThread.close();
			backupServerThread.interrupt(); //this won't go away right away
			backupServerThread = null;
		}
		
	}

	public void sendMessage(String host, int port, String msg) {
		int idx = findSender(host, port);
		SocketSender sender = senders.get(idx);
		OutputStream os = sender.getOutputStream();
		if (os != null) {
			MessageSendTask msgSendTask = new MessageSendTask(os, msg);
			sender.getHandler().post(msgSendTask);
		} else {
			P2pController.getInstance().sendStatus(-1);
		}
	}
}
