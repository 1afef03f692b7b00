package com.lordedex.queue;

/**
 * A Java implementation of a simple circular buffer.
 *
 */
public class StringQueue {
	private String[] items;
	private int head;
	private int tail;

	public StringQueue(int size) {
		items = new String[size];
	}

	private boolean isFull() {
		// One slot is always left empty, so the capacity is length - 1. For example, length 8
		// holds 7 items.
		if ((tail+1) == head) {
			return true;
		} else if (tail == (items.length - 1) && head == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean offer(String item) {
		boolean success = false;
		if (!isFull()) {
			items[tail++] = item;
			// tail wraps to 0 after the last slot.
			if (tail == items.length) {
				tail = 0;
			}
			success = true;
		}
		return success;
	}

	/**
	 * Takes the oldest item out, or returns null when the queue is empty.
	 */
	public String poll() {
		String item = null;
		if (head != tail) {
			item = items[head];
			items[head++] = null;
			if (head == items.length) {
				head = 0;
			}
		}
		return item;
	}

}
