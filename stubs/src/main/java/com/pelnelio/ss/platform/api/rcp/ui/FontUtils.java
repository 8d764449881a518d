/* Stand-in for the IDE platform: derived fonts, cached and kept for the life of the display. */
package com.pelnelio.ss.platform.api.rcp.ui;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public final class FontUtils {

	private static final Map<String, Font> FONTS = new ConcurrentHashMap<>();

	private FontUtils() {
	}

	/** The font with another height and style; callers must not dispose it. */
	public static Font createResizedFont(Font font, int height, int style) {
		FontData[] data = font.getFontData();
		for (FontData d : data) {
			d.setHeight(height);
			d.setStyle(style);
		}
		String key = Arrays.toString(data);
		Font cached = FONTS.get(key);
		if (cached == null || cached.isDisposed()) {
			cached = new Font(font.getDevice(), data);
			FONTS.put(key, cached);
		}
		return cached;
	}
}
