/*
 * Routes OSGi events by exact topic match. The refresh topic reloads all firmware info of the
 * shared device status and pushes it. The update topic can download and install the newest adapter
 * firmware for the device carried in the event.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * <p>
 * Event handler on device status refresh and Update Firmware events
 * </p>
 */
public class UpdateFirmwareHandler implements EventHandler {

    /**
     * Topics and property keys are matched with equals, so senders must use exactly these strings.
     */
    private static final String REFRESH_DEVICE_STATUS_TOPIC = "HWTools_RefreshDeviceStatus";
    private static final String UPDATE_ADAPTER_FW_TOPIC = "UpdateFirmware";
    private static final String UPDATE_FW_DEVICE_PARAM = "device";
    private static final String UPDATE_FW_DOWNLOAD_PARAM = "download";

    @Override
    public void handleEvent(Event event) {
        if (event.getTopic().equals(REFRESH_DEVICE_STATUS_TOPIC)) {
            refreshUI();
        } else if (event.getTopic().equals(UPDATE_ADAPTER_FW_TOPIC)) {
            updateFirmware(event);
        }
    }

    /**
     * Ignores the event unless the device property is an IDevice. Download defaults to false when
     * the property is missing or not a Boolean, and in that case nothing happens. A download
     * failure throws past asyncExec, so no install is attempted. The install runs later on the UI
     * thread, where a missing package becomes a reported error.
     */
    private void updateFirmware(Event event) {
        Object deviceParam = event.getProperty(UPDATE_FW_DEVICE_PARAM);
        Object downloadParam = event.getProperty(UPDATE_FW_DOWNLOAD_PARAM);
        if(deviceParam == null || !(deviceParam instanceof IDevice)) {
            return;
        }
        IDevice device = (IDevice) deviceParam;

        boolean download = false;
        if (downloadParam != null && downloadParam instanceof Boolean) {
            download = (Boolean) downloadParam;
        }

        if (download) {
            try {
                if (FirmwareUtils.assetUpdateAvailable(device)) {
                    FirmwareUtils.downloadLatestAssets(device);
                }

                Display.getDefault().asyncExec(() -> {
                    try {
                        IPath file = FirmwareUtils.getLatestAdapterFirmwarePackage(device);
                        if (file == null) {
                            throw new Exception("Firmware file not found");
                        }
                        FirmwareUtils.updateFirmware(device, file);
                    } catch (Exception error) {
                        Activator.reporter.logAndShowError("Failed to locate local adapter firmware image", error);
                    }
                });
            } catch (Exception error) {
                Activator.reporter.logAndShowError("Failed to download latest firmware", error);
            }
        }
    }

    /**
     * Relies on LaunchContextListener having built a status through at least one context change;
     * reload set to true reloads every firmware entry before clients are notified.
     */
    private void refreshUI() {
        LaunchContextListener.getHwToolsDeviceStatus().refreshUI(true);
    }
}
