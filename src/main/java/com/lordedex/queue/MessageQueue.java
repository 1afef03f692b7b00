package com.lordedex.queue;

/**
 * Holds a shared queue of String messages.
 *
 */
public class MessageQueue {
	
	/**
	 * This must be assigned before enqueue is called.
	 */
	public static StringQueue queue = null;

	public static void enqueue(String message) {
		// When the queue is full, the message is dropped without notice.
		if (!queue.offer(message)) {
			// queue is full; the message is dropped
		}
	}

}
