/* Stand-in for the IDE platform: SWT helpers that are safe off the UI thread. */
package com.pelnelio.ss.platform.api.rcp.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class SWTUtils {

	private SWTUtils() {
	}

	/** The active shell, else the workbench window's shell, else null; from any thread. */
	public static Shell getActiveShell() {
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return null;
		}
		Shell[] shell = new Shell[1];
		display.syncExec(() -> {
			shell[0] = display.getActiveShell();
			if (shell[0] == null && PlatformUI.isWorkbenchRunning()) {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				if (window == null && workbench.getWorkbenchWindowCount() > 0) {
					window = workbench.getWorkbenchWindows()[0];
				}
				shell[0] = window == null ? null : window.getShell();
			}
		});
		return shell[0];
	}
}
