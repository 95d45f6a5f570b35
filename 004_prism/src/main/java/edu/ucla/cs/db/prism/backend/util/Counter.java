/*
 * Hands out consecutive integers from a resettable starting value.
 */
package edu.ucla.cs.db.prism.backend.util;

public class Counter {

	int value;
	
	public Counter(int initialValue) {
		value = initialValue;
	}
	
	public void reset(int newValue) {
		value = newValue;
	}
	
	/**
	 * Post-increment: returns value, then adds one.
	 */
	public int getValue() {
		int currentValue = value;
		value++;
		return currentValue;
	}
}
