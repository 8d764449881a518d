/*
 * Builds a device configuration page that reads, sets and auto-sets a CTune value on an attached
 * adapter by running APack function jobs, and offers a firmware update when the adapter firmware
 * is older than a supported minimum. init records the device and classifies its firmware by the
 * prefix of its asset file name. fillUI then builds the widgets, decides whether the update panel
 * is shown, and may start a read at once. Every get, set and autoset call goes through
 * runCTuneApackCmd, whose job listeners move back onto the UI thread to update the status label,
 * and a finished set or autoset triggers a fresh read. Device manager callbacks clear theDevice
 * when it is unplugged and restore it when a device with the same unique id returns; the listener
 * is removed when the page's container is disposed.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.PartCompatibility;
import com.pelnelio.ss.platform.api.descriptor.core.compatibility.ICompatibilityQuery;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.core.IDeviceManagerListener;
import com.pelnelio.ss.platform.api.device.ui.config.IDeviceConfigurator;
import com.pelnelio.ss.platform.api.device.ui.config.IDeviceConfiguratorListener;
import com.pelnelio.ss.platform.api.rcp.ui.ColorConstants;
import com.pelnelio.ss.platform.api.rcp.ui.FontUtils;
import com.pelnelio.ss.platform.api.rcp.ui.IImageContainer;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.ui.internationalization.Messages;
import com.pelnelio.ss.support.mcu.api.cryptoprofile.core.CryptoProfile;
import com.pelnelio.ss.support.mcu.api.part.core.secure.SecurePartUtils;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

/**
 * Implements the device manager listener interface so that the same instance, registered in init,
 * can follow its device being unplugged and plugged back in.
 */
public class CTuneConfigurator implements IDeviceConfigurator, IDeviceManagerListener {
	
	/**
	 * Maximum characters per line when button tooltips are broken into lines by setToolTipText.
	 */
	private static final int DEFAULT_MAX_TOOLTIP_LEN = 60;

	/**
	 * Firmware asset file name prefixes; isWstkFirmware and isTBSenseFirmware test the asset file
	 * name with startsWith against these.
	 */
	public static final String WSTK_FW_TYPE_STR = "S1015B";
	public static final String TBSENSE_FW_TYPE_STR = "S1015C";
	/**
	 * Lower bounds checked by fwVersionSupportsCTune with Version.compareTo, so for WSTK firmware
	 * 1.3.4 passes (compareTo is 0) and 1.3.3 fails (compareTo is negative).
	 */
	public static final Version MIN_SUPPORTED_WSTK_FW_VERSION = new Version(1,3,4);
	public static final Version MIN_SUPPORTED_TBSENSE_FW_VERSION = new Version(1,3,1);
	/**
	 * The firmware update worker thread sleeps for this long between flashing and refreshing the
	 * page, so the wait happens off the UI thread.
	 */
	public static final long FW_UPDATE_DELAY_MS = 2000; // how long to pause in ms before updating UI after a fw update
	
	public final static String APACK_CTUNE_GET_FNAME = "ctune get";
	public final static String APACK_CTUNE_AUTOSET_FNAME = "ctune autoset";
	public final static String APACK_CTUNE_SET_FNAME = "ctune set";
	/**
	 * Grammar handed to PartCompatibility.fromGrammar; isUsable matches the device's target part
	 * id against it.
	 */
	private static final String PART_COMPAT_GRAMMAR_STR = "mcu.arm.e[fz]r32.*";

	/**
	 * Built once in the constructor and only read afterwards; isUsable still checks it for null.
	 */
	private ICompatibilityQuery<IPartDescriptor> partCompatQuery;
	
	/**
	 * The device every command acts on; deviceRemoved sets it to null while unplugged, and
	 * oldDevice then holds the removed instance so deviceAdded can recognise it by unique id.
	 */
	private IDevice theDevice;
	private IDevice oldDevice;
	
	/**
	 * Set by init from the firmware file name; at most one of these is true, and they choose the
	 * minimum version and the text shown in the update panel.
	 */
	private boolean isWstkFirmware = false;
	private boolean isTBSenseFirmware = false;
	
	private Composite content;
	private ScrolledComposite scrolledComp;
	private Text setCTuneText;
	private Text showCTuneText;
	private Button refreshCTuneButton;
	private CLabel statusLabel;
	private Color defaultStatusColor;
	private Label instructions;
	
	private Composite updateComp;
	private Composite showComp;
	private Button dontAskButton;
	private Button setApplyCTuneButton;
	private Button autosetCTuneButton;
	/**
	 * Panel holding the firmware error text and the update button; showUpdateFwUI hides it through
	 * GridData.exclude so it takes no space.
	 */
	private Composite updateFwGroup;
	
	
	/**
	 * Wraps the single grammar string in a list because PartCompatibility.fromGrammar takes a
	 * list.
	 */
	public CTuneConfigurator() {
		List<String> partCompatList = new ArrayList<String>();
		partCompatList.add(PART_COMPAT_GRAMMAR_STR);
		partCompatQuery = PartCompatibility.fromGrammar(partCompatList);
	}

