/*
 * Builds the argument map for the get, set and autoset CTune adapter pack functions. Ethernet
 * devices are addressed by adapter IP under "addr", USB devices by adapter serial number under
 * "sn", and any other device type is rejected with an IllegalArgumentException.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.device.core.DeviceUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.util.HashMap;
import java.util.Map;

public class CTuneArgs {

	public static final FunctionType GET_TYPE = FunctionType.make("get-ctune");
	public static final FunctionType SET_TYPE = FunctionType.make("set-ctune");
	public static final FunctionType AUTOSET_TYPE = FunctionType.make("autoset-ctune");
	private static final String ARG_SERIAL_NUMBER = "sn";
	private static final String ARG_ADDRESS = "addr";
	private static final String CTUNE_VALUE = "value";

	
	public static Map<String,Object> makeArguments(IDevice device)
	{
		return makeArguments(device, null);
	}
	/**
	 * The value entry is added only when non-null, so the one-argument overload yields just the
	 * device address entry.
	 */
	public static Map<String,Object> makeArguments(IDevice device, Long value)
	{
		Map<String,Object> args = new HashMap<String, Object>();
		
		// a null device yields no arguments
		if (device != null) {
			if (DeviceUtils.isEthernetDevice(device)) {
				args.put(ARG_ADDRESS, device.hardware().adapterIPAddress());
			} else if (DeviceUtils.isUsbDevice(device)) {
				args.put(ARG_SERIAL_NUMBER, device.hardware().adapterSerialNumber());
			} else {
				throw new IllegalArgumentException("Can't execute CTune command on this device: " + device.toString());
			}
			if (value != null) {
				args.put(CTUNE_VALUE, value);
			}
		}

		return args;
	}
}
