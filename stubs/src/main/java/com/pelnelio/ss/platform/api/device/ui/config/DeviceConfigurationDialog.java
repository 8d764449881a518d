/*
 * Stand-in for the IDE platform: the device configuration dialog, one tab per configurator
 * contributed at com.pelnelio.ss.platform.standin.deviceConfigurators that is usable for the device.
 */
package com.pelnelio.ss.platform.api.device.ui.config;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.rcp.ui.SWTUtils;
import com.pelnelio.ss.platform.api.rcp.ui.StatusReporterUI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;

public class DeviceConfigurationDialog extends Dialog implements IDeviceConfiguratorListener {

	public static final String EXTENSION_POINT = "com.pelnelio.ss.platform.standin.deviceConfigurators";

	private static final StatusReporterUI REPORTER = new StatusReporterUI(FrameworkUtil.getBundle(DeviceConfigurationDialog.class));

	private final IDevice device;
	private final String tabLabel;
	private final List<IDeviceConfigurator> configurators = new ArrayList<>();

	/** Opens on the first tab; a null shell means the active workbench shell. UI thread. */
	public static int open(Shell shell, IDevice device) {
		return open(shell, device, null);
	}

	/** Opens on the tab labelled tabLabel; a null shell means the active workbench shell. UI thread. */
	public static int open(Shell shell, IDevice device, String tabLabel) {
		return new DeviceConfigurationDialog(shell != null ? shell : SWTUtils.getActiveShell(), device, tabLabel).open();
	}

	private DeviceConfigurationDialog(Shell shell, IDevice device, String tabLabel) {
		super(shell);
		this.device = device;
		this.tabLabel = tabLabel;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		for (IConfigurationElement e : registry == null ? new IConfigurationElement[0] : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				IDeviceConfigurator configurator = (IDeviceConfigurator) e.createExecutableExtension("class");
				if (configurator.isUsable(device)) {
					configurators.add(configurator);
				}
			} catch (Exception ex) {
				REPORTER.logError("Failed to create the device configurator " + e.getAttribute("class"), ex);
			}
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Configure " + device.label());
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		return new Point(Math.max(size.x, 640), Math.max(size.y, 520));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (configurators.isEmpty()) {
			new Label(area, SWT.NONE).setText("There is nothing to configure for " + device.label() + ".");
			return area;
		}
		CTabFolder folder = new CTabFolder(area, SWT.BORDER);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (IDeviceConfigurator configurator : configurators) {
			configurator.init(this, device);
			CTabItem item = new CTabItem(folder, SWT.NONE);
			item.setText(configurator.label());
			Composite page = new Composite(folder, SWT.NONE);
			item.setControl(page);
			configurator.fillUI(page);
			if (configurator.label().equals(tabLabel) || folder.getSelection() == null) {
				folder.setSelection(item);
			}
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		notifyOkStateChange(null);
	}

	@Override
	public void notifyOkStateChange(IDeviceConfigurator configurator) {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null && !ok.isDisposed()) {
			ok.setEnabled(configurators.stream().allMatch(IDeviceConfigurator::isOkEnabled));
		}
	}

	@Override
	protected void okPressed() {
		for (IDeviceConfigurator configurator : configurators) {
			try {
				configurator.ok();
			} catch (Exception e) {
				REPORTER.logAndShowError("Failed to apply " + configurator.label(), e);
			}
		}
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		configurators.forEach(IDeviceConfigurator::canceled);
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		configurators.forEach(IDeviceConfigurator::canceled);
		super.handleShellCloseEvent();
	}
}
