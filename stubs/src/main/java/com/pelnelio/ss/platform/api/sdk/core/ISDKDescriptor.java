/* Stand-in for the IDE platform: an installed SDK. */
package com.pelnelio.ss.platform.api.sdk.core;

import java.io.File;

public interface ISDKDescriptor {

	/** The SDK's folder. */
	File location();
}
