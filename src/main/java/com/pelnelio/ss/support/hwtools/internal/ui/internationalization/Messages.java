package com.pelnelio.ss.support.hwtools.internal.ui.internationalization;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings of the plug-in. A missing key is returned as "!key!".
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.pelnelio.ss.support.hwtools.internal.ui.internationalization.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
