/*
 * Stand-in for the card-reader maker's BluetoothManager (the maker's SDK can't be had here): only the members the
 * BluetoothManager callback files use, so that they compile. Nothing in the tree starts it; the simulated reader is
 * BBDeviceController. The methods the callback files call are declared with only the work the stand-in needs.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

class BluetoothManager {

    enum NotifyID { NotifyOnError, NotifyOnBTv2Disconnected }

    class WorkerThread extends Thread {
    }

    class MonitorThread extends Thread {
    }

    static final Object writeLock = new Object();
    static UUID UUID_SERVICE, UUID_READ, UUID_WRITE;
    static UUID UUID_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    BBDeviceController controller;
    boolean isInitializing;
    BluetoothDevice connectedDevice;
    ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
    boolean useShortFrames;
    boolean btv4Connected;
    int btv4State;
    BluetoothGatt bluetoothGatt;
    final Object connectionLock = new Object();
    MonitorThread monitorThread;
    WorkerThread workerThread;
    BluetoothGattCharacteristic writeCharacteristic;
    boolean useWriteCharacteristic;

    void sendNotification(final NotifyID id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverNotification(id);
            }
        });
    }

    void deliverNotification(NotifyID id) {
        if (id == NotifyID.NotifyOnError) {
            controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
        } else {
            controller.handleDisconnected();
        }
    }

    void processFrame(byte[] frame) {
        isInitializing = false;
        log("frame: " + HexUtils.toHexString(frame));
    }

    void handleReceiveError() {
        controller.handleDisconnected();
    }

    void log(String message) {
        Log.d("BluetoothManager", message);
    }

    void writeData(byte[] data) {
        if (bluetoothGatt != null && writeCharacteristic != null) {
            writeCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }

    void receiveFrame(byte[] frame) {
        processFrame(frame);
    }

    void setBtv4State(int state) {
        btv4State = state;
    }

    boolean shouldRequestMtu() {
        return false;
    }

    static void access$9700(BluetoothManager manager, int count) {
    }

    static void access$9800(BluetoothManager manager, int command) {
    }

    void setInitializing(boolean initializing) {
        isInitializing = initializing;
    }
}
