/*
 * Callback through which firmware entries request a status refresh.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

public interface IDeviceStatusRefresher {
    void refreshUI(boolean reloadFirmwareInfo);
}
