/*
 * Each posted block is converted and appended on one HandlerThread started here, so blocks reach
 * the file in the order they were posted and only that thread uses the stream; callers post
 * through the Handler that getHandler returns.
 */
package com.lordedex.utilities;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the blocks it is sent to a PCM file that FileReader can read back. Each message holds
 * "data" (short[]) and "endOfFile"; the samples are written as 16-bit little-endian PCM on the
 * writer's own thread, and the block marked endOfFile closes the file and ends that thread.
 */

public class FileWriter {

	private static final String 	TAG = "FileWriter";
	private BufferedOutputStream 	bos				= null;
	private Handler					handler;

	public FileWriter(String _fileName) {
		try {
			bos = new BufferedOutputStream(new FileOutputStream(_fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}

		HandlerThread thread = new HandlerThread(TAG);
		thread.start();

		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				short[] data = bundle.getShortArray("data");

				// Two bytes per sample, so 512 shorts become a 1024-byte array; the order is set
				// before asShortBuffer because that view takes the buffer's byte order when it is
				// made.
				ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				bytes.asShortBuffer().put(data);

				try {
					bos.write(bytes.array());

					// The last block's samples are written before the close, so it carries data
					// like any other block.
					if (bundle.getBoolean("endOfFile")) {
						bos.close();
						getLooper().quit();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	}

	public Handler getHandler() {
		return handler;
	}

}
