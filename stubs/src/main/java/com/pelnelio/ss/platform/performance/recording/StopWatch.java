/* Stand-in for the IDE platform: one running timing. */
package com.pelnelio.ss.platform.performance.recording;

public class StopWatch {

	public final String name;
	private final long start = System.nanoTime();

	public StopWatch(String name) {
		this.name = name;
	}

	public long elapsedMillis() {
		return (System.nanoTime() - start) / 1_000_000;
	}
}
