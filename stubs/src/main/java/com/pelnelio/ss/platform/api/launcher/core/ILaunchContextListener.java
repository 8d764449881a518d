/* Stand-in for the IDE platform: told when the launch context changes. */
package com.pelnelio.ss.platform.api.launcher.core;

public interface ILaunchContextListener {

	void contextChanged(ILaunchContext context);
}
