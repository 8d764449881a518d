/*
 * Status dialog that lets the user pick an adapter installation package file for a device. The
 * Install Firmware button is enabled only while the path text is non-empty. Browse opens a file
 * chooser that starts in the folder of the current path, or in the device's secure firmware
 * directory when the field is empty. On OK the text is copied into filePath, which getFilePath
 * returns afterwards, and which is null if the dialog was cancelled.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeFirmwareDialog  extends StatusDialog {

	private Button installButton;
	private Text fileText;
	private String filePath;
	private IDevice device;

	public ChangeFirmwareDialog(Shell parent, IDevice device) {
		super(parent);
		this.device = device;
		setTitle("Change Secure Firmware");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void okPressed() {
		// The text is read before super.okPressed closes the dialog, because the widget cannot be
		// read after it is disposed.
		this.filePath = fileText.getText();
		super.okPressed();
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite rootComposite = (Composite)super.createDialogArea(parent);
		GridLayoutFactory.fillDefaults().applyTo(rootComposite);
		GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(rootComposite);
		
		// Primary composite
		String fileTooltip = "Select the adapter installation package";
		Label fileLabel = new Label(rootComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(fileLabel);
		fileLabel.setText("Installation Package");
		fileLabel.setToolTipText(fileTooltip);
		
		Composite composite = new Composite(rootComposite, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(composite);
		
		fileText = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(fileText);
		fileText.setToolTipText(fileTooltip);
		fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// installButton is created later in createButtonsForButtonBar, so this listener
				// relies on edits happening only after the button bar exists.
				installButton.setEnabled(!fileText.getText().isEmpty());
			}
		});

		Button browseButton = new Button(composite, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(browseButton);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
				dialog.setText("Select File");

				String currentPath = fileText.getText().trim();
				if (!currentPath.isEmpty()) {
					IPath path = new Path(currentPath);
					
					// If the typed path does not exist, no filter path is set and the chooser
					// opens in its default folder.
					if (path.toFile().exists()) {
						dialog.setFilterPath(path.removeLastSegments(1).toOSString());
					}
				} else {
				
					try {
						IPath dir = FirmwareUtils.getSEFirmwareDirectory(device);
						if (dir != null) {
							// A missing firmware directory falls back one level to its parent,
							// which is not checked for existence.
							if (!dir.toFile().exists()) {
								dir = dir.removeLastSegments(1);
							}
							dialog.setFilterPath(dir.toOSString());
						}
					} catch (IOException e1) {
						// A failure to resolve the directory is logged and the chooser opens
						// without a start folder.
						Activator.reporter.logException(e1);
					}
				}

				// The default firmware extension is offered first, so it is the initial filter,
				// with all files as the alternative.
				dialog.setFilterExtensions(new String[] {"*" + FirmwareUtils.SE_FIRMWARE_DEFAULT_EXTENSION, "*.*"});

				String selected = dialog.open();
				if(selected != null) {
					fileText.setText(selected);
				}
			}
		});

		return composite;
	}
	

	protected void createButtonsForButtonBar(Composite parent) {
		installButton = createButton(parent, IDialogConstants.OK_ID, "Install Firmware", true);
		// Disabled at first because the path text starts empty; the modify listener enables it
		// later.
		installButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	} 
}
