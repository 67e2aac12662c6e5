/*
 * A Map.Entry whose key is fixed at construction and whose value can change; setValue stores the
 * new value and returns the previous one.
 */
package com.galmetra.util;

import java.util.Map;

/** A key and value pair. */
public class MyEntry<K, V> implements Map.Entry<K, V> {
	private final K key;
	private V value;

	public MyEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}
}
