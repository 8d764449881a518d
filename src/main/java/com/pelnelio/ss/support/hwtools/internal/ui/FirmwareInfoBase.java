/*
 * Holds the shared state of a firmware-info loader and runs asset downloads for it. Subclasses
 * implement loadFirmwareInfo and write into the shared DeviceStatusJson. Downloads run on one
 * static pool shared by all instances, and work on the same URI is serialized through a per-URI
 * lock. Each outcome goes to the caller's callback, and the refresher reloads once this instance
 * has no downloads in flight.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FirmwareInfoBase {

	private final IDevice device;
	private final DeviceStatusJson deviceStatusInfo;
	private final ILaunchContext context;
	private final IDeviceStatusRefresher refresher;
	/**
	 * Counts this instance's downloads in flight. It is incremented before submitting and
	 * decremented in finally, so a throwing download still brings it back down.
	 */
	private AtomicInteger assetDownloadingCount = new AtomicInteger();
	/**
	 * Static and shared. At most five downloads run at once; further tasks wait in the queue.
	 */
	private static ExecutorService dwnldFwSrvc = Executors.
			newFixedThreadPool(5, new ThreadFactoryBuilder()
					.setNameFormat("firmware-update-thread-%d").build());
	/**
	 * One lock object per URI, created on first use by computeIfAbsent and kept afterwards.
	 */
	private static Map<URI, Object> dwnldFwSyncObj = new ConcurrentHashMap<>();

	FirmwareInfoBase(IDevice device, DeviceStatusJson deviceStatusInfo,
			ILaunchContext context, IDeviceStatusRefresher refresher) {
		this.device = device;
		this.deviceStatusInfo = deviceStatusInfo;
		this.context = context;
		this.refresher = refresher;
	}

	public abstract void loadFirmwareInfo();

	IDevice getDevice() {
		return device;
	}

	DeviceStatusJson getDeviceStatusJson() {
		return deviceStatusInfo;
	}

	ILaunchContext getContext() {
		return context;
	}

	/**
	 * With a null refresher, refreshes are skipped.
	 */
	void refreshUI(boolean reload) {
		if(refresher != null) {
			refresher.refreshUI(reload);
		}
	}

	public void downloadAssetAndRefresh(URI assetUri, IObjectConsumer<Boolean> callback){
		// A null URI returns without invoking the callback.
		if(assetUri == null) return;
		try {
			// Checking before queueing avoids a task for an asset that is already local and
			// current.
			if(!FirmwareUtils.hasLocalURI(assetUri) || FirmwareUtils.assetUpdateAvailable(assetUri)){
				assetDownloadingCount.incrementAndGet();
				dwnldFwSrvc.execute(() -> {
					boolean success = false;
					try {
						synchronized(dwnldFwSyncObj.computeIfAbsent(assetUri, k -> new Object())) {
							// Checked again under the lock. When two loaders queue the same URI,
							// the second finds the asset local after the first finishes and does
							// not download it again.
							if(!FirmwareUtils.hasLocalURI(assetUri) || FirmwareUtils.assetUpdateAvailable(assetUri)) {
								FirmwareUtils.downloadLatestAssets(assetUri);
							}
							// True once the asset is local, also when nothing needed downloading;
							// false for an asset the store does not have.
							success = FirmwareUtils.hasLocalURI(assetUri);
						}
					}catch(Exception e) {
						Activator.reporter.logError("Failed to download " + assetUri.toASCIIString(), e);
					}finally {
						if(callback != null) {
							// Runs on the pool thread, receiving false if the download threw.
							callback.accept(success);
						}
						// Example: two downloads start and the count reaches 2. The first to
						// finish leaves 1, so there is no reload; the second reaches 0 and
						// triggers refreshUI(true).
						if(assetDownloadingCount.decrementAndGet() == 0){
							refreshUI(true);
						}
					}
				});
			} else if(callback != null) {
				// Nothing to download: the asset is local and current.
				callback.accept(true);
			}
		}catch(Exception e) {
			// A failure in the pre-checks or in handing the task to the pool is logged and
			// reported as false on the caller's thread.
			Activator.reporter.logError("Failed to acquire asset: " + assetUri.toASCIIString(), e);
			if(callback != null) {
				callback.accept(false);
			}
		}
	}
}
