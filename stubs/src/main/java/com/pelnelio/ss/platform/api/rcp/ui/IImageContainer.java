/* Stand-in for the IDE platform: the image of a configurator tab (none is used). */
package com.pelnelio.ss.platform.api.rcp.ui;

public interface IImageContainer {
}
