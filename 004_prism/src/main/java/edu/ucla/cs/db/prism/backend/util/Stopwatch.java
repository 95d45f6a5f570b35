package edu.ucla.cs.db.prism.backend.util;

/**
 * Measures wall-clock time in milliseconds between start() and stop().
 */
public class Stopwatch {

	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public void start() {
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}

	/**
	 * Stops the watch and returns the elapsed time in milliseconds.
	 */
	public long stop() {
		this.stopTime = System.currentTimeMillis();
		this.running = false;
		return getElapsedTime();
	}

	/**
	 * Elapsed milliseconds; while running, up to now.
	 */
	public long getElapsedTime() {
		// While running, stopTime is stale, so the clock is read instead. Before any start, the
		// result is 0 - 0 = 0.
		if (running)
			return System.currentTimeMillis() - startTime;
		return stopTime - startTime;
	}

	public void reset() {
		this.startTime = 0;
		this.stopTime = 0;
		this.running = false;
	}
}
