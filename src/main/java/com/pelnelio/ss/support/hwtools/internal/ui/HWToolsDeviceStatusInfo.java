/*
 * Builds a four-row device details panel showing the debug mode, the adapter firmware version and
 * the SE firmware version, each with a link that performs an action. createComposite must run
 * before init, because init takes the shell and parent from the debugMode label and writes into
 * the widgets that createComposite made. init fills the adapter row at once and starts
 * asynchronous lookups for the debug mode and the SE version. Their callbacks move to the UI
 * thread with asyncExec, check for disposal, set the text and lay the panel out again. Each
 * firmware link stores a LinkState when its text is set, and its click handler switches on that
 * state to download, install or open a configuration view or file chooser.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.content.ui.AssetUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.ui.config.DeviceConfigurationDialog;
import com.pelnelio.ss.platform.api.launcher.ui.IDeviceDetailsUI;
import com.pelnelio.ss.platform.performance.recording.LoggingFeature;
import com.pelnelio.ss.platform.performance.recording.StopWatch;
import com.pelnelio.ss.platform.performance.recording.rcp.PerformanceManager;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.ui.internationalization.Messages;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

/**
 * Provides a {@link Composite} that displays the details of a supported device such as information not
 * directly available in the core model. 
 * @see IDeviceDetailsUI
 * 
 */
public class HWToolsDeviceStatusInfo implements IDeviceDetailsUI
{
	/* UI elements */
	private Composite rootContainer;
	
	/**
	 * Device shown by the panel, set by init and used by every link handler and by the file
	 * chooser, so they all act on the device from the last init call.
	 */
	private IDevice device;
	
	private Label debugMode;
	
	private Label firmwareVersion;
	private Link firmwareLink;
	/**
	 * Action chosen when the adapter row was last filled; firmwareLinkSelected switches on it, so
	 * a click does what the link text last offered.
	 */
	private LinkState firmwareLinkState;
	private Link changelogLink;
	/**
	 * Changelog found by init when an adapter update is available, otherwise null; changelogLink
	 * opens it only when it is non-null.
	 */
	private File changelog;
	
	/**
	 * These four SE controls are shown only when canUpdateSEFirmware holds for the device; initSE
	 * sets their visibility together.
	 */
	private Label seFirmwareVersionLabel, seFirmwareVersion;
	private Link seFirmwareLink;
	private LinkState seFirmwareLinkState;
	private Link seChangelogLink;
	/**
	 * Set on the UI thread by initSE's callback when an SE update is available; seChangelogLink
	 * opens it.
	 */
	private File seChangelog;
	
	/**Name of the style used by the default composite instance. */
	public static final String CSS_DEVICE_STATUS_LABEL = "DeviceStatusLabel";

