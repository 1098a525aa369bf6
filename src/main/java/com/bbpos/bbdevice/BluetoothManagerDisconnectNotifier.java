/*
 * Wraps delivery of the NotifyOnBTv2Disconnected notification in a Runnable, so whichever thread
 * or queue runs it makes the manager deliver that notification.
 */
package com.bbpos.bbdevice;

final class BluetoothManagerDisconnectNotifier implements Runnable {

    private BluetoothManager manager;

    BluetoothManagerDisconnectNotifier(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.deliverNotification(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
    }

}
