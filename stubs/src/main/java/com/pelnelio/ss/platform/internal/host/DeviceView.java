/*
 * Stand-in for the IDE platform: the device view. Lists the devices; selecting one sets the launch
 * context and shows the device's details UI below. Its toolbar posts the two device events.
 */
package com.pelnelio.ss.platform.internal.host;

import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.core.IDeviceManagerListener;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.launcher.ui.IDeviceDetailsUI;
import com.pelnelio.ss.platform.api.launcher.ui.LaunchContextManager;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.internal.sim.HostSettings;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceView extends ViewPart implements IDeviceManagerListener {

	public static final String ID = "com.pelnelio.ss.platform.internal.api.device.ui.DeviceView";

	/** The preferred SDK of every launch context. */
	public static final ISDKDescriptor SDK = HostSettings::sdkFolder;

	private static volatile DeviceView open;

	private TableViewer viewer;
	private Composite details;
	private StackLayout stack;
	private Label noDetails;
	/** The device last selected here. */
	private IDevice shown;
	private final Map<IDeviceDetailsUI, Composite> pages = new IdentityHashMap<>();
	private final List<Action> actions = new ArrayList<>();

	@Override
	public void createPartControl(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		viewer = new TableViewer(sash, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider((IStructuredContentProvider) input -> ((DeviceManager) input).getDevices().toArray());
		viewer.setLabelProvider(LabelProvider.createTextProvider(device -> ((IDevice) device).label()));
		details = new Composite(sash, SWT.NONE);
		stack = new StackLayout();
		details.setLayout(stack);
		noDetails = new Label(details, SWT.WRAP);
		noDetails.setText("Select a device to see its details.");
		stack.topControl = noDetails;
		sash.setWeights(1, 2);
		viewer.addSelectionChangedListener(e -> selected((IDevice) viewer.getStructuredSelection().getFirstElement()));
		addAction("Refresh device status", device -> post("HWTools_RefreshDeviceStatus", Map.of()));
		addAction("Update firmware", device -> post("UpdateFirmware", Map.of("device", device, "download", Boolean.TRUE)));
		DeviceManager.instance().addDeviceManagerListener(this);
		viewer.setInput(DeviceManager.instance());
		open = this;
		ILog.get().info("Device view lists " + viewer.getTable().getItemCount() + " devices");
	}

	private void addAction(String text, Consumer<IDevice> run) {
		Action action = new Action(text) {
			@Override
			public void run() {
				IDevice device = (IDevice) viewer.getStructuredSelection().getFirstElement();
				if (device != null) {
					run.accept(device);
				}
			}
		};
		action.setEnabled(false);
		actions.add(action);
		getViewSite().getActionBars().getToolBarManager().add(action);
	}

	private void selected(IDevice device) {
		actions.forEach(a -> a.setEnabled(device != null));
		if (device == null) {
			return;
		}
		shown = device;
		activate(device);
		showDetails(device);
	}

	private void showDetails(IDevice device) {
		IDeviceDetailsUI ui = (IDeviceDetailsUI) Platform.getAdapterManager().loadAdapter(device, IDeviceDetailsUI.class.getName());
		if (ui == null) {
			noDetails.setText(device.label() + " has no details to show.");
			stack.topControl = noDetails;
		} else {
			Composite page = pages.get(ui);
			if (page == null) {
				page = new Composite(details, SWT.NONE);
				GridLayoutFactory.fillDefaults().applyTo(page);
				ui.createComposite(page);
				pages.put(ui, page);
			}
			stack.topControl = page;
			ui.init(device);
		}
		details.layout(true, true);
	}

	/** Sets the launch context to the device and tells the device manager it is selected. */
	static void activate(IDevice device) {
		LaunchContextManager.instance().setContext(List.of(device), device, SDK);
		DeviceManager.instance().select(device, ID);
	}

	/** Selects the device in the open view, else only activates it; nothing if it is the context already. UI thread. */
	public static void select(IDevice device) {
		ILaunchContext context = LaunchContextManager.instance().getContext();
		if (context != null && context.getRootDevice() == device) {
			return;
		}
		DeviceView view = open;
		if (view == null) {
			activate(device);
			return;
		}
		view.viewer.refresh();
		view.viewer.setSelection(new StructuredSelection(device), true);
	}

	private void post(String topic, Map<String, ?> properties) {
		BundleContext context = HostActivator.getContext();
		ServiceReference<EventAdmin> ref = context == null ? null : context.getServiceReference(EventAdmin.class);
		if (ref == null) {
			ILog.get().error("No EventAdmin service to post " + topic);
			return;
		}
		try {
			context.getService(ref).postEvent(new Event(topic, properties));
		} finally {
			context.ungetService(ref);
		}
	}

	private void refresh(IDevice added) {
		Display.getDefault().asyncExec(() -> {
			if (viewer.getControl().isDisposed()) {
				return;
			}
			viewer.refresh();
			// A re-plugged adapter (same persistent ids) stays selected.
			if (added != null && shown != null && viewer.getStructuredSelection().isEmpty()
					&& !added.hardware().persistentIds().isEmpty() && added.hardware().persistentIds().equals(shown.hardware().persistentIds())) {
				viewer.setSelection(new StructuredSelection(added), true);
			}
		});
	}

	@Override
	public void deviceAdded(IDevice device) {
		refresh(device);
	}

	@Override
	public void deviceRemoved(IDevice device) {
		refresh(null);
	}

	@Override
	public void deviceUpdate(IDevice device) {
		refresh(null);
		// The details of the shown device are read again.
		Display.getDefault().asyncExec(() -> {
			if (device == shown && !details.isDisposed()) {
				showDetails(device);
			}
		});
	}

	@Override
	public void deviceSelected(IDevice device, String selectorID) {
	}

	@Override
	public void deviceDeselected(IDevice device, String selectorID) {
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		DeviceManager.instance().removeDeviceManagerListener(this);
		if (open == this) {
			open = null;
		}
		super.dispose();
	}
}
