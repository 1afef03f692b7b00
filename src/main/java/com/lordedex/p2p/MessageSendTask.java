/*
 * Writes one framed message on a sender's looper thread: the byte 'j', the byte length from
 * AddressUtil.intToBytes, then the string in the default charset. sendStatus gets 0 on success or
 * -1 when a write throws.
 */
package com.lordedex.p2p;

import java.io.IOException;
import java.io.OutputStream;

class MessageSendTask implements Runnable {
	private String message;
	private OutputStream os;
	
	MessageSendTask(OutputStream stream, String msg) {
		this.message = msg;
		os = stream;
	}
	
	private boolean send() {
		
		boolean ret = true;
				
		try {
			//send message type, message length and message
			os.write('j'); 
			byte[] msg = message.getBytes();
			byte[] sz = AddressUtil.intToBytes(msg.length);
			os.write(sz); 
			os.write(msg);
		} catch (IOException e) {
			ret = false;
		}
		
		return ret;
	}

	@Override
	public void run() {

		P2pController controller = P2pController.getInstance();
		
		if (send()) {
			controller.sendStatus(0);
		} else {
			controller.sendStatus(-1);
		}

	}

}
