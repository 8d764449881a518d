/*
 * Eclipse adapter factory that hands out one shared HWToolsDeviceStatusInfo as the
 * IDeviceDetailsUI for devices passing AdapterUtils.isHWToolsAdapter, and null for anything else.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.ui.IDeviceDetailsUI;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;

import org.eclipse.core.runtime.IAdapterFactory;

public class DeviceStatusAdapterFactory implements IAdapterFactory {
    
    /**
     * Created once per factory, so every qualifying device receives this same object rather than
     * its own.
     */
    private HWToolsDeviceStatusInfo info = new HWToolsDeviceStatusInfo();

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adaptableObject instanceof IDevice && adapterType.equals(IDeviceDetailsUI.class)) {
            IDevice device = (IDevice) adaptableObject;
            if (AdapterUtils.isHWToolsAdapter(device)) {
                return adapterType.cast(info);
            }
        }
        // Null tells the adapter framework this factory cannot adapt the object to the requested
        // type.
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        // Must stay in step with the type checked in getAdapter.
        return new Class[] { IDeviceDetailsUI.class };
    }
}
