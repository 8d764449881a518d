/*
 * Stand-in for the IDE platform: times UI operations; the times are printed only with
 * -Dpelnelio.debug=true.
 */
package com.pelnelio.ss.platform.performance.recording.rcp;

import com.pelnelio.ss.platform.performance.recording.LoggingFeature;
import com.pelnelio.ss.platform.performance.recording.StopWatch;

public enum PerformanceManager {
	INSTANCE;

	public StopWatch logStart(LoggingFeature feature, String name, Object unused) {
		return new StopWatch(name);
	}

	public void logEnd(StopWatch watch) {
		if (watch != null && Boolean.getBoolean("pelnelio.debug")) {
			System.out.println(watch.name + " took " + watch.elapsedMillis() + " ms");
		}
	}
}
