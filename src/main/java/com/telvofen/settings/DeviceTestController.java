/*
 * Contract for scanning for card readers, testing one, stopping a scan and releasing resources.
 */
package com.telvofen.settings;

import android.content.Context;

interface DeviceTestController {
    void testDevice(Device device, Context context);
    void scanDevices(CardReader reader, Context context);
    void release();
    boolean stopScan();
    void setController(ISetupController controller);
}
