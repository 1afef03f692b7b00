/*
 * Writes one framed text on a sender's looper thread: the byte 'd', the byte length from
 * AddressUtil.intToBytes, then the string in the default charset. sendConnectionStatus gets 0 on
 * success or -1 when a write throws.
 */
package com.lordedex.p2p;

import java.io.IOException;
import java.io.OutputStream;

class TextSendTask implements Runnable {
	private String text;
	private OutputStream os;
	
	TextSendTask(OutputStream stream, String text) {
		this.text = text;
		os = stream;
	}
	
	private boolean send() {
		
		boolean ret = true;
				
		try {
			//send message type, text length and text
			os.write('d'); 
			byte[] txt = text.getBytes();
			byte[] sz = AddressUtil.intToBytes(txt.length);
			os.write(sz); 
			os.write(txt);
		} catch (IOException e) {
			ret = false;
		}
		
		return ret;
	}

	@Override
	public void run() {

		P2pController controller = P2pController.getInstance();
		
		if (send()) {
			controller.sendConnectionStatus(0);
		} else {
			controller.sendConnectionStatus(-1);
		}

	}

}
