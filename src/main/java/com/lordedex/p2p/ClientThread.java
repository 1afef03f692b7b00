/*
 * One thread per accepted socket. run reads a five-byte header and hands the body to the shared
 * P2pController singleton by message type. All threads share the dispatcher, but only file
 * transfers are serialised, through the static lock. The loop ends on an unknown type or on any
 * IOException, and both paths close the socket.
 */
package com.lordedex.p2p;

import com.google.firebase.crash.FirebaseCrash;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves one peer connection. It reads framed messages until interrupted, an I/O error occurs, or
 * an unknown type arrives. Each frame has a 1-byte type and a 4-byte size.
 */
class ClientThread extends Thread {

	private Socket socket;
	private InputStream input;
	private P2pController dispatcher = P2pController.getInstance();
	/**
	 * Static, so one file stream is received at a time across every connection, not just within
	 * this thread.
	 */
	private static final ReentrantLock commandLock = new ReentrantLock();

	public ClientThread(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Closing from another thread makes a blocked read throw, and the loop's catch then ends the
	 * thread.
	 */
	public void close() {
		if (!this.socket.isClosed()) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public SocketAddress getRemoteAddress() {
		return this.socket.getRemoteSocketAddress();
	}

	public SocketAddress getLocalAddress() {
		return this.socket.getLocalSocketAddress();
	}	

	public void run() {
		try {
			input = socket.getInputStream();
		} catch (IOException ex) {
			return;
		}
		SocketAddress remoteAddress = this.socket.getRemoteSocketAddress();
		while(!Thread.currentThread().isInterrupted()) {
			try {
				/* read header: one byte for the message type, then 4 bytes
				 *  for the message size
				 */
				int cmdt = input.read();
				
				byte[] packetSize = new byte[4];
				new DataInputStream(input).readFully(packetSize, 0, 4);
				// Example: header bytes 0x6A 00 00 00 10 give type 106 and a 16-byte body.
				int msgSize = AddressUtil.bytesToInt(packetSize);
				
				// The next header is read from wherever the handler leaves the stream, so each
				// handler's consumption keeps the framing aligned.
				if(cmdt == 100) {
					// read the peer address
					dispatcher.readPeerInfo(input, msgSize);

				} else if (cmdt == 106) {
					// read the entire command and dispatch it
					dispatcher.readCommand(input, msgSize);

				} else if (cmdt == 101) {
					/*
					 * file streams are received one at a time across all
					 * server threads
					 */
					commandLock.lock();
					// Setting the address and receiving the stream share the lock so that another
					// thread cannot swap the dispatcher's remote address mid-transfer.
					try {
						// tell the dispatcher of this connection's remote address
						dispatcher.setRemoteAddress(remoteAddress);
						// read the filename
						dispatcher.receiveFileStream(input, msgSize);
					} finally {
						// Runs in finally, so a failed transfer still frees the lock for other
						// connections.
						commandLock.unlock();
					}
									
				} else if (cmdt == 102 || cmdt == 103) {
					//
					// throw out this message
					//
					new DataInputStream(input).skipBytes(msgSize);
					
				} else if (cmdt == 104) {
					// read the peer list and do stuff
					dispatcher.readPeerList(input, msgSize);
					
				} else {
					
					// End of stream makes the size read above throw, so it ends in the catch below
					// instead.
					FirebaseCrash.report(new Exception("ServerThread: unknown command "+cmdt+", shutdown"));
					// Reports the type, then closes the socket and leaves the loop.
					this.close();
					break;
				}

				
			} catch (IOException ex) {
				// Any read or handler failure closes the connection.
				this.close();
				// Sets the interrupt flag so the while condition ends the loop on its next check.
				Thread.currentThread().interrupt();
			}
		}
	}
}
