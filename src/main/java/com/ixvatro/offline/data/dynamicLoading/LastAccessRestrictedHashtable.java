package com.ixvatro.offline.data.dynamicLoading;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A Hashtable that holds at most a maximal number of elements: putting one more drops the
 * elements that were put or read least recently.
 */
public class LastAccessRestrictedHashtable<K, V> extends Hashtable<K, V> {

	private int maximalNumberOfElements;

	// keys from least to most recently accessed
	private final LinkedHashMap<K, Boolean> accessOrder = new LinkedHashMap<K, Boolean>(16, 0.75f, true);

	public LastAccessRestrictedHashtable() {
		this(Integer.MAX_VALUE);
	}

	public LastAccessRestrictedHashtable(int maximalNumberOfElements) {
		this.maximalNumberOfElements = maximalNumberOfElements;
	}

	@Override
	public synchronized V get(Object key) {
		V value = super.get(key);

		if (value != null)
			accessOrder.get(key);

		return value;
	}

	@Override
	public synchronized V put(K key, V value) {
		V old = super.put(key, value);
		accessOrder.put(key, Boolean.TRUE);
		dropLeastRecentlyAccessed();
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		accessOrder.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
		accessOrder.clear();
	}

	public synchronized void setMaximalNumberOfElements(int maximalNumberOfElements) {
		this.maximalNumberOfElements = maximalNumberOfElements;
		dropLeastRecentlyAccessed();
	}

	private void dropLeastRecentlyAccessed() {
		Iterator<K> it = accessOrder.keySet().iterator();

		while ((size() > maximalNumberOfElements) && it.hasNext()) {
			K key = it.next();
			it.remove();
			super.remove(key);
		}
	}
}
