package com.ixvatro.common.util;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A FIFO of fixed capacity: adding to a full buffer drops the oldest element.
 */
public class RingBuffer<T> implements Iterable<T> {
	private final int capacity;
	private final ArrayDeque<T> elements;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
		this.elements = new ArrayDeque<T>(capacity);
	}

	public void add(T element) {
		if (elements.size() >= capacity) {
			elements.pollFirst();
		}
		elements.addLast(element);
	}

	public int size() {
		return elements.size();
	}

	public int getCapacity() {
		return capacity;
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
