/*
 * Feeds bytes to BluetoothManagerGattCallback as GATT notifications and records each frame it
 * hands to the BluetoothManager. The tests cover three cases. Length-prefixed messages are tested
 * with a rejected one followed by two in one notification. Short frames are split across
 * notifications. The init command must be written once the MTU answer arrives.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerGattCallbackTest {
    private static final String INIT = "5507003F0000000101B8";
    private final List<String> frames = new ArrayList<>();
    /**
     * processFrame is overridden to keep each frame as hex instead of acting on it.
     */
    private final BluetoothManager manager = new BluetoothManager() {
        @Override
        void processFrame(byte[] frame) {
            frames.add(HexUtils.toHexString(frame));
        }
    };
    private BluetoothManagerGattCallback callback;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        gatt = ShadowBluetoothGatt.newInstance(device);
        callback = new BluetoothManagerGattCallback(manager, device);
        shadowOf(gatt).setGattCallback(callback);
        // Marked connected, so the short-frame test can check that a split frame does not drop the
        // connection.
        manager.btv4Connected = true;
    }

    private void notify(String hex) {
        // A fresh characteristic carries each notification's bytes.
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        read.setValue(HexUtils.fromHexString(hex));
        callback.onCharacteristicChanged(gatt, read);
    }

    @Test
    public void lengthPrefixedMessagesAfterABadChecksumAndTwoInOneNotificationAreAllProcessed() {
        // This message is dropped. Only the two complete messages of the next notification reach
        // processFrame, each wrapped as AA ... BB.
        notify("00000002010200");
        notify("000000020102FB" + "000000020304F7");

        assertEquals(Arrays.asList("AA000000020102FBBB", "AAE62D5166B0E9C0B6"), frames);
    }

    @Test
    public void shortFrameWithOneByteOfTheNextKeepsTheConnectionAndTheNextNotificationCompletesIt() {
        manager.useShortFrames = true;

        // The extra 55 is the first byte of the next frame, and the next notification supplies the
        // rest of it, so both frames come out whole.
        notify(INIT + "55");
        notify(INIT.substring(2));

        assertTrue(manager.btv4Connected);
        assertEquals(Arrays.asList(INIT, INIT), frames);
    }

    @Test
    public void mtuAnswerStartsTheSetupByWritingTheInitCommand() {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        manager.writeCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(manager.writeCharacteristic);

        // A successful MTU answer makes the callback write INIT to the manager's write
        // characteristic.
        callback.onMtuChanged(gatt, 64, BluetoothGatt.GATT_SUCCESS);

        assertArrayEquals(HexUtils.fromHexString(INIT), shadowOf(gatt).getLatestWrittenBytes());
    }
}