	/**
	 * Fills the debug mode row asynchronously and the adapter row synchronously, then passes the
	 * SE row to initSE. The stopwatch brackets the whole call for performance logging.
	 * firmwareLinkSelected calls this again after a download, and each call reads every value
	 * again.
	 */
	@Override
	public void init(IDevice device) {
		StopWatch sw = PerformanceManager.INSTANCE.logStart(LoggingFeature.ALL, "HWToolsDeviceStatusInfo.init", null);
		this.device = device;
		
		// Cleared so that a changelog from an earlier call can't be opened when the new state
		// offers no update.
		changelog = null;
		
		// Captured before the request so the callback can check for disposal and find the display,
		// and then move every widget access to the UI thread with asyncExec.
		final Shell shell = debugMode.getShell();
		final Composite parent = debugMode.getParent();
		boolean asyncStarted = AdapterUtils.getDebugModeInfoAsync(device, new IObjectConsumer<AdapterUtils.DebugModeInfo>() {
			@Override
			public void accept(final AdapterUtils.DebugModeInfo dbgInfo) {
				// A disposed or missing shell means the panel closed before the result arrived, so
				// the result is dropped.
				if ((shell == null) || shell.isDisposed()) {
					return;
				}
				
				Display display = shell.getDisplay();
				if( display == null ) return;
				// Disposal is checked again inside the Runnable because the panel can close
				// between scheduling and running.
				display.asyncExec(() -> {
					if (parent.isDisposed() || debugMode.isDisposed()) {
						return;
					}
				
					String currentModeStr;
					
					
					// A null result and a null mode both show as Unknown.
					if(dbgInfo == null || dbgInfo.currentDebugMode == null) {
						currentModeStr = "Unknown";
					} else {
						currentModeStr = dbgInfo.currentDebugMode.toString();
					}
					
					debugMode.setText(currentModeStr);
			
					// Lays out the descendants as well, so the label gets room for its new text.
					parent.layout(true, true);
				});
			}
		});
		
		// When the call returns false, the placeholder is set here. Any result delivered through
		// asyncExec runs later, so it replaces this text.
		if(!asyncStarted) {
			debugMode.setText("Retrieving...");
		}
		
		String firmwareVersionText = AdapterUtils.getFirmwareVersionString(device);
		// A null version string shows as Unknown.
		firmwareVersion.setText((firmwareVersionText != null) ? firmwareVersionText : "Unknown");
		
		URI firmwareAssetUri = FirmwareUtils.getAdapterFirmwareAssetURI(device);
	
		// Four cases are checked in order: no asset URI, no local directory, update available, or
		// up to date. Each sets both the link text and the LinkState that the click handler acts
		// on.
		if( firmwareAssetUri == null) {
			firmwareLinkState = LinkState.NO_FIRMWARE;
			firmwareLink.setText("No adapter firmware directory specified.");
		} else if( !FirmwareUtils.hasLocalAdapterFirmwareDirectory(device)) {
			firmwareLinkState = LinkState.NO_FIRMWARE;
			
			firmwareLink.setText("No local adapter firmware available.  <a>Download</a>");
			firmwareLink.setToolTipText(firmwareAssetUri.toString());
		} else if (FirmwareUtils.firmwareUpdateAvailable(device)) {
			firmwareLinkState = LinkState.UPDATE_AVAILABLE;
			firmwareLink.setText("Updated adapter firmware available.  <a>Install</a>");
			firmwareLink.setToolTipText(firmwareAssetUri.toString());
			// The changelog link gets anchor text only when a changelog file is found.
			changelog = FirmwareUtils.getFirmwareChangeLog(firmwareAssetUri);
			
			if( changelog != null) {
				changelogLink.setText("<a>(changelog)</a>");
				changelogLink.setToolTipText(changelog.getAbsolutePath());
			}
		} else {
			firmwareLinkState = LinkState.UP_TO_DATE;
			firmwareLink.setText("<a>Change</a>");
		}
		initSE(device);
		PerformanceManager.INSTANCE.logEnd(sw);
	}
	
	/**
	 * Shows or hides a control and sets the exclude flag on its GridData, so a hidden control
	 * takes no grid cell. Null or disposed controls are ignored, and so is layout data that is not
	 * GridData.
	 */
	private void showControl(Control c, boolean show) {
		if((c == null) || c.isDisposed()) {
			return;
		}
		
		c.setVisible(show);
		Object ld = c.getLayoutData();
		if(ld != null && ld instanceof GridData) {
			((GridData)ld).exclude = !show;
			c.setLayoutData(ld);
		}
	}
	
