package com.lordedex.utilities;

import com.lordedex.audio.AudioLoopback;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class takes a PCM file as its input and serves it block by block
 * through the AudioLoopback block source interface.
 */

public class FileReader implements AudioLoopback.BlockSource{
	
	private static final String 	TAG = "FileReader";
	private BufferedInputStream 	bis				= null;
	private int						playbackBlockSize;
	private String					fileName = null;
	
	public FileReader(String _fileName, int _playbackBlockSize) {
		fileName = _fileName;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			// a file that cannot be opened is served as an empty one: silence, end position 0
			bis = new BufferedInputStream(new ByteArrayInputStream(new byte[0]));
		}		
		playbackBlockSize = _playbackBlockSize;			
	}

	private static short[] byteToShort(byte[] sData) {
	    short[] sShort = new short[sData.length/2];
	    // Input is 16-bit little-endian PCM. An odd trailing byte is dropped, so 5 bytes give 2
	    // samples.
	    ByteBuffer.wrap(sData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sShort);	    
	    return sShort;
	}
	
	public void deinit() {
		// close input file stream 
		try {
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public int getEndPos() {
		// get file size and divide by two
		File file = new File(fileName);
		// Length in samples at 2 bytes each, e.g. a 10000-byte file gives 5000.
		return (int) (file.length()/2);
	}
	
	/**
	 * Returns playbackBlockSize samples. The first padding slots stay zero and the file fills
	 * the rest. With a block of 256 and padding 56, 400 bytes are read at byte offset 112. A
	 * short read leaves the tail zero.
	 */
	public short[] getNextBlock(int shift, int padding) {

		byte[] data = new byte[playbackBlockSize*2];
		
		try {
			int readSize = (playbackBlockSize-padding)*2;
			
			if(readSize != bis.read(data, padding*2, readSize)) {
				// end of stream, close file
				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteToShort(data);			
	}

	@Override
	public void fetch() {
		// nothing to fetch
	}
	
}
