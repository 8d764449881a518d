/*
 * Keeps one HWToolsDeviceStatus for the current launch context and pushes its JSON to socket
 * clients. The static fields are guarded by the singleton instance's lock. Events only arrive
 * after instance() has first run the constructor, which registers with LaunchContextManager. On
 * each context change, clients first get the no-device placeholder, and then the new status is
 * built and sent.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.descriptor.core.manager.SingletonAccessor;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContextListener;
import com.pelnelio.ss.platform.api.launcher.ui.LaunchContextManager;

import org.json.JSONObject;

public class LaunchContextListener implements ILaunchContextListener {

    private static ILaunchContext currentContext = null;
    private static HWToolsDeviceStatus hwToolsDeviceStatus = null;

    private static class SingletonHolder {
        private static final LaunchContextListener INSTANCE = new LaunchContextListener();
    }

    @SingletonAccessor
    public static LaunchContextListener instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialised lazily, so registration for context events happens on the
     * first instance() call.
     */
    LaunchContextListener() {
        LaunchContextManager.instance().addListener(this);
    }

    public static ILaunchContext getCurrentContext() {
        synchronized (SingletonHolder.INSTANCE) {
            return currentContext;
        }
    }

    public static HWToolsDeviceStatus getHwToolsDeviceStatus() {
        synchronized (SingletonHolder.INSTANCE) {
            return hwToolsDeviceStatus;
        }
    }

    @Override
    public synchronized void contextChanged(ILaunchContext context) {
        synchronized (SingletonHolder.INSTANCE) {
            currentContext = context;
        }
        DeviceStatusSocketCreator.notifyClients(HWToolsDeviceStatus.noDeviceJson().toString());
        createStatus(context);
        notifyDeviceStatus();
    }

    private void createStatus(ILaunchContext context) {
        synchronized (SingletonHolder.INSTANCE) {
            // The anonymous subclass routes refreshUI to notifyDeviceStatus, so firmware and
            // debug-mode callbacks push fresh JSON to clients.
            hwToolsDeviceStatus = new HWToolsDeviceStatus(context) {
                @Override
                public void refreshUI() {
                   notifyDeviceStatus();
                }
            };
            hwToolsDeviceStatus.initStatusInfo();
        }
    }

    /**
     * Builds the JSON under the lock but sends it outside. It sends only when the JSON's hash
     * equals the current context's hash. Example: a late refresh from a status built for a context
     * with hash H1 is dropped once the current context has hash H2.
     */
    private void notifyDeviceStatus() {
        JSONObject json;
        boolean notifyClients = false;
        synchronized (SingletonHolder.INSTANCE) {
            json = hwToolsDeviceStatus.getDeviceStatusJson();
            int contextHash = json.getInt(HWToolsDeviceStatus.CONTEXT_HASH);
            if (currentContext.hashCode() == contextHash) {
                notifyClients = true;
            }
        }
        if(notifyClients) {
            DeviceStatusSocketCreator.notifyClients(json.toString());
        }
    }
}
