/*
 * Picks the handler for a pin pad: UsEmvHandler only when the device reports both the EMV and
 * CountryUs features, otherwise UsHandler, including for a null device, since both flags start
 * false.
 */
package com.telvofen.transactions.handlers;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.transactions.handlers.US.UsEmvHandler;
import com.telvofen.transactions.handlers.US.UsHandler;

public class HandlerFactory {

	/**
	 * Function to return IHandler implementation according to country support and emv support.
	 */
	public static IHandler getHandlerObject(PinPadDevice mDevice) {

		boolean isEMV = false, isUs = false;

		if (mDevice != null) {
			isEMV = mDevice.supportsFeature(DeviceEnums.Features.EMV);
			isUs = mDevice.supportsFeature(DeviceEnums.Features.CountryUs);
		}

		if (isEMV && isUs) {
			return new UsEmvHandler();

		} else {
			return new UsHandler();
		}
	}
}
