/*
 * Stand-in for the IDE platform: holds the launch context. The host's device view sets it when a
 * device is selected; each setContext makes a new context object.
 */
package com.pelnelio.ss.platform.api.launcher.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContextListener;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LaunchContextManager {

	private static final LaunchContextManager INSTANCE = new LaunchContextManager();

	private final List<ILaunchContextListener> listeners = new CopyOnWriteArrayList<>();
	/** Listeners may block (an Ethernet adapter's debug mode query), so they are told in order on one thread. */
	private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "launch-context-notifier");
		t.setDaemon(true);
		return t;
	});
	private volatile ILaunchContext context;

	public static LaunchContextManager instance() {
		return INSTANCE;
	}

	public void addListener(ILaunchContextListener listener) {
		listeners.add(listener);
	}

	public ILaunchContext getContext() {
		return context;
	}

	public void setContext(List<IDevice> devices, IDevice rootDevice, ISDKDescriptor preferredSdk) {
		IDevice[] array = devices.toArray(new IDevice[0]);
		context = new ILaunchContext() {
			@Override
			public IDevice[] getDevices() {
				return array;
			}

			@Override
			public IDevice getRootDevice() {
				return rootDevice;
			}

			@Override
			public ISDKDescriptor getPreferredSdk() {
				return preferredSdk;
			}
		};
		notifyContextChanged();
	}

	/** Tells the listeners again about the current context, off the caller's thread. */
	public void notifyContextChanged() {
		ILaunchContext current = context;
		if (current != null) {
			notifier.execute(() -> listeners.forEach(l -> l.contextChanged(current)));
		}
	}
}
