/* Stand-in for the IDE platform: opening files with the system's program. */
package com.pelnelio.ss.platform.api.rcp.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public final class PlatformUtils {

	private PlatformUtils() {
	}

	/**
	 * Opens the file with its system program, later on the UI thread; safe from any thread. Without
	 * such a program (no desktop, e.g. under Xvfb) a text file is shown in a dialog.
	 */
	public static void programLaunchAsync(String fileName) {
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			if (!Program.launch(fileName)) {
				try {
					File file = new File(fileName);
					MessageDialog.openInformation(display.getActiveShell(), file.getName(), Files.readString(file.toPath()));
				} catch (IOException e) {
					System.err.println("Cannot open " + fileName + ": " + e);
				}
			}
		});
	}
}
