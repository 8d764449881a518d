/* Stand-in for the IDE platform: the feature a timing is recorded for. */
package com.pelnelio.ss.platform.performance.recording;

public enum LoggingFeature {
	ALL
}
