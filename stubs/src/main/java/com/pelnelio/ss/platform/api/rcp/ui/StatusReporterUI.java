/*
 * Stand-in for the IDE platform: logs to the bundle's log (System.err without OSGi) and shows
 * dialogs. Safe from any thread: dialogs are queued on the UI thread and skipped when there is none.
 */
package com.pelnelio.ss.platform.api.rcp.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class StatusReporterUI {

	private final Bundle bundle;
	private final String pluginId;

	public StatusReporterUI(Bundle bundle) {
		this.bundle = bundle;
		this.pluginId = bundle != null ? bundle.getSymbolicName() : "com.pelnelio.ss.platform.standin";
	}

	private IStatus status(int severity, String message, Throwable e) {
		return new Status(severity, pluginId, message == null ? String.valueOf(e) : message, e);
	}

	private void log(IStatus status) {
		if (bundle != null) {
			ILog.of(bundle).log(status);
			return;
		}
		System.err.println(status);
		if (status.getException() != null) {
			status.getException().printStackTrace();
		}
	}

	/** The UI thread's display, or null when there is no UI (headless, or no workbench off the UI thread). */
	private static Display display() {
		Display display = Display.getCurrent();
		if (display == null && PlatformUI.isWorkbenchRunning()) {
			display = PlatformUI.getWorkbench().getDisplay();
		}
		return display == null || display.isDisposed() ? null : display;
	}

	private void show(IStatus status) {
		Display display = display();
		if (display == null || status.isOK()) {
			return;
		}
		Throwable e = status.getException();
		String text = status.getMessage() + (e != null && e.getMessage() != null ? "\n\n" + e.getMessage() : "");
		display.asyncExec(() -> {
			int kind = switch (status.getSeverity()) {
				case IStatus.ERROR, IStatus.CANCEL -> MessageDialog.ERROR;
				case IStatus.WARNING -> MessageDialog.WARNING;
				default -> MessageDialog.INFORMATION;
			};
			String title = kind == MessageDialog.ERROR ? "Error" : kind == MessageDialog.WARNING ? "Warning" : "Information";
			MessageDialog.open(kind, display.getActiveShell(), title, text, 0);
		});
	}

	public void logAndShow(IStatus status) {
		log(status);
		show(status);
	}

	public void logAndShowError(String message, Throwable e) {
		logAndShow(status(IStatus.ERROR, message, e));
	}

	public void logAndShowError(String message) {
		logAndShowError(message, null);
	}

	public void logAndShowInfo(String message) {
		logAndShow(status(IStatus.INFO, message, null));
	}

	public void logError(String message, Throwable e) {
		log(status(IStatus.ERROR, message, e));
	}

	public void logError(String message) {
		logError(message, null);
	}

	public void logException(Throwable e) {
		logError(null, e);
	}

	public void logInfo(String message) {
		log(status(IStatus.INFO, message, null));
	}

	public void logWarning(String message) {
		log(status(IStatus.WARNING, message, null));
	}

	/** An error CoreException with this reporter's plug-in id; not thrown. */
	public CoreException newCoreException(String message) {
		return new CoreException(status(IStatus.ERROR, message, null));
	}
}