	// get just the filename part of the FW asset for the give device
	private String getDeviceFirmwareName(IDevice device) {
		// Returns null for a null device, a device with no firmware asset URI, or a URI path with
		// no segments; otherwise the last segment, so a path "/dir/sub/name.ext" yields
		// "name.ext".
		if (device == null) {	
			return null;
		}
		URI fwURI = FirmwareUtils.getAdapterFirmwareAssetURI(device);
		if (fwURI == null) {
			return null;
		}
		String fwPathStr = fwURI.getPath();
		Path fwPath = new Path(fwPathStr);
		if (fwPath.segmentCount() == 0) {
			return null;
		}
		return fwPath.segment(fwPath.segmentCount()-1);
	}
	 
	/**
	 * False when no firmware file name can be found, so an unknown firmware never counts as WSTK.
	 */
	private boolean isWstkFirmware(IDevice device) {
		String fwName = getDeviceFirmwareName(device);
		if (fwName == null) {
			return false;
		}
		return fwName.startsWith(WSTK_FW_TYPE_STR);
	}
	
	private boolean isTBSenseFirmware(IDevice device) {
		String fwName = getDeviceFirmwareName(device);
		if (fwName == null) {
			return false;
		}
		return fwName.startsWith(TBSENSE_FW_TYPE_STR);
	}

	// true if the device's firmware is a CTune version and version is >= minimum supported version
	private boolean fwVersionSupportsCTune(IDevice device) {
		// Chooses the minimum from the isWstkFirmware and isTBSenseFirmware flags set by init
		// rather than from the passed device's file name, so when neither flag is set, or the
		// version is unknown, the result is false.
		if (device == null) {	
			return false;
		}
		Version bcfwVer = AdapterUtils.getFirmwareVersion(device);
		boolean versionGood = false;
		if (bcfwVer != null)  {
			Version minVersion = null;
			if (isWstkFirmware) {
				minVersion = MIN_SUPPORTED_WSTK_FW_VERSION;
			} else if (isTBSenseFirmware) {
				minVersion = MIN_SUPPORTED_TBSENSE_FW_VERSION;
			}
			if (minVersion != null) {
				versionGood = bcfwVer.compareTo(minVersion) >= 0;
			}
		}
		return versionGood;
	}
	
	/**
	 * Gives "unknown" when neither flag is set; this string is shown in the firmware error
	 * message.
	 */
	private String getMinFirmwareVersion() {
		String minVersionStr = "unknown";
		if (isTBSenseFirmware) {
			minVersionStr = MIN_SUPPORTED_TBSENSE_FW_VERSION.toString();
		} else if (isWstkFirmware) {
			minVersionStr = MIN_SUPPORTED_WSTK_FW_VERSION.toString();
		}
		return minVersionStr;
	}
	

	/**
	 * TBSense firmware is rejected outright; WSTK firmware is accepted only when the target part
	 * has a non-empty id that matches the part grammar; anything else, including a null device, is
	 * rejected.
	 */
	@Override
	public boolean isUsable(IDevice device) {
		if (device == null) {
			return false;
		}
		if (isTBSenseFirmware(device)) {
			return false;
		}
		if (isWstkFirmware(device)) {
			IPartDescriptor partDesc = device.hardware().targetPart();
			if (partCompatQuery != null && partDesc != null && !TextUtils.isEmpty(partDesc.getId())) {
				return partCompatQuery.isCompatibleWith(partDesc.getId());
			}
		}
		return false;
	}

	/**
	 * Registers for device manager events first; the matching removal is the dispose listener
	 * added in fillUI. Both flags are reset before classifying, and TBSense is tested first, so at
	 * most one ends up true.
	 */
	@Override
	public void init(IDeviceConfiguratorListener listener, IDevice device) {
		DeviceManager.instance().addDeviceManagerListener(this);
		this.theDevice = device;
		isTBSenseFirmware = false;
		isWstkFirmware = false;
		if (isTBSenseFirmware(device))
		{
			isTBSenseFirmware = true;
		} else if (this.isWstkFirmware(device)) {
			isWstkFirmware = true;
		}
	}
	
