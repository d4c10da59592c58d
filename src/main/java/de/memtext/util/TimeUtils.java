/*
 * Stopwatch that stores the current wall-clock time in milliseconds when started.
 */
package de.memtext.util;

/**
 * Zeitmessung
 */
public class TimeUtils {
	private long startTime;

	public void start() {
		startTime = System.currentTimeMillis();
	}
}
