/*
 * A JFace question dialog offering a firmware update with Yes and No buttons. Below the message it
 * lists the current and new versions. When the given change log file exists, it adds a link that
 * opens that file in the workbench's external browser. The versions and the change log are kept
 * from construction and read only when the custom area is built.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import java.io.File;
import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

/**
 * Dialog shown to user when an firmware update is available on an 
 * updatable device.
 */
public class FirmwareUpdateDialog extends MessageDialog {

	private static final String TITLE = "Adapter Update Available";
	private static final String MESSAGE = "A new adapter firmware package is available.  Would you like to install it now?";

	private Version currentVersion;
	private Version latestVersion;
	private File changelog;

	public FirmwareUpdateDialog(Shell parentShell, Version currentVersion, Version latestVersion, File changelog) {
		// Yes sits at button index 0 and is also the default, so open() returning 0 means the user
		// accepted.
		super(parentShell, TITLE, null, MESSAGE, MessageDialog.QUESTION, new String[] {"Yes", "No"}, 0);
		this.currentVersion = currentVersion;
		this.latestVersion = latestVersion;
		this.changelog = changelog;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		// Two columns pair each caption label with its value label in the same row.
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(area);
		GridDataFactory.fillDefaults().applyTo(area);
		Label currentVersionLabel = new Label(area, SWT.NONE);
		currentVersionLabel.setText("Current version:");
		Label currentVersionValue = new Label(area, SWT.NONE);
		// Both versions must be non-null by the time the area is built, because toString is called
		// on them directly.
		currentVersionValue.setText(currentVersion.toString());
		
		Label newVersionLabel = new Label(area, SWT.NONE);
		newVersionLabel.setText("New version:");
		Label newVersionValue = new Label(area, SWT.NONE);
		newVersionValue.setText(latestVersion.toString());
		
		// The existence check runs only when the area is built, so a file deleted afterwards would
		// still have a link.
		if (changelog != null && changelog.exists()) {
			Link changelogLink = new Link(area, SWT.NONE);
			changelogLink.setText("<a>View changelog</a>");
			changelogLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL("file://" + changelog.getAbsolutePath()));
					} 
					catch (Exception e1) {
						Activator.reporter.logAndShowError("Failed to open external web browser", e1);
					}
				}
			});
		}
		
		// The returned composite is placed beneath the dialog's message text.
		return area;
	}
}