	/**
	 * Walks up through every ancestor, not just the direct parent, and returns null when no
	 * CTabFolder encloses the container.
	 */
	private  CTabFolder findParentTabFolder(Composite c) {
		Composite parent = c.getParent();
		while (parent != null) {
			if (parent instanceof CTabFolder) {
				return (CTabFolder) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	@Override
	public void fillUI(final Composite container) {

		// Unregistering on dispose pairs with the registration in init so the closed page stops
		// receiving device events.
		container.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				DeviceManager.instance().removeDeviceManagerListener(CTuneConfigurator.this);
			}
		});

		// When the tab that holds this page is selected again, the firmware check and, if allowed,
		// the CTune read are repeated, so a device that changed while another tab was shown is
		// picked up.
		CTabFolder tabFolder = findParentTabFolder(container);
		if (tabFolder != null) {
			tabFolder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (e.item != null && e.item instanceof CTabItem) {
						if (((CTabItem) e.item).getControl() == container) {
							updateFwVersionState(fwVersionSupportsCTune(theDevice),SecurePartUtils.allowBackgroundCommands(theDevice));
						}
					}
				}
			});

		}
		
		// Background commands being disallowed stops the automatic read at the end of this method
		// and adds the secure part warning to the instructions.
		boolean enableBackgroundCheck = SecurePartUtils.allowBackgroundCommands(theDevice);
		boolean fwUpdateRequired = !fwVersionSupportsCTune(theDevice);
		
		// May be null; createUpdateFwUI then shows "?" as the current version.
		Version bcfwVer = AdapterUtils.getFirmwareVersion(theDevice);

		container.setLayout(new GridLayout(1, false));
		scrolledComp = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(scrolledComp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(scrolledComp);

		content = new Composite(scrolledComp, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(content);
		createUpdateFwUI(content, bcfwVer);
		// Must follow createUpdateFwUI, since showUpdateFwUI does nothing while updateFwGroup is
		// still null.
		showUpdateFwUI(fwUpdateRequired);
		
		createInstructionsUI(content, enableBackgroundCheck);

		createShowCTuneValueUI(content);
		createUpdateCTuneValueUI(content);

		dontAskButton = new Button(content, SWT.CHECK);
		dontAskButton.setText(Messages.getString("CTuneConfigurator_DontAskMessage"));
		// The checkbox starts from the persisted setting only; the session-only flag held by
		// Activator is not reflected here.
		dontAskButton.setSelection(isCTunePromptPermanentlyDisabled(theDevice));
		dontAskButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// theDevice is null while the device is unplugged, and the checkbox change is then
				// dropped rather than stored.
				if (theDevice == null ) {
					return;
				}
				setCTunePromptPermanentlyDisabled(theDevice, dontAskButton.getSelection());
			}
		});

		createStatusUI(content); 

		// Expanding in both directions with the content size set lets the scrolled area stretch to
		// the page and scroll once the page is smaller than the content.
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		scrolledComp.setContent(content);
		scrolledComp.setSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Buttons, the set field, the checkbox and the read-only value field are all disabled
		// together while a firmware update is needed.
		enableCTuneButtons(!fwUpdateRequired,true);
		
		// When background commands are disallowed, no read is started here and the value stays
		// blank until the user presses a button.
		if (!fwUpdateRequired  && enableBackgroundCheck) {
			// check status right away if feature is usable
			checkCTuneStatus(container.getShell(), theDevice);
		}
	}

	/**
	 * Checks the status CTune UI components related to CTune value 
	 * @param shell shell of the configurator UI
	 * @param device to check the CTune on
	 */
	public void checkCTuneStatus(final Shell shell, final IDevice device) {
		// Clearing both fields first keeps a previous value from showing while the new read job
		// runs.
		setCTuneText.setText("");
		showCTuneText.setText("");
		// If the 'Dont ask' box has been previously checked, perform a GET so that
		// we can display ctune info but *dont* ask the user for a CTune value.
		// If the dont ask isn't set, we go through the whole confirm dialog flow
		// if no set ctune value is currently in the EEprom.
		runGetCTuneValueJob(device, !isCTunePromptDisabled(device));
			
	}

	/**
	 * Return whether the prompt asking the user to set the CTune values is permanently disabled.
	 * @param device device to check for event prompt being disabled
	 * @return true if permanently disabled, otherwise false
	 */
	private boolean isCTunePromptPermanentlyDisabled(IDevice device) {
		// An absent settings extension or an unset Boolean both count as not disabled.
		if (device == null ) {
			return false;
		}
		CTuneDeviceSettingExtension ext = (CTuneDeviceSettingExtension) device.settings().getExtension(CTuneDeviceSettingExtension.class);
		if (ext == null) {
			return false;
		}
		Boolean b = ext.getDontAskWriteCTune();
		return b == null ? false : b;
	}
	
	/**
	 * Return whether the prompt is disabled either by session (from Activator) or permanently
	 * @param device device to check if prompt is disabled for.
	 * @return true if updates are disabled. false otherwise.
	 */
	private boolean isCTunePromptDisabled(IDevice device) {
		// The session flag kept by Activator is consulted only when the persisted flag is false,
		// so either one alone disables the prompt.
		if (device == null ) {
			return false;
		}
		boolean b = isCTunePromptPermanentlyDisabled(device);
		if (b) {
			return b;
		}
		else {
			return Activator.isCTunePromptDisabled(device);
		}
	}



	/**
	 * Always sets the session flag; when xsession is true it also persists the choice and ticks
	 * the checkbox so the page matches the stored setting.
	 */
	private void setCTunePromptDisabled(IDevice device, boolean state, boolean xsession) {
		if (device == null ) {
			return;
		}
		Activator.setCTunePromptDisabled(device, state);
		if (xsession)
		{
			setCTunePromptPermanentlyDisabled(device, state);
			if (dontAskButton != null && !dontAskButton.isDisposed()) {
				dontAskButton.setSelection(state);
			}
		}
	}

	/**
	 * Set the nag dialog prompt permanently disabled true or false depending on state parameter.
	 * @param device device to set nag prompt dialog setting for.
	 * @param state true to disable prompt, false to enable prompt
	 */
	private void setCTunePromptPermanentlyDisabled(IDevice device, boolean state) {
		// Does nothing when the device has no settings extension; otherwise the new value is saved
		// through saveState straight away.
		if (device == null ) {
			return;
		}
		CTuneDeviceSettingExtension ext = (CTuneDeviceSettingExtension) device.settings().getExtension(CTuneDeviceSettingExtension.class);
		if (ext != null) {
			ext.setDontAskWriteCTune(state);
			device.settings().saveState();
		}
	}
	

	/**
	 * Builds the panel whether or not it is needed; fillUI and updateFwVersionState decide
	 * visibility. The message takes the minimum version chosen by the init flags and the current
	 * version, or "?" when it is unknown.
	 */
	private void createUpdateFwUI(Composite parent, Version currentVersion) {
		updateFwGroup = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().applyTo(updateFwGroup);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(updateFwGroup);
		
		final StringBuilder sb = new StringBuilder();

		sb.append(MessageFormat.format(Messages.getString("CTuneConfigurator_FWErrorMessage"), getMinFirmwareVersion(),(currentVersion == null? "?" : currentVersion.toString())));

		Text updateFwText = new Text(updateFwGroup, SWT.READ_ONLY | SWT.MULTI);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).grab(true, false).span(1, 1).applyTo(updateFwText);
		updateFwText.setForeground(ColorConstants.red);
		updateFwText.setText(sb.toString());
		
		Button updateFwButton = new Button(updateFwGroup, SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).grab(false, false).span(1, 1).applyTo(updateFwButton);
		updateFwButton.setText(Messages.getString("CTuneConfigurator_UpdateFirmwareButtonLabel"));
		updateFwButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// The download and package lookup run on a new thread so the UI thread is not
				// blocked; only the flashing and the page refresh are sent back to the display.
				new Thread(new Runnable() {
					@Override
					public void run() {
						IPath file;
						try {
							// Assets are downloaded only when an update is reported as available;
							// otherwise the already available package is used.
							boolean needsUpdate = FirmwareUtils.assetUpdateAvailable(theDevice);
							if (needsUpdate)
								FirmwareUtils.downloadLatestAssets(theDevice);
							
							// Failures in locating or flashing the package are reported with their
							// own message; the outer catch covers the availability check and the
							// download.
							try {
								file = FirmwareUtils.getLatestAdapterFirmwarePackage(theDevice);
								if (file == null) {
									throw new Exception (Messages.getString("CTuneConfigurator_FirmwareFileNotFound"));
								}
	
								if (content != null && content.getDisplay()!= null) {
									// syncExec makes the worker wait for flashing to finish before
									// it sleeps; flashing is skipped if the page was closed in the
									// meantime.
									content.getDisplay().syncExec(new Runnable() {
										public void run() {
											if (content.isDisposed()) {
												return;
											}
											FirmwareUtils.updateFirmware(theDevice,file);
										}
									});
									// delay the UI update for a moment after the firmware update
									Thread.sleep(FW_UPDATE_DELAY_MS);
									// Refreshes the page as if the version were now good, which
									// hides the update panel, enables the buttons and, if allowed,
									// starts a read.
									content.getDisplay().asyncExec(new Runnable() {
										public void run() {
											updateFwVersionState(true,SecurePartUtils.allowBackgroundCommands(theDevice));
										}
									});
								}
						
							} catch (Exception ex) {
								Thread.currentThread().interrupt();
								Activator.reporter.logAndShowError(Messages.getString("CTuneConfigurator_FirmwareFileError1"), ex);
							}
						}
						catch (Exception e) {
							Thread.currentThread().interrupt();
							Activator.reporter.logAndShowError(Messages.getString("CTuneConfigurator_FirmwareDownloadError"),e);
							
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * 
	 * @param versionGood true if current firmware version is high enough to support CTune stuff, false otherwise.
	 * @param enableBackgroundCheck true if background commands are allowed on the device
	 */
	private void updateFwVersionState( boolean versionGood, boolean enableBackgroundCheck) {
		// Can run from an asyncExec after the page was closed, so a disposed content returns
		// before touching any widget.
		if (content== null || content.isDisposed()) {
			return;
		}
		clearStatusMsg();
		showUpdateFwUI(!versionGood);
		enableCTuneButtons(versionGood, true);
		if (versionGood && enableBackgroundCheck) {
			checkCTuneStatus(content.getShell(), theDevice);
		}
	}
	
	/**
	 * Hides the group and every child both through exclude, so GridLayout gives them no space, and
	 * through setVisible, then relayouts the whole content tree. Does nothing if the group's
	 * layout data is not GridData.
	 */
	private void showUpdateFwUI(boolean show) {
		if (updateFwGroup == null || updateFwGroup.isDisposed()) {
			return;
		}
		Object layoutData = updateFwGroup.getLayoutData();
		if (!(layoutData instanceof GridData)) {
			return;
		}
		// hide the group itself and also hide all its children
		((GridData)layoutData).exclude = !show;
		updateFwGroup.setLayoutData(layoutData);
		for (Control child : updateFwGroup.getChildren()) {
			layoutData = child.getLayoutData();
			if (layoutData instanceof GridData) {
				((GridData)layoutData).exclude = !show;
				child.setLayoutData(layoutData);
			}
			child.setVisible(show);
		}
		updateFwGroup.setVisible(show);
		if (content != null) {
			content.layout(true, true);
	    }
	}

	/**
	 * Records the label's starting colour so setStatusMsg and clearStatusMsg can restore it after
	 * a red error.
	 */
	private void createStatusUI(Composite parent) {
		statusLabel = new CLabel(parent, SWT.NONE);
		statusLabel.setText("");
		defaultStatusColor = statusLabel.getForeground();
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).span(1, 1).applyTo(statusLabel);
	}

	/**
	 * When background checks are not allowed, the secure part warning is added after a blank line
	 * below the main message.
	 */
	private void createInstructionsUI(Composite parent, boolean doCheck)
	{
		instructions = new Label(parent, SWT.WRAP);
		final StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("CTuneConfigurator_MainMessage"));
		if (!doCheck) {
			sb.append("\n\n");
			sb.append(Messages.getString("CTuneConfigurator_SecurePartWarning"));
		}
		instructions.setText(sb.toString());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1,1).indent(0, 0).grab(true, false).applyTo(instructions);
		
	}
	
	/**
	 * Three-column grid: the first row is label, input field and Apply; the second row is an empty
	 * label spanning two columns, which puts Autoset under Apply.
	 */
	private void createUpdateCTuneValueUI(Composite parent) {

		createTitleLabel(Messages.getString("CTuneConfigurator_UpdateCTuneLabel"), parent, 20);

		updateComp =  new Composite(parent,SWT.NONE);
				
		GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(false).applyTo(updateComp);

		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).span(1,1).applyTo(updateComp);
		
		Label setCTuneLabel = new Label(updateComp,SWT.NONE);
		setCTuneLabel.setText(Messages.getString("CTuneConfigurator_SetValueLabel"));
		GridDataFactory.swtDefaults().align(SWT.END,SWT.CENTER).indent(10,0).applyTo(setCTuneLabel);
		setCTuneText =  new Text(updateComp,SWT.BORDER | SWT.SINGLE);
		GridDataFactory.swtDefaults().align(SWT.FILL,SWT.FILL).grab(true,false).applyTo(setCTuneText);
		setApplyCTuneButton =  new Button(updateComp,SWT.PUSH);
		setApplyCTuneButton.setText(Messages.getString("CTuneConfigurator_ApplyButtonLabel"));
		setToolTipText(setApplyCTuneButton, Messages.getString("CTuneConfigurator_ApplyButtonTooltip"));
		GridDataFactory.swtDefaults().align(SWT.FILL,SWT.CENTER).grab(false,false).applyTo(setApplyCTuneButton);
		setApplyCTuneButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Long.parseLong accepts only an optional sign and decimal digits, so "42" gives
				// 42 while "0x2A" or an empty field throws; the value then stays null, the error
				// is shown, and unlockAndSetCTune ignores the null.
				Long newCTuneValue = null;
				try {
					newCTuneValue = Long.parseLong(setCTuneText.getText());
				}
				catch (NumberFormatException e1) {
					// couldnt parse string to long
					setStatusMsg(Messages.getString("CTuneConfigurator_InvalidCTuneValueFormat"), IStatus.ERROR);
				}
				unlockAndSetCTune(newCTuneValue);
			}
		});
		Label emptyLabel =  new Label(updateComp,SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.END,SWT.CENTER).span(2,1).grab(false,false).applyTo(emptyLabel);
		
		autosetCTuneButton = new Button(updateComp,SWT.PUSH);
		autosetCTuneButton.setText(Messages.getString("CTuneConfigurator_AutosetButtonLabel"));
		setToolTipText(autosetCTuneButton, Messages.getString("CTuneConfigurator_AutosetButtonTooltip"));
		GridDataFactory.swtDefaults().align(SWT.FILL,SWT.CENTER).span(1,1).grab(false,false).applyTo(autosetCTuneButton);
		autosetCTuneButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				unlockAndAutoSetCTune();
			}
		});
	}

	/**
	 * Unlocks the device first when it is locked; if unlocking throws, only the failure message is
	 * shown and no set job is scheduled.
	 */
	public void unlockAndSetCTune(Long newCTuneValue) {
		if (newCTuneValue != null) {
			try {
				ensureUnlocked(theDevice);
				runSetCTuneValueJob(theDevice,newCTuneValue);
			} catch (CoreException e) {
				// failed to unlock the device
				setUnlockFailedMsg();
			}
		}						
	}
	/**
	 * Same unlock-then-run order as unlockAndSetCTune, scheduling an autoset job instead.
	 */
	public void unlockAndAutoSetCTune() {
		try {
			ensureUnlocked(theDevice);
			runAutoSetCTuneValueJob(theDevice);
		} catch (CoreException e) {
			// failed to unlock the device
			setUnlockFailedMsg();
		}						
	}

	/**
	 * Reads without prompting, so the Refresh button never opens the dialog asking to write a
	 * value.
	 */
	public void unlockAndGetCTune() {
		try {
			ensureUnlocked(theDevice);
			runGetCTuneValueJob(theDevice,false);
		} catch (CoreException e) {
			// failed to unlock the device
			setUnlockFailedMsg();
		}				
	}
	/**
	 * Runs after a set or autoset finishes; the read it starts may prompt unless the prompt is
	 * disabled.
	 */
	public void unlockAndCheckCTune() {
		try {
			ensureUnlocked(theDevice);
			checkCTuneStatus(getShell(), theDevice);
		} catch (CoreException e) {
			// failed to unlock the device
			setUnlockFailedMsg();
		}				
	}

	/**
	 * Only valid after fillUI has created content.
	 */
	public Shell getShell() {
		return content.getShell();
	}
	
	
	/**
	 * Same three-column layout as the update section: label, read-only value field, Refresh
	 * button.
	 */
	private void createShowCTuneValueUI(Composite parent) {
		createTitleLabel(Messages.getString("CTuneConfigurator_CTuneValueLabel"), parent, 20);		
		
		showComp = new Composite(parent,SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(false).applyTo(showComp);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true,false).span(1,1).applyTo(showComp);
		Label showCTuneLabel = new Label(showComp, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.END,SWT.CENTER).indent(10,0).applyTo(showCTuneLabel);
		showCTuneLabel.setText(Messages.getString("CTuneConfigurator_CurrentCTuneValueLabel"));
		showCTuneText =  new Text(showComp,SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		GridDataFactory.swtDefaults().align(SWT.FILL,SWT.FILL).grab(true,false).applyTo(showCTuneText);
		refreshCTuneButton = new Button(showComp,SWT.PUSH);
		refreshCTuneButton.setText(Messages.getString("CTuneConfigurator_RefreshButtonLabel"));
		refreshCTuneButton.addSelectionListener(new GetCTuneValueSelectionListener());
		setToolTipText(refreshCTuneButton, Messages.getString("CTuneConfigurator_RefreshButtonTooltip"));
		GridDataFactory.swtDefaults().align(SWT.END,SWT.CENTER).applyTo(refreshCTuneButton);
	}
	/**
	 * Keeps the label's current font height and only makes it bold; vIndent adds space above the
	 * title to separate the sections.
	 */
	private void createTitleLabel(String title, Composite parent, int vIndent) {
		Label label = new Label(parent,SWT.NONE);
		label.setText(title);
		final FontData fontData = label.getFont().getFontData()[0];
		final Font titleFont = FontUtils.createResizedFont(label.getFont(), fontData.getHeight(), SWT.BOLD);
		label.setFont(titleFont);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true,false).indent(0, vIndent).span(1,1).applyTo(label);
	}
	/**
	 * With includeShowButton false, the read-only value field and Refresh stay as they are so a
	 * value can still be read; every call in this class passes true.
	 */
	private void enableCTuneButtons(boolean enabled,boolean includeShowButton ) {
		if (setCTuneText != null && !setCTuneText.isDisposed()) {
			setCTuneText.setEnabled(enabled);
		}
		if (setApplyCTuneButton != null && !setApplyCTuneButton.isDisposed()) {
			setApplyCTuneButton.setEnabled(enabled);
		}
		if (autosetCTuneButton != null && !autosetCTuneButton.isDisposed()) {
			autosetCTuneButton.setEnabled(enabled);
		}
		if (dontAskButton != null && !dontAskButton.isDisposed()) {
			dontAskButton.setEnabled(enabled);
		}
		if (includeShowButton) {
			if (showCTuneText != null && !showCTuneText.isDisposed()) {
				showCTuneText.setEnabled(enabled);
			}
			if (refreshCTuneButton != null && !refreshCTuneButton.isDisposed()) {
				refreshCTuneButton.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Puts the board's value into the set field as a suggestion; a null value leaves the field
	 * unchanged.
	 */
	private void setCTuneAutoSetValue(String valStr) {


		if (valStr != null && setCTuneText != null && !setCTuneText.isDisposed()) {
			setCTuneText.setText(valStr);
		}
	}

	@Override
	public String label() {
		return Messages.getString("CTuneConfigurator_CTUNELabel");
	}

	/**
	 * No image is given for this page.
	 */
	@Override
	public IImageContainer imageContainer() {
		return null;
	}

	/**
	 * Nothing to undo on cancel; device changes are made by the jobs when buttons are pressed.
	 */
	@Override
	public void canceled() {

	}

	/**
	 * OK is always enabled, and ok below has nothing to commit.
	 */
	@Override
	public boolean isOkEnabled() {
		return true;
	}

	@Override
	public void ok() throws Exception {
	}

	/**
	 * Run a CTune APack function command on the current device as a scheduled user job
	 * @param fcnType function type to run
	 * @param args map of args for the function type
	 * @param listener listener on the job to run
	 */
	public void runCTuneApackCmd(FunctionType fcnType, Map<String, Object> args,IJobChangeListener listener) {
		// Clears the status first so the previous result is not shown while the job runs.
		// setUser(true) marks it as a user-initiated Eclipse job, and the listener receives done
		// when it finishes.
		clearStatusMsg();
		CTuneAPackJob job = new CTuneAPackJob(fcnType, theDevice,  args,true);
		job.setUser(true);
		job.addJobChangeListener(listener);
		job.schedule();
	}

	/**
	 * Make a CTune get job to run and set results into UI
	 * @param device  the device  to ctune to check ctune on (can't be firmware version<min supported firmware version!)
	 * @param prompt true to ask the user to write a CTune value if none is set
	 */
	public void runGetCTuneValueJob(IDevice device,boolean prompt) {
		// prompt decides whether the listener may open the dialog asking to write a value when
		// none is stored.
		runCTuneApackCmd(CTuneArgs.GET_TYPE, CTuneArgs.makeArguments(device),new GetCTuneValueJobListener(prompt));
	}

	public void runSetCTuneValueJob(IDevice device, Long value) {
		// Both set and autoset use SetCTuneValueJobListener, which re-reads the value once the job
		// finishes.
		runCTuneApackCmd(CTuneArgs.SET_TYPE, CTuneArgs.makeArguments(device,value), new SetCTuneValueJobListener());
	}

	public void runAutoSetCTuneValueJob(IDevice device) {
		runCTuneApackCmd(CTuneArgs.AUTOSET_TYPE, CTuneArgs.makeArguments(device), new SetCTuneValueJobListener());
	}

	public boolean isDeviceLocked(IDevice device) throws CoreException {
		return SecurePartUtils.isLocked(device);
	}

	/**
	 * Ensure that a <code>CryptoProfile</code> is available for the given <code>IDevice</code>.
	 * 
	 * @param device to check profile for
	 * @return a profile for the <code>IDevice</code>
	 */		
	public CryptoProfile ensureCryptoProfile(IDevice device) {
		return SecurePartUtils.ensureCryptoProfile(device);
	}

	public void unlockDevice(IDevice device) throws CoreException {
		SecurePartUtils.unlock(device);
	}

	/**
	 * Nothing is done for an unlocked device; for a locked one a crypto profile is ensured before
	 * unlocking, and any CoreException reaches the caller.
	 */
	public void ensureUnlocked(IDevice device) throws CoreException {
		if (isDeviceLocked(device)) {
			ensureCryptoProfile(device);
			unlockDevice(device);
		}
	}

	
	/**
	 * The Refresh button's handler; it goes through unlocking and reads without prompting.
	 */
	private class GetCTuneValueSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			unlockAndGetCTune();		
		}
	}
	
	/**
	 * Unlike the other status messages, this text is a literal and not taken from Messages.
	 */
	public void setUnlockFailedMsg() {
		setStatusMsg("Failed to unlock secure device" ,IStatus.ERROR);
	}
	/**
	 * Set the finish status message for UI
	 * @param msg the message to display
	 * @param status the status of the msg. IStatus.ERROR means highlighted in red.
	 */
	public void setStatusMsg(final String msg, int status) {
	
		if (statusLabel == null || statusLabel.isDisposed())  {
			return;
		}
		// The colour is reset first so an earlier red error does not carry over. Only OK and ERROR
		// get an icon; any other status, such as WARNING, shows no icon in the default colour.
		statusLabel.setForeground(defaultStatusColor);
		if (status == IStatus.OK) {
			statusLabel.setImage(Activator.getImage("icons/yes.gif"));
		} else if (status == IStatus.ERROR) {
			statusLabel.setImage(Activator.getImage("icons/error_obj.gif"));
			statusLabel.setForeground(ColorConstants.red);
		} else {
			statusLabel.setImage(null);
		}
		statusLabel.setText(msg);
		if (content != null) {
			content.layout(true, true);
		}
	}
	
	/**
	 * Clear the current status message
	 */
	private void clearStatusMsg() {
		// Restores the default colour only if it was captured, which createStatusUI does.
		if (statusLabel == null || statusLabel.isDisposed())  {
			return;
		}
		statusLabel.setText("");
		statusLabel.setImage(null);
		if (defaultStatusColor != null) {
			statusLabel.setForeground(defaultStatusColor);
		}
		if (content != null) {
			content.layout(true, true);
		}
	}
	
	/**
	 * With no manufacturing token stored: warns, copies the board value into the set field and, if
	 * prompting, either reports that no value exists and disables every control, or asks whether
	 * to autoset. Yes starts an autoset; No disables the prompt, also persistently if the toggle
	 * was ticked; closing the dialog any other way does neither.
	 */
	private class GetCTuneValueJobListener extends CTuneJobListener {
		private boolean promptToWrite = false;

		GetCTuneValueJobListener(boolean promptToWrite) {
			this.promptToWrite = promptToWrite;
		}
		@Override
		protected void doDone(CTuneAPackJob job) {
			String cTuneMfgToken = job.getCTuneMfgToken();
			
			if ( TextUtils.isEmpty(cTuneMfgToken)) {
				setStatusMsg(Messages.getString("CTuneConfigurator_DeviceErrorNoCTuneValue"),IStatus.WARNING);
				
				String cTuneBoardValue = job.getCTuneBoardValue();
				setCTuneAutoSetValue(cTuneBoardValue);
				if (promptToWrite)  {
					//display a nag dialog - pop up asking if user wants to write value into EEProm
					if (TextUtils.isEmpty(cTuneBoardValue)) {
						setStatusMsg(Messages.getString("CTuneConfigurator_DeviceErrorNoEEPromValue"),IStatus.ERROR);
						enableCTuneButtons(false,true);
					} else {
						if (content != null && !content.isDisposed()) { //shouldn't ever be disposed but just in case
							MessageDialogWithToggle dlg = MessageDialogWithToggle.openYesNoQuestion(
									content.getShell(), Messages.getString("CTuneConfigurator_NagDialogTitle"), Messages.getString("CTuneConfigurator_NagDialogMessage"), 
									 Messages.getString("CTuneConfigurator_NagDialogCheckBoxLabel"),
									false,null,null
									);
							int result = dlg.getReturnCode();
							if (result == IDialogConstants.YES_ID) {
								runAutoSetCTuneValueJob(theDevice);
							} else if (result == IDialogConstants.NO_ID) {
								setCTunePromptDisabled(theDevice, true, dlg.getToggleState());
							}
						}
					}
				}
			} else {
				// A stored token is shown with a success status, and the checkbox is disabled
				// because no prompt is needed once a value exists.
				showCTuneText.setText(cTuneMfgToken);
				setStatusMsg(Messages.getString("CTuneConfigurator_DeviceMessageSuccess"),IStatus.OK);
				if (dontAskButton != null && !dontAskButton.isDisposed()) {
					dontAskButton.setEnabled(false);
				}
				
			}
		}
	}
	/**
	 * On success the value is read back through unlockAndCheckCTune, so the displayed value
	 * reflects what the device now stores.
	 */
	private class SetCTuneValueJobListener extends CTuneJobListener {
		@Override
		protected void doDone(CTuneAPackJob job) {
			if (content == null|| content.isDisposed()) {
				return;
			}
			unlockAndCheckCTune();  // the ctune get job finish will check the ctune
		}		
	}

	
	/**
	 * done is called on the job's thread, so all handling is posted to the workbench display.
	 * Events from jobs other than CTuneAPackJob are ignored; a job error is shown instead of
	 * calling doDone, and an exception thrown by doDone is logged and shown in the status label.
	 */
	private abstract class CTuneJobListener extends JobChangeAdapter {
		protected abstract void doDone(CTuneAPackJob job);
		public void done(final IJobChangeEvent event) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						if (event.getJob() instanceof CTuneAPackJob) {
							CTuneAPackJob job = (CTuneAPackJob) event.getJob();
							if (job.hasError()) {
								String errStr = job.errorStr();
								// An error mentioning "locked" gets a hint to press Refresh, since
								// that path unlocks the device before reading.
								if (errStr.contains("locked")) {
									errStr += "\nTry pressing the Refresh button";
								}
								setStatusMsg(errStr, IStatus.ERROR);
							} else {
								doDone(job);
							}
						}
					} catch (Exception e) {
						Activator.reporter.logError(Messages.getString("CTuneConfigurator_DeviceErrorReadFailed"), e);
						setStatusMsg(Messages.getString("CTuneConfigurator_DeviceErrorReadFailed") + ". " + e.getMessage(), IStatus.ERROR);
					}
				}
			});
		}
	}
	
	/**
	 * The text is broken into lines of at most maxLineLen characters before being set as the
	 * tooltip.
	 */
	private void setToolTipText(Control control, String text, int maxLineLen){
		control.setToolTipText(TextUtils.breakIntoLinesWithNewLineEnding(text, maxLineLen));
	}
	/**
	 * Sets the tooltip for given Control.
	 * @param control the Control to set tooltip to
	 * @param text text contents of the tooltip
	 */
	private void setToolTipText(Control control, String text){
		setToolTipText(control, text, DEFAULT_MAX_TOOLTIP_LEN);
	}

	/**
	 * Determine if two IDevice instances refer to the same physical USB device.
	 * 
	 * @param device1
	 *            an IDevice instance
	 * @param device2
	 *            a second IDevice instance
	 * @return <code>true</code> if the devices have the same unique id.
	 */
	private boolean sameDevice(IDevice device1, IDevice device2) {
		// Compares the unique ids given by Activator; if either device or either id is null the
		// result is false, so devices with unknown ids never match.
		if (device1 == null || device2 == null) {
			return false;
		}

		String id1 = Activator.getUniqueId(device1);
		String id2 = Activator.getUniqueId(device2);

		if (id1 == null || id2 == null) {
			return false;
		}

		if (id1.compareTo(id2) == 0) {
			return true;
		}

		return false;

	}
	
	@Override
	public void deviceAdded(IDevice device) {
		// assume same as old device
		if (theDevice == null && oldDevice != null) {
			// A device is adopted only while theDevice is null after a removal and its unique id
			// matches the removed one; every other device that is added is ignored.
			if (device != null && sameDevice(device, oldDevice)) {
				theDevice = device;
				oldDevice = null;
			}
		}
	}

	
	
	@Override
	public void deviceRemoved(IDevice device) {
		// Compares by reference, so only the exact instance this page holds clears theDevice; it
		// is kept in oldDevice for matching when it returns.
		if (device == theDevice) {
			oldDevice = theDevice;
			theDevice = null;
		}

	}

	@Override
	public void deviceUpdate(IDevice device) {
	}
	
	@Override
	public void deviceSelected(IDevice device, String selectorID) {}
	@Override
	public void deviceDeselected(IDevice device, String selectorID) {}

}
