/*
 * Watches reader initialization in two steps: after one second, if the manager is still
 * initializing, it resends the init command. After four more seconds, if still initializing, it
 * clears the connection mode, sends NotifyOnError and forgets connectedDevice.
 */
package com.bbpos.bbdevice;

final class BluetoothManagerInitWatchdog implements Runnable {

    private BluetoothManager manager;

    BluetoothManagerInitWatchdog(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        // An interrupted sleep only shortens the wait; the check still runs.
        if (manager.isInitializing) {
            manager.writeData(HexUtils.fromHexString("5507003F0000000101B8"));
        }

        try {
            Thread.sleep(4000);
        } catch (Exception e) {
        }
        if (manager.isInitializing) {
            manager.log("[initialize] Initialization take too long. Stop");
            manager.controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            manager.sendNotification(BluetoothManager.NotifyID.NotifyOnError);
            manager.connectedDevice = null;
        }
    }

}
