/* Stand-in for the IDE platform: shared colors (device-independent, need no disposal). */
package com.pelnelio.ss.platform.api.rcp.ui;

import org.eclipse.swt.graphics.Color;

public final class ColorConstants {

	public static final Color red = new Color(255, 0, 0);

	private ColorConstants() {
	}
}
