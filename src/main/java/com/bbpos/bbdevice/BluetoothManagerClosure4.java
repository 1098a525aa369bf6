package com.bbpos.bbdevice;

final class BluetoothManagerClosure4 implements Runnable {

    private BluetoothManager manager;

    BluetoothManagerClosure4(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.deliverNotification(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
    }

}