	/* Following a similar pattern to above, but asynchronous in this case. */
	private void initSE(IDevice device) {
		// The predicate tests the lowercased Class.toString() of each candidate, which includes
		// the "class " prefix and the full package name, so "dci" matches anywhere in that text.
		final boolean canUpdateSEFirmware = FirmwareUtils.canUpdateSEFirmware(device, fw -> fw.getClass().toString().toLowerCase().contains("dci"));
		
		// All four SE controls share one visibility, so the row appears or disappears as a unit.
		showControl(seFirmwareVersionLabel, canUpdateSEFirmware);
		showControl(seFirmwareVersion, canUpdateSEFirmware);
		showControl(seFirmwareLink, canUpdateSEFirmware);
		showControl(seChangelogLink, canUpdateSEFirmware);
		
		// When SE firmware can't be updated, the row stays hidden and no version lookup starts.
		if( !canUpdateSEFirmware) {
			return;
		}
		
		FirmwareUtils.getSEFirmwareVersion(device, new IObjectConsumer<Version>() {
			@Override
			public void accept(Version seFirmwareVer) {
				// Results that arrive after the label or its display is disposed are dropped.
				if((seFirmwareVersion == null) || seFirmwareVersion.isDisposed() ||
						(seFirmwareVersion.getDisplay() == null) || seFirmwareVersion.getDisplay().isDisposed()) {
					return;
				}

				// Converted to text before scheduling. The Version itself is still used below for
				// the update check.
				final String seFirmwareVersionText = (seFirmwareVer == null) ? null : seFirmwareVer.toString();
				
				seFirmwareVersion.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if ((seFirmwareVersion == null) || seFirmwareVersion.isDisposed()) {
							return;
						}

						// For an unknown version, shows a localized message with its tooltip
						// wrapped at 60 characters per line, and leaves the link text and
						// seFirmwareLinkState as they were.
						if(seFirmwareVersionText == null) {
							seFirmwareVersion.setText(Messages.getString("HWToolsDeviceStatusInfo_UnknownSEFirmwareVersion"));
							seFirmwareVersion.setToolTipText(TextUtils.breakIntoLinesWithNewLineEnding(Messages.getString("HWToolsDeviceStatusInfo_UnknownSEFirmwareVersionToolTip"), 60));
						} else {
							seFirmwareVersion.setText(seFirmwareVersionText);
							// Clears a tooltip left by an earlier unknown-version result.
							seFirmwareVersion.setToolTipText("");

							URI seFirmwareAssetUri = FirmwareUtils.getSEFirmwareAssetURI(device);
							// One-element array used as an out parameter.
							// firmwareSEUpdateAvailable may store the newest available version in
							// slot 0, which otherwise stays null.
							Version latestVersion[] = new Version[1];

							// Same four cases in the same order as the adapter row in init.
							if( seFirmwareAssetUri == null) {
								seFirmwareLinkState = LinkState.NO_FIRMWARE;
								seFirmwareLink.setText("No secure firmware directory specified.");
							} else if(!FirmwareUtils.hasLocalSEFirmwareDirectory(device)) {
								seFirmwareLinkState = LinkState.NO_FIRMWARE;
								seFirmwareLink.setText("No local secure firmware available.  <a>Download</a>");
								seFirmwareLink.setToolTipText(seFirmwareAssetUri.toString());
							} else if(FirmwareUtils.firmwareSEUpdateAvailable(device, seFirmwareVer, latestVersion)) {
								seFirmwareLinkState = LinkState.UPDATE_AVAILABLE;
								File latestFwVersion = null;
								// The tooltip starts as the asset URI and is replaced by the
								// package path when a package is found; if the lookup fails, the
								// URI stays.
								String updateToolTip = seFirmwareAssetUri.toString();
								
								try {
									latestFwVersion = FirmwareUtils.getLatestSEFirmwarePackage(device);
									if( latestFwVersion != null ) {
										updateToolTip = latestFwVersion.getAbsolutePath();
									}
								} catch (IOException e) {
								} catch (CoreException e) {}
								
								// With a known version the text names it: a latestVersion[0] of
								// 2.1.0 gives "Firmware v2.1.0 available.  Install".
								if( latestVersion[0] == null ) {
									// Version of the available update is unknown
									seFirmwareLink.setText("Updated secure firmware available.  <a>Install</a>");
									seFirmwareLink.setToolTipText(updateToolTip);
								} else {
									seFirmwareLink.setText("Firmware v" + latestVersion[0].toString() + " available.  <a>Install</a>");
									seFirmwareLink.setToolTipText(updateToolTip);
								}
								
								seChangelog = FirmwareUtils.getSEFirmwareChangeLog(seFirmwareAssetUri);
								
								if(seChangelog != null) {
									seChangelogLink.setText("<a>(changelog)</a>");
									seChangelogLink.setToolTipText(seChangelog.getAbsolutePath());
								}
							} else {
								seFirmwareLinkState = LinkState.UP_TO_DATE;
								seFirmwareLink.setText("<a>Change</a>");
							}
						}

						// rootContainer is the parent given to createComposite; laying it out
						// again lets the SE row's new text fit.
						if(rootContainer != null && !rootContainer.isDisposed()) {
							rootContainer.layout(true, true);
						}
					}
				});
			}
		});
		
		// Set after the request is made. The result arrives through asyncExec, which runs later on
		// the UI thread, so the result replaces this placeholder.
		seFirmwareVersion.setText("Retrieving...");
	}

	/**
	 * Creates the rows in order, four widgets each: caption, value, action link and changelog
	 * link, with an empty label in the debug mode row. GridLayout places children by creation
	 * order, so the order of the calls builds the rows. The value fields stay empty until init
	 * runs. parent is kept as rootContainer for the relayout after SE results arrive.
	 */
	@Override
	public Composite createComposite(final Composite parent) {
		StopWatch sw = PerformanceManager.INSTANCE.logStart(LoggingFeature.ALL, "HWToolsDeviceStatusInfo.createComposite", null);
		rootContainer = parent;

		Composite composite = new Composite(parent, SWT.NONE);
		// Key read by the e4 CSS engine to give this composite its style class.
		composite.setData("org.eclipse.e4.ui.css.CssClassName", CSS_DEVICE_STATUS_LABEL);
		GridLayoutFactory.fillDefaults().numColumns(4).extendedMargins(5, 5, 2, 2).spacing(8, 2).applyTo(composite);
		GridDataFactory.fillDefaults().applyTo(composite);

		Label debugModeLabel = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(debugModeLabel);
		debugModeLabel.setText("Debug Mode:");
		
		debugMode = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(debugMode);
		
		Link changeDebugModeLink = new Link(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(changeDebugModeLink);
		changeDebugModeLink.setText("<a>Change</a>");
		changeDebugModeLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openAdapterConfig(parent.getShell());
			}
		});
		
		// Fills the fourth column of the debug mode row
		new Label(composite, SWT.NONE);
		
		Label firmwareVersionLabel = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(firmwareVersionLabel);
		firmwareVersionLabel.setText("Adapter Firmware Version:");
		
		firmwareVersion = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(firmwareVersion);
		
		firmwareLink = new Link(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(firmwareLink);
		firmwareLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				firmwareLinkSelected(parent.getShell());
			}
		});
		

		changelogLink = new Link(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(changelogLink);
		changelogLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// changelog is null unless init found one, so a click then does nothing.
				if( changelog != null) {
					Program.launch(changelog.getAbsolutePath());
				}
			}
		});
		

		seFirmwareVersionLabel = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(seFirmwareVersionLabel);
		seFirmwareVersionLabel.setText("Secure Firmware Version:");
		
		seFirmwareVersion = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(seFirmwareVersion);
		
		seFirmwareLink = new Link(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(seFirmwareLink);
		seFirmwareLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				seFirmwareLinkSelected(parent.getShell());
			}
		});
		
		seChangelogLink = new Link(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(seChangelogLink);
		seChangelogLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if( seChangelog != null) {
					Program.launch(seChangelog.getAbsolutePath());
				}
			}
		});
		
		
		PerformanceManager.INSTANCE.logEnd(sw);
		return composite;
	}
	
	/**
	 * Acts on the state from the last init. NO_FIRMWARE downloads the asset and runs init again to
	 * refresh the panel. UPDATE_AVAILABLE installs the newest local package. Any other state opens
	 * the adapter configuration.
	 */
	private void firmwareLinkSelected(Shell shell) {
		switch( firmwareLinkState ) {
		case NO_FIRMWARE:
			URI uri = FirmwareUtils.getAdapterFirmwareAssetURI(device);
			
			// A null URI matches the "no directory" text, which has no anchor, and no download is
			// attempted.
			if( uri != null ) {
				try {
					AssetUtils.resolveAssetSynchronously(uri, false, null);
					init(device);
				} catch (Exception e) {
					Activator.reporter.logAndShowError("Failed to download firmware " + uri.toString(), e);
				}
			}
			
			break;
		case UPDATE_AVAILABLE:
			IPath file;
			
			try {
				// Any failure to locate the package is reported and ends the handler before
				// updateFirmware.
				file = FirmwareUtils.getLatestAdapterFirmwarePackage(device);
			} catch (Exception e) {
				Activator.reporter.logAndShowError("Failed to locate local adapter firmware image", e);
				
				return;
			}
			
			FirmwareUtils.updateFirmware(device, file);
			break;
		default:
			openAdapterConfig(shell);
		}
	}
	
	/**
	 * Brings the device view forward in the active page, then opens the configuration dialog for
	 * this device with the label from HWToolsAdapterConfigurator. A failure to show the view is
	 * only logged, so the dialog still opens.
	 */
	private void openAdapterConfig(Shell shell) {
		try {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
			IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
			activePage.showView("com.pelnelio.ss.platform.internal.api.device.ui.DeviceView", null, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			Activator.reporter.logException(e);
		}
		DeviceConfigurationDialog.open(shell, device, HWToolsAdapterConfigurator.getLabel());
	}

	/**
	 * Follows firmwareLinkSelected for the SE row, with three differences: after a download it
	 * refreshes only the SE row, it asks for confirmation before installing, and UP_TO_DATE opens
	 * a file chooser dialog.
	 */
	private void seFirmwareLinkSelected(Shell shell) {
		switch( seFirmwareLinkState ) {
		case NO_FIRMWARE:
			URI uri = FirmwareUtils.getSEFirmwareAssetURI(device);
			
			if( uri != null ) {
				try {
					AssetUtils.resolveAssetSynchronously(uri, false, null);
					initSE(device);
				} catch (Exception e) {
					Activator.reporter.logAndShowError("Failed to download firmware " + uri.toString(), e);
				}
			}
			
			break;
		case UPDATE_AVAILABLE:
			IPath file;
			
			try {
				// A null package makes getAbsolutePath throw, and that is reported the same way as
				// a lookup failure.
				file = new Path(FirmwareUtils.getLatestSEFirmwarePackage(device).getAbsolutePath());
			} catch (Exception e) {
				Activator.reporter.logAndShowError("Failed to locate local secure firmware image", e);
				
				return;
			}

			// openQuestion returns true only for Yes, so closing the question also skips the
			// update.
			boolean shouldContinue = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Warning","All user code will be erased from your device. Continue?");
			if(shouldContinue){
				FirmwareUtils.updateSEFirmware(device, file);
			}
			
			break;
		default:
			openSecureElementConfig(shell);
		}
	}
	
	/**
	 * Lets the user pick a package file and installs it on OK; Cancel does nothing.
	 */
	private void openSecureElementConfig(Shell shell) {
		ChangeFirmwareDialog cfd = new ChangeFirmwareDialog(shell);

		if(cfd.open() == Window.OK) {
			FirmwareUtils.updateSEFirmware(device, new Path(cfd.getFilePath()));
		}
	}
	
	/**
	 * Action a firmware link performs when clicked, recorded when its text is set.
	 */
	private enum LinkState {
		NO_FIRMWARE, UPDATE_AVAILABLE, UP_TO_DATE
	}
	
	private class ChangeFirmwareDialog extends StatusDialog {
		private Button installButton;
		private Text fileText;
		private String filePath;

		public ChangeFirmwareDialog(Shell parent) {
			super(parent);
			this.setTitle("Change Secure Firmware");
		}
		
		@Override
		protected boolean isResizable() {
			return true;
		}
		
		/**
		 * The path is copied before super.okPressed closes the dialog, so getFilePath can still
		 * return it afterwards.
		 */
		@Override
		protected void okPressed() {
			filePath = fileText.getText();
			super.okPressed();
		}
		
		public String getFilePath() {
			return filePath;
		}
		
		@Override
		protected Control createDialogArea(final Composite parent) {
			Composite rootComposite = (Composite) super.createDialogArea(parent);
			GridLayoutFactory.fillDefaults().applyTo(rootComposite);
			GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(rootComposite);

			// File name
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
				@Override
				public void modifyText(ModifyEvent e) {
					// Keeps Install disabled while the field is empty. The listener fires only on
					// edits, and createButtonsForButtonBar has created installButton by then.
					installButton.setEnabled(!fileText.getText().isEmpty());
				}
			});
			
			Button browseButton = new Button(composite, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(browseButton);
			browseButton.setText("Browse...");
			browseButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
					dialog.setText("Select File");
					
					// Chooses the starting folder. An existing typed file such as /fw/pkg.bin
					// starts in /fw. With an empty field it starts in the SE firmware directory,
					// or in that directory's parent if the directory doesn't exist.
					String currentPath = fileText.getText().trim();

					if( !currentPath.isEmpty()) {
						IPath path = new Path(currentPath);
						
						if(path.toFile().exists() ) {
							dialog.setFilterPath(path.removeLastSegments(1).toOSString());
						}
					} else {
						try {
							IPath dir = FirmwareUtils.getSEFirmwareDirectory(device);
							
							if( dir != null) {
								if(!dir.toFile().exists()) {
									dir = dir.removeLastSegments(1);
								}
								dialog.setFilterPath(dir.toOSString());
							}
						} catch (IOException e1) {
							Activator.reporter.logException(e1);
						}
					}
					
					
					// The first filter lists files with the default SE extension, the second lists
					// every file.
					dialog.setFilterExtensions(new String[] { "*" + FirmwareUtils.SE_FIRMWARE_DEFAULT_EXTENSION, "*.*" });
					String selected = dialog.open();
					
					// A null result means the chooser was cancelled, so the field keeps its text.
					if(selected != null) {
						fileText.setText(selected);
					}
				}
			});
			
			return composite;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			installButton = createButton(parent, IDialogConstants.OK_ID, "Install Firmware", true);
			// Disabled until the field has text, so OK can't return an empty path.
			installButton.setEnabled(false);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}
}
