package com.lordedex.p2p;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes 'e', the name length from AddressUtil.intToBytes, the name, then the raw file content on
 * the same stream.
 */
class FileSendTask implements Runnable {

	private Uri uri;
	private String filename;
	private OutputStream os;
	
	FileSendTask(OutputStream stream, Uri u, String f) {
		uri = u;
		filename = f;
		os = stream;
	}
	
	private boolean send() {
		
		boolean ret = true;
		
        InputStream is = null;
        
		try {
			
			//send message type, name length and file name
			os.write('e'); 
			byte[] name = filename.getBytes();
			byte[] sz = AddressUtil.intToBytes(name.length);
			os.write(sz); 
			os.write(name);
			
		    int len = 0;
		    
	        // Progress is reported once per read, in chunks of at most 65536 bytes.
	        byte[] buf = new byte[65536]; 

			P2pController controller = P2pController.getInstance();
	        is = controller.openFileStream(uri);
	        int progress = 0;
	        
	        //then the file content
	        while ((len = is.read(buf)) != -1) {
	            os.write(buf, 0, len);
	            progress += len;
	            if (len != buf.length) {
	            }
	            controller.sendTransferProgress(len, 0);
	        }
	        is.close();
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
		
		return ret;
	}
	
	@Override
	public void run() {

		P2pController controller = P2pController.getInstance();
		
		// The outcome goes through sendCancel: 0 when done, -1 when a write failed or the file
		// could not be opened.
		if (send()) {
			controller.sendCancel(0); //transfer completed		
		} else {
			controller.sendCancel(-1); //connection error
		}
	}
}
