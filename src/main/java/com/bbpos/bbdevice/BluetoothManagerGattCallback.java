/*
 * Handles the GATT callbacks for one reader connection: it drives the connection setup and
 * rebuilds the reader's responses from notification bytes into whole frames for the manager. Setup
 * runs in order: a connected state while btv4State is 4 starts service discovery, then
 * onServicesDiscovered finds the service, characteristics and descriptor and enables
 * notifications. onDescriptorWrite then either requests a 64-byte MTU, with onMtuChanged carrying
 * on, or calls startReader directly; startReader starts the worker and monitor threads and writes
 * the init command. Incoming bytes build up in buffer across callbacks, because a frame may span
 * several notifications. They are parsed in one of three ways: raw passthrough, long frames
 * (delimited or length-prefixed), or short frames. Write completions and disconnects wake threads
 * waiting on the manager's writeLock and connectionLock.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.io.ByteArrayOutputStream;

final class BluetoothManagerGattCallback extends BluetoothGattCallback {

    /**
     * The manager's connection state (btv4State, btv4Connected, bluetoothGatt, threads) is read
     * and changed directly from these callbacks.
     */
    BluetoothManager manager;
    private final BluetoothDevice device;
    /**
     * Holds received bytes that are not yet part of a complete frame; it lasts across
     * notifications and is reset or replaced each time a frame is taken from its front.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    BluetoothManagerGattCallback(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic) {
        manager.log("[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] Thread.currentThread().getId() : "
                + Thread.currentThread().getId());
        try {
            // Only this notification's bytes; earlier unparsed bytes live in buffer.
            byte[] rspMsg = characteristic.getValue();

            // Raw mode skips all framing: bytes go to the manager's rawDataStream and buffer is
            // left untouched.
            if (BBDeviceController.rawDataMode) {
                manager.rawDataStream.write(rspMsg, 0, rspMsg.length);
            } else {
                buffer.write(rspMsg, 0, rspMsg.length);
                manager.log("[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] inraw: " + HexUtils.toHexString(rspMsg));
                // From here rspMsg is everything buffered so far, so a frame split across
                // notifications is parsed once its tail arrives.
                rspMsg = buffer.toByteArray();
                if (!manager.useShortFrames) {
                    while (rspMsg != null) {
                        // Anything shorter than 7 bytes, including a tail left after taking a
                        // frame, stays in buffer for the next notification.
                        if (rspMsg.length < 7) {
                            return;
                        }

                        // Two leading zero bytes select the length-prefixed branch below; anything
                        // else is treated as a delimited frame.
                        if (rspMsg[0] != 0x00 || rspMsg[1] != 0x00) {  // frame delimited by 0xAA ... 0xBB, with 0xCC as escape byte
                            int index = 0;
                            // If no 0xAA is present, index ends equal to the length.
                            while (index < rspMsg.length && rspMsg[index] != (byte) 0xAA) {
                                index ++;
                            }

                            // Bytes before the start marker are dropped: 01 02 AA 10 BB gives
                            // index 2 and leaves AA 10 BB; with no 0xAA at all buffer becomes
                            // empty and the loop below finds nothing.
                            if (index > 0) {
                                buffer.reset();
                                buffer.write(rspMsg, index, rspMsg.length - index);
                                rspMsg = buffer.toByteArray();
                            }

                            boolean findFrameEnd = false;
                            // Scanning starts at 1 so the start marker at index 0 is never taken
                            // as the end.
                            int i = 1;
                            while (i < rspMsg.length) {
                                if (rspMsg[i] == (byte) 0xBB) {
                                    // an 0xBB preceded by an odd number of escape bytes is data, not the frame end
                                    int escapeCharCount = 0;
                                    int x = i - 1;
                                    // Counts the run of 0xCC just before the 0xBB: in AA 01 CC BB
                                    // 02 BB the first 0xBB has one escape and is skipped, the
                                    // second has none, so the frame is all 6 bytes.
                                    while (x >= 0 && rspMsg[x] == (byte) 0xCC) {
                                        escapeCharCount ++;
                                        x --;
                                    }
                                    if (escapeCharCount % 2 == 0) {
                                        // The frame keeps both markers and its escape bytes when
                                        // it is passed to receiveFrame.
                                        byte[] b = new byte[i+1];
                                        System.arraycopy(rspMsg, 0, b, 0, b.length);
                                        manager.receiveFrame(b);
                                        // A fresh buffer holds only what follows the frame; null
                                        // rspMsg ends the outer loop when nothing follows.
                                        buffer = new ByteArrayOutputStream();
                                        if (rspMsg.length == b.length) {
                                            rspMsg = null;
                                        } else {
                                            buffer.write(rspMsg, b.length, rspMsg.length - b.length);
                                            rspMsg = buffer.toByteArray();
                                        }
                                        findFrameEnd = true;
                                        break;
                                    }
                                }
                                i++;
                            }

                            // No unescaped end marker yet, so parsing stops and buffer, now
                            // starting at 0xAA, waits for more bytes.
                            if (!findFrameEnd) {
                                break;
                            }
                        } else {  // length-prefixed message with a trailing checksum byte
                            // Big-endian 16-bit length from bytes 2 and 3; the whole message is 5
                            // + length bytes with the checksum last, so length 3 gives 8 bytes, b
                            // holds the first 7 and the checksum is at index 7.
                            int length = ((rspMsg[2] & 0xFF) << 8) | (rspMsg[3] & 0xFF);
                            // An incomplete message returns with buffer unchanged, to be parsed
                            // again after the next notification.
                            if (rspMsg.length >= 5 + length) {
                                byte[] b = new byte[5 + length - 1];
                                System.arraycopy(rspMsg, 0, b, 0, b.length);

                                // The checksum covers every byte before it and is compared with
                                // the byte that follows b.
                                if (Checksum.calculate(b) == rspMsg[b.length]) {
                                    // Only the bytes after this message, if any, are kept for the
                                    // next loop pass.
                                    buffer.reset();
                                    if (b.length+1 < rspMsg.length) {
                                        buffer.write(rspMsg, (b.length+1), rspMsg.length - (b.length+1));
                                    }
                                    {
                                        // wrap the message into an escaped 0xAA ... 0xBB frame
                                        byte[] rspMsg2 = new byte[5 + length];
                                        // Unlike b, this copy includes the checksum byte.
                                        System.arraycopy(rspMsg, 0, rspMsg2, 0, rspMsg2.length);

                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        baos.write(0xAA);
                                        for (int x= 0; x < rspMsg2.length; x++) {
                                            // Each marker or escape value in the data gets a 0xCC
                                            // before it, so 00 AA is framed as AA 00 CC AA BB.
                                            if (rspMsg2[x] == (byte) 0xAA || rspMsg2[x] == (byte) 0xBB || rspMsg2[x] == (byte) 0xCC) {
                                                baos.write(0xCC);
                                            }
                                            baos.write(rspMsg2[x]);
                                        }
                                        baos.write(0xBB);
                                        rspMsg2 = baos.toByteArray();
                                        // The rebuilt frame goes to processFrame, while the
                                        // delimited and short-frame paths call receiveFrame.
                                        manager.processFrame(rspMsg2);
                                    }

                                    // An empty remainder is under 7 bytes, so the next pass
                                    // returns.
                                    rspMsg = buffer.toByteArray();
                                } else {
                                    // drop the message that failed its checksum, keep what follows it
                                    buffer.reset();
                                    // When nothing follows the bad message, a zero-length write
                                    // leaves buffer empty.
                                    buffer.write(rspMsg, b.length + 1, rspMsg.length - (b.length + 1));
                                    rspMsg = buffer.toByteArray();
                                }
                            } else {
                                return;
                            }
                        }
                    }
                    // Reached when the delimited branch used up every byte or found no end marker.
                    return;
                }

                // Short frames carry a payload length in byte 1 and total that plus 3 bytes, so
                // 0x05 there means an 8-byte frame; complete frames are taken one by one and a
                // partial tail stays in buffer.
                if (rspMsg.length > 1) {
                    while (rspMsg.length > 1 && (rspMsg[1] & 0xFF) + 3 <= rspMsg.length) {
                        byte[] b = new byte[(rspMsg[1] & 0xFF) + 3];
                        System.arraycopy(rspMsg, 0, b, 0, b.length);
                        manager.receiveFrame(b);
                        buffer = new ByteArrayOutputStream();
                        // An exact fit leaves the fresh buffer empty and ends the loop.
                        if (rspMsg.length == b.length) {
                            break;
                        } else {
                            buffer.write(rspMsg, (b.length), rspMsg.length - b.length);
                            rspMsg = buffer.toByteArray();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A failure is reported only while the link is flagged connected, and the flag is
            // cleared first so later failures start no more handlers; handleReceiveError runs on
            // its own thread, off the GATT callback thread.
            if (manager.btv4Connected) {
                manager.btv4Connected = false;
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        manager.handleReceiveError();
                    }
                }).start();
            }
        }
    }

    /**
     * Every thread waiting on the static writeLock is woken when a characteristic write completes.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        manager.log("[connectBTv4] [BluetoothGattCallback] [onCharacteristicWrite] status : " + status + ", Thread.currentThread().getId() : " + Thread.currentThread().getId());
        synchronized (BluetoothManager.writeLock) {
            BluetoothManager.writeLock.notifyAll();
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A connection is accepted only in btv4State 4; in any other state the new GATT link is
        // closed and the state goes back to 0.
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // Attempts to discover services after successful connection.
            if (manager.btv4State == 4) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The state moves to 5 before discovery; its result arrives in
                    // onServicesDiscovered.
                    manager.btv4Connected = true;
                    manager.setBtv4State(5);
                    manager.connectedDevice = device;
                    gatt.discoverServices();
                } else {
                    // A failed connect closes the GATT link, clears the connection mode and state,
                    // then reports FAIL_TO_START_BT.
                    if (manager.bluetoothGatt != null) {
                        manager.bluetoothGatt.disconnect();
                        manager.bluetoothGatt.close();
                        manager.bluetoothGatt = null;
                    }
                    manager.controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
                    manager.setBtv4State(0);
                    manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                }
            } else {
                if (manager.bluetoothGatt != null) {
                    manager.bluetoothGatt.disconnect();
                    manager.bluetoothGatt.close();
                    manager.bluetoothGatt = null;
                }
                manager.setBtv4State(0);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The raw data handler is told only if a connection had been under way, with btv4State
            // not 0.
            if (BBDeviceController.rawDataMode && manager.btv4State != 0) {
                BBDeviceController.rawDataHandler.handleDisconnect();
            }
            if (manager.bluetoothGatt != null) {
                manager.bluetoothGatt.disconnect();
                manager.bluetoothGatt.close();
                manager.bluetoothGatt = null;
            }
            // btv4Connected is cleared before the waiters are woken, so a woken thread sees the
            // link as down; notify wakes at most one waiter on each lock.
            manager.btv4Connected = false;
            synchronized (BluetoothManager.writeLock) {
                BluetoothManager.writeLock.notify();
            }
            synchronized (manager.connectionLock) {
                manager.connectionLock.notify();
            }
            manager.monitorThread = null;
            manager.setBtv4State(0);
            // The controller hears of the disconnect last, after the manager's state is already 0.
            manager.controller.handleDisconnected();
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        manager.log("[connectBTv4] [BluetoothGattCallback] [onDescriptorRead] gatt: " + gatt + ", descriptor: " + descriptor + ", status: " + status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        manager.log("[connectBTv4] [BluetoothGattCallback] [onDescriptorWrite] gatt.getDevice().getName(): " + gatt.getDevice().getName() + ", descriptor.getUuid(): " + descriptor.getUuid() + ", status: " + status);
        // Exactly one path reaches startReader per descriptor write: on API 21 and up, when
        // shouldRequestMtu is true, the MTU request defers it to onMtuChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && manager.shouldRequestMtu()) {
            gatt.requestMtu(64);
        } else {
            startReader(gatt);
        }
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    /**
     * startReader runs whatever status or granted mtu is reported.
     */
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        manager.log("[connectBTv4] [BluetoothGattCallback] [onMtuChanged] gatt.getDevice().getName(): " + gatt.getDevice().getName() + ", mtu: " + mtu + ", status: " + status);
        // the setup onDescriptorWrite leaves to this callback when it requests the MTU
        startReader(gatt);
    }

    // starts the worker and monitor threads and sends the reader its init command
    private void startReader(BluetoothGatt gatt) {
        BluetoothManager.access$9700(manager, 0);
        BluetoothManager.access$9800(manager, -1);
        // Each call creates and starts a new WorkerThread and MonitorThread bound to manager.
        manager.workerThread = manager.new WorkerThread();
        manager.workerThread.start();
        manager.monitorThread = manager.new MonitorThread();
        manager.monitorThread.start();
        // BluetoothManagerInitWatchdog polls manager.isInitializing to decide whether to resend
        // this command or give up.
        manager.setInitializing(true);
        manager.writeCharacteristic.setValue(HexUtils.fromHexString("5507003F0000000101B8"));
        // Completion of this write comes back through onCharacteristicWrite, which wakes writeLock
        // waiters.
        gatt.writeCharacteristic(manager.writeCharacteristic);
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Each setup failure below (service, read characteristic, descriptor, descriptor write)
        // gets the same teardown: clear the mode, report FAIL_TO_START_BT, close the GATT link and
        // reset the state to 0.
        BluetoothGattService mCustomService = gatt.getService(BluetoothManager.UUID_SERVICE);
        if (mCustomService == null) {
            manager.controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
            if (manager.bluetoothGatt != null) {
                manager.bluetoothGatt.disconnect();
                manager.bluetoothGatt.close();
                manager.bluetoothGatt = null;
            }
            manager.setBtv4State(0);
            return;
        }
        /*get the read characteristic from the service*/
        BluetoothGattCharacteristic readChar = mCustomService.getCharacteristic(BluetoothManager.UUID_READ);
        if (readChar == null) {
            manager.controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
            if (manager.bluetoothGatt != null) {
                manager.bluetoothGatt.disconnect();
                manager.bluetoothGatt.close();
                manager.bluetoothGatt = null;
            }
            manager.setBtv4State(0);
            return;
        }

        //get the write Characteristic from the service
        manager.writeCharacteristic = null;
        if (manager.writeCharacteristic != null) {
            manager.useWriteCharacteristic = false;
        } else {
            manager.useWriteCharacteristic = true;
            manager.writeCharacteristic = mCustomService.getCharacteristic(BluetoothManager.UUID_WRITE);
        }

        final BluetoothGattDescriptor descriptor = readChar.getDescriptor(BluetoothManager.UUID_DESC);
        if (descriptor == null) {
            manager.controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
            if (manager.bluetoothGatt != null) {
                manager.bluetoothGatt.disconnect();
                manager.bluetoothGatt.close();
                manager.bluetoothGatt = null;
            }
            manager.setBtv4State(0);
            return;
        }

        // Notifications are enabled locally first; the descriptor write then enables them on the
        // reader, and its completion continues setup in onDescriptorWrite.
        gatt.setCharacteristicNotification(readChar, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A false return means the descriptor write was not started, so onDescriptorWrite will not
        // follow.
        if (!gatt.writeDescriptor(descriptor)) {
            manager.controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            manager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
            if (manager.bluetoothGatt != null) {
                manager.bluetoothGatt.disconnect();
                manager.bluetoothGatt.close();
                manager.bluetoothGatt = null;
            }
            manager.setBtv4State(0);
        }
    }

}
