/*
 * Tracks the J-Link adapter chosen from a launch context and turns its debug mode and firmware
 * state into JSON for status clients. The constructor picks the device. initStatusInfo must run
 * before getDeviceStatusJson is called with a device present, because it creates the
 * DeviceStatusJson that getDeviceStatusJson and getDebugMode write into. It also fills
 * firmwareInfo with board controller, SE and Wi-Fi entries at fixed indices 0, 1 and 2. Those
 * entries get this object and call back through refreshUI and the protected extra, download,
 * install and change-log methods. refreshUI does nothing here, so a subclass decides how updates
 * are pushed.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.InfoBlock;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.content.core.asset.AssetUtilities;
import com.pelnelio.ss.platform.api.content.ui.AssetUtils;
import com.pelnelio.ss.platform.api.device.core.DeviceUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.ui.config.DeviceConfigurationDialog;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.rcp.ui.PlatformUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeJob;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONObject;

public class HWToolsDeviceStatus implements IDeviceStatusRefresher {

    /**
     * Positions of the three firmware entries in firmwareInfo; downloadFirmware and
     * getSeFirmwareInfo rely on this order.
     */
    private static final int BCFW_STATUS_INDEX = 0;
	private static final int SEFW_STATUS_INDEX = 1;
	private static final int WIFIFW_STATUS_INDEX = 2;

	static final String BROWSER_NAME = "Launcher";

    private static final String UNKNOWN = "Unknown";

    /**
     * JSON keys shared by noDeviceJson and getDeviceStatusJson, so both produce the same shape.
     */
    public static final String CONTEXT_HASH = "contextHash";

    public static final String DEBUG_OUT_LABEL = "debugOutLabel";
	public static final String IS_ETHERNET = "isEthernet";
	public static final String DEVICE_STATUS = "deviceStatus";

    private DeviceStatusJson deviceStatusInfo;

    ILaunchContext context = null;
    private IDevice device;
    /**
     * Volatile because the DebugModeJob listener writes it from a job thread while getDebugMode
     * reads and returns it on the caller's thread.
     */
    private volatile String debugMode;
	List<FirmwareInfoBase> firmwareInfo = new ArrayList<>();

	public HWToolsDeviceStatus(ILaunchContext context) {
        this.context = context;
        if(context != null) {
            setContextDevice();
        }
    }

    /**
     * Takes the first device of the context, or the root device when the array is null or empty. A
     * non-J-Link result becomes null, which every later method treats as no device.
     */
    private void setContextDevice() {
        device = null;
        if (context.getDevices() != null && context.getDevices().length > 0) {
            device = context.getDevices()[0];
        } else {
            device = context.getRootDevice();
        }
        // only J-Link adapters are tracked
        if (device != null && !AdapterUtils.isJlinkAdapter(device)) {
            device = null;
        }
    }

    /**
     * Does nothing without a device, which leaves firmwareInfo empty. Clearing before the indexed
     * adds matters on a repeat call: add(0, x) on a filled list would insert at the front and
     * shift the old entries behind it.
     */
    public void initStatusInfo() {
        if (device != null) {

            deviceStatusInfo = new DeviceStatusJson();
            deviceStatusInfo.setDevice(device);
            deviceStatusInfo.setDebugMode(this.getDebugMode());
            firmwareInfo.clear();
            firmwareInfo.add(BCFW_STATUS_INDEX, createBcfwFwInfo(device, deviceStatusInfo));
            firmwareInfo.add(SEFW_STATUS_INDEX, createSeFwInfo(device, deviceStatusInfo));
            firmwareInfo.add(WIFIFW_STATUS_INDEX, createWifiFwInfo(device, deviceStatusInfo));

			// Loading starts only after all three entries are in place, so a callback that looks
			// an entry up by index finds it.
			firmwareInfo.forEach(fi -> fi.loadFirmwareInfo());
        }

    }

	/**
	 * Protected factories let a subclass substitute its own firmware entry types.
	 */
	protected FirmwareInfoBCFW createBcfwFwInfo(IDevice device, DeviceStatusJson deviceStatusInfo) {
		return new FirmwareInfoBCFW(device, deviceStatusInfo, context,this);
	}

	protected FirmwareInfoSE createSeFwInfo(IDevice device, DeviceStatusJson deviceStatusInfo) {
		return new FirmwareInfoSE(device, deviceStatusInfo, context,this);
	}

    protected FirmwareInfoWifi createWifiFwInfo(IDevice device, DeviceStatusJson deviceStatusInfo) {
        return new FirmwareInfoWifi(device, deviceStatusInfo, context, this);
    }

    /**
     * Placeholder with hash -1, an empty label, false and an empty status array;
     * LaunchContextListener sends it to clear clients before new status is ready.
     */
    public static JSONObject noDeviceJson() {
        JSONObject json = new JSONObject();
        json.put(CONTEXT_HASH, -1);
        json.put(DEBUG_OUT_LABEL, "");
        json.put(IS_ETHERNET, false);
        json.put(DEVICE_STATUS, new JSONArray());
        return json;
    }

    public JSONObject getDeviceStatusJson() {
        final JSONObject json;

        if(device == null) {
            json = noDeviceJson();
            json.put(CONTEXT_HASH, context.hashCode());
            return json;
        }

        String debugOutLabel = "";

        json = new JSONObject();
        json.put(CONTEXT_HASH, context.hashCode());

        // getDebugMode queries the device again here and may start a DebugModeJob. The label is
        // fetched only when the mode text contains "out" in any case; the default "Unknown " never
        // matches.
        if (getDebugMode().toLowerCase(Locale.ROOT).contains("out")) {
            debugOutLabel = DeviceUtils.getDebugModeOutLabel(device);
        }
        json.put(DEBUG_OUT_LABEL, debugOutLabel);
        json.put(IS_ETHERNET, DeviceUtils.isEthernetDevice(device));

        json.put(DEVICE_STATUS,deviceStatusInfo.getStatusRowsJson());
        return json;
    }

    /**
     * Resets to "Unknown" first, so any device that is neither USB nor Ethernet, or a failed read,
     * returns "Unknown ". USB reads both fields from the inspection block and logs each failure
     * separately. Ethernet waits at most 2000 ms for the job; a late job updates debugMode
     * afterwards through its listener.
     */
    private String getDebugMode() {
	    String prevDebugMode = debugMode;
        debugMode = UNKNOWN;

        if(DeviceUtils.isUsbDevice(device)) {
            InfoBlock infoBlock = device.hardware().inspectionInfo();
            if (infoBlock != null) {
                try {
                    debugMode = infoBlock.value("debugMode");
                } catch (IOException ex) {
                    Activator.reporter.logException(ex);
                }

                try {
                    String adapterLabel =infoBlock.value("adapterLabel");
                    deviceStatusInfo.setAdapterLabel(adapterLabel);
                } catch (IOException ex) {
                    Activator.reporter.logException(ex);
                }
            }
        } else if (DeviceUtils.isEthernetDevice(device)) {
            deviceStatusInfo.setAdapterLabel("Ethernet");
            DebugModeJob debugModeJob = new DebugModeJob(device);
            debugModeJob.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    if (debugModeJob.getCurrentMode() != null) {
                        // prevDebugMode was captured before the reset to "Unknown", so the
                        // comparison below is against the value from the previous call. If the
                        // previous job set "M " and this job sets "M " again, no refresh fires.
                        debugMode = debugModeJob.getCurrentMode().toString() + " ";
                        deviceStatusInfo.setDebugMode(debugMode);

                        if (prevDebugMode != null && debugMode == null) {
                        	refreshUI();
                        } else if(debugMode != null && !debugMode.equals(prevDebugMode)) {
                        	refreshUI();
                        }
                    }
                }
            });
            debugModeJob.setSystem(true);
            debugModeJob.setPriority(Job.INTERACTIVE);
            debugModeJob.schedule();
            try {
                // Bounded wait so a slow adapter cannot hold the caller, which may be the UI
                // thread, for more than two seconds.
                debugModeJob.join(2000, new NullProgressMonitor());
            } catch (InterruptedException e) {
                Activator.reporter.logError("Interrupt while getting debug mode", e);
                // Restores the interrupt flag that join cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        return debugMode + " ";
    }

    @Override
    public void refreshUI(boolean reload) {
    	if(reload) {
    		firmwareInfo.forEach(fi -> fi.loadFirmwareInfo());
    	}
    	refreshUI();
    }

    public void refreshUI() {
    }

    /**
     * providerIndex is shifted by one past the board controller entry. Index 0 gives the SE entry
     * and index 1 the Wi-Fi entry. With three entries, index 2 fails the size check (3 > 3 is
     * false) and yields null, as does an entry that is not a FirmwareInfoExt.
     */
    public FirmwareInfoExt getSeFirmwareInfo(int providerIndex) {
    	FirmwareInfoBase info = null;
    	if(firmwareInfo.size() > providerIndex + 1) {
    		info = firmwareInfo.get(providerIndex + 1);
    	}
    	FirmwareInfoExt infoExt = null;
		if(info instanceof FirmwareInfoExt ext) {
			infoExt = ext;
		}
		return infoExt;
	}
	/**
	 * These extra methods forward to the entry resolved by providerIndex and quietly do nothing
	 * when there is none.
	 */
	protected void extraNoFirmware(int providerIndex) {
		FirmwareInfoExt fi = getSeFirmwareInfo(providerIndex);
		if (fi != null) fi.seNoFirmware();
	}


	protected void extraUpdateFirmware(int providerIndex) {
		FirmwareInfoExt fi = getSeFirmwareInfo(providerIndex);
		if (fi != null) fi.seUpdateFirmware();
	}

	protected void extraShowChangeLog(int providerIndex) {
		FirmwareInfoExt fi = getSeFirmwareInfo(providerIndex);
		if (fi != null) fi.seShowChangeLog();
	}

	protected void extraDefault(int providerIndex) {
		FirmwareInfoExt fi = getSeFirmwareInfo(providerIndex);
		if (fi != null) fi.seDefault();
	}

	protected void extraVersionUnknown(int providerIndex) {
		FirmwareInfoExt fi = getSeFirmwareInfo(providerIndex);
		if (fi != null) fi.seVersionUnknown();
	}



	/**
	 * Runs later on the UI thread and resolves the asset synchronously there. Only when the
	 * firmware directory then exists does it reload the board controller entry and refresh. The
	 * size check covers the empty list left when initStatusInfo found no device.
	 */
	protected void downloadFirmware() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				URI uri = FirmwareUtils.getAdapterFirmwareAssetURI(device);
				if (uri != null) {
					try {
						AssetUtils.resolveAssetSynchronously(uri, false, null);
						if (AssetUtilities.isAssetURI(uri)) {
							IPath firmwareDir = FirmwareUtils.getAdapterFirmwareDirectory(device);
							if (firmwareDir.toFile().exists()) {
								if (firmwareInfo.size() > 0) {
									firmwareInfo.get(BCFW_STATUS_INDEX).loadFirmwareInfo();
								}
								refreshUI();
							}
						}
					} catch (Exception error) {
						Activator.reporter.logAndShowError("Failed to download firmware " + uri.toString(), error);
					}
				}
			}
		});
	}

	/**
	 * The package is located on the calling thread, and a failure aborts before any dialog
	 * appears. Confirmation happens on the UI thread, and a yes queues one more UI task that
	 * builds the jobs.
	 */
	protected void installFirmware() {
		final IPath file;
		try {
			file = FirmwareUtils.getLatestAdapterFirmwarePackage(device);
		} catch (Exception error) {
			Activator.reporter.logAndShowError("Failed to locate local adapter firmware image", error);
			return;
		}
		Display.getDefault().asyncExec(() -> {
            StringBuilder message = new StringBuilder();
            message.append("This will update your board controller firmware");
            // Example: with an update version V, the text reads "This will update your board
            // controller firmware to version V. Continue?"; with none, the version clause is left
            // out.
            if (!TextUtils.isEmpty(deviceStatusInfo.getUpdateToVersion())) {
                message.append(" to version ");
                message.append(deviceStatusInfo.getUpdateToVersion());
            }
            message.append(". Continue?");
            boolean shouldContinue = MessageDialog.openQuestion(
                    Display.getDefault().getActiveShell(),
                    "Update Board Controller Firmware",
                    message.toString());
            if (shouldContinue) {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
							// Shared by both jobs. UPDATE results get board-controller messages,
							// and any other operation is reported under a label built from its
							// name.
							IFirmwareOperationListener listener = new IFirmwareOperationListener() {
								@Override
								public void finished(FirmwareOperation operation, boolean status) {
									String operationLabel = "Firmware operation (" + operation.name() + ")";
									if (operation != FirmwareOperation.UPDATE) {
										if (!status) {
											Activator.reporter.logAndShowError(operationLabel
													+ " failed.");
										} else {
											Activator.reporter.logAndShowInfo(operationLabel
													+ " succeeded. Performing reset.");
										}
									} else {
										if (status) {
											Activator.reporter.logAndShowInfo("Board controller update successful. Performing reset.");
										} else {
							                Activator.reporter.logAndShowError("Board controller update failed. Performing recovery.");

										}
									}
								}
							};
							FirmwareOperationJob handleFailureJob = FirmwareOperationJobs.INSTANCE.getHandleFailurePowerCycleJob(device, listener);
							FirmwareOperationJob updateJob = FirmwareOperationJobs.INSTANCE.getUpdateJob(device, file.toFile(),
									listener);
                            // The update job runs as the successor of the failure-handling job, or
                            // on its own when that job is not needed.
                            if (handleFailureJob.needsUpdating()) {
                                handleFailureJob.setNextJob(updateJob);
                                handleFailureJob.schedule();
                            } else {
                                updateJob.schedule();
                            }
                        } catch (Exception error) {
                            Activator.reporter.logAndShowError("Failed to update firmware", error);
                        }
                    }
                });
            }
		});
	}

	/**
	 * Does nothing unless both the asset URI and its change log file are found; the file is opened
	 * with the platform's associated program.
	 */
	protected void showChangeLog() {
		URI firmwareAssetUri = FirmwareUtils.getAdapterFirmwareAssetURI(device);
		if(firmwareAssetUri != null) {
			// an actual asset where available
	        File changelog = FirmwareUtils.getFirmwareChangeLog(firmwareAssetUri);
	        if (changelog != null) {
	            PlatformUtils.programLaunchAsync(changelog.getAbsolutePath());
	        }
		}
	}

    /**
     * A failure to show the device view is only logged, so the configuration dialog still opens. A
     * non-empty tabLabel selects that tab. The final getDebugMode re-reads the mode after
     * configuration, and on Ethernet its job listener can trigger refreshUI.
     */
    protected void launchAdapterConfig(Shell shell, String tabLabel) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.pelnelio.ss.platform.internal.api.device.ui.DeviceView", null, IWorkbenchPage.VIEW_ACTIVATE);
                } catch (PartInitException e) {
                    Activator.reporter.logException(e);
                }
                if (tabLabel != null && !tabLabel.isEmpty()) {
                    DeviceConfigurationDialog.open(shell, device, tabLabel);
                } else {
                    DeviceConfigurationDialog.open(shell, device);
                }
                getDebugMode();
            }
        });

    }

}
