/*
 * Robolectric tests of SetupController's scan and card reader test flows, run against the
 * BBDeviceController reader. The listener keeps scan codes and test codes in separate lists and
 * remembers the latest device list, so tests can check each flow's codes in order. setUp grants
 * coarse location, enables Bluetooth and gets the controller for the activity; tearDown releases
 * its resources after every test. Tests move the paused main looper clock with idle: one second is
 * enough for a scan to report SCANNING and find the reader, and about twenty more end it. The last
 * test drives CardReaderTester directly with a short connection timeout.
 */
package com.telvofen.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupControllerTest {
    private final List<ResultCode> scanCodes = new ArrayList<>();
    private final List<ResultCode> testCodes = new ArrayList<>();
    /**
     * Replaced on each scan result, so it always holds the most recent list.
     */
    private List<Device> devices;
    private final ISetupController listener = new ISetupController() {
        @Override
        public void onScanResult(ResultCode code, List<Device> found) {
            scanCodes.add(code);
            devices = found;
        }

        @Override
        public void onTestCardReader(ResultCode code) {
            testCodes.add(code);
        }
    };
    private Activity activity;
    private SetupController setup;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted because scans and reader tests are refused without it, as the refusal tests
        // show.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setup = SetupController.getInstance(activity);
    }

    @After
    public void tearDown() {
        setup.releaseResources();
    }

    private CardReader walkerBt() {
        // The first supported reader type; the scan test expects the devices it finds to be of
        // type WALKER_BT.
        return setup.getSupportedCardReaders().get(0);
    }

    private void idle(int seconds) {
        // Advancing the looper clock runs timed scan steps without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scanFindsTheReaderThenCompletes() {
        assertEquals(ReturnCode.SUCCESS, setup.getAvailableDevices(walkerBt(), listener));
        // After one second only SCANNING has arrived; the next 20 seconds bring SCAN_COMPLETED.
        idle(1);
        assertEquals(Arrays.asList(ResultCode.SCANNING), scanCodes);
        idle(20);
        assertEquals(Arrays.asList(ResultCode.SCANNING, ResultCode.SCAN_COMPLETED), scanCodes);
        assertEquals(1, devices.size());
        assertEquals(BBDeviceController.READER_ADDRESS, devices.get(0).getMacAddress());
        assertEquals(DeviceType.WALKER_BT, devices.get(0).getDeviceType());
    }

    @Test
    public void scanIsRefusedWithoutParamsBluetoothOrLocation() {
        // Null reader or listener is refused on the spot with INVALID_PARAMS and sends no
        // callback, as the final list of two codes confirms.
        assertEquals(ReturnCode.INVALID_PARAMS, setup.getAvailableDevices(null, listener));
        assertEquals(ReturnCode.INVALID_PARAMS, setup.getAvailableDevices(walkerBt(), null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        setup.getAvailableDevices(walkerBt(), listener);
        // Bluetooth is still off here, yet the second call reports LOCATION_PERMISSION_NEEDED, so
        // the permission is checked before Bluetooth.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        setup.getAvailableDevices(walkerBt(), listener);
        // Idling past the scan duration shows that neither refused call started a scan: no
        // SCANNING or SCAN_COMPLETED follows.
        idle(21);
        assertEquals(Arrays.asList(ResultCode.BLUETOOTH_OFF, ResultCode.LOCATION_PERMISSION_NEEDED), scanCodes);
    }

    @Test
    public void stopScanStopsARunningScanOnly() {
        // With no scan running, stopScan is refused.
        assertEquals(ReturnCode.SCANNING_NOT_IN_PROGRESS, setup.stopScan());
        setup.getAvailableDevices(walkerBt(), listener);
        idle(1);
        // Stopped after one second: SCAN_STOPPED follows SCANNING in place of SCAN_COMPLETED, and
        // the reader found so far is still reported.
        assertEquals(ReturnCode.SUCCESS, setup.stopScan());
        idle(21);
        assertEquals(Arrays.asList(ResultCode.SCANNING, ResultCode.SCAN_STOPPED), scanCodes);
        assertEquals(1, devices.size());
    }

    @Test
    public void testCardReaderConnectsAndReadsACard() {
        // the scan's caller is another than the test's
        setup.getAvailableDevices(walkerBt(), new ISetupController() {
            @Override
            public void onScanResult(ResultCode code, List<Device> found) {
                devices = found;
            }

            @Override
            public void onTestCardReader(ResultCode code) {
            }
        });
        idle(1);
        // Tests the device the scan found, reporting to this test's listener; two seconds of
        // looper time bring READY_TO_INSERT_SWIPE then TEST_SUCCESS.
        assertEquals(ReturnCode.SUCCESS, setup.testCardReader(devices.get(0), listener));
        idle(2);
        assertEquals(Arrays.asList(ResultCode.READY_TO_INSERT_SWIPE, ResultCode.TEST_SUCCESS), testCodes);
    }

    @Test
    public void testCardReaderIsRefusedWithoutBluetoothOrLocation() {
        setup.getAvailableDevices(walkerBt(), listener);
        idle(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Same order of checks as the scan: Bluetooth off first, then denied location while
        // Bluetooth is still off. No idle precedes the assertion, so both codes arrive during the
        // calls.
        setup.testCardReader(devices.get(0), listener);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        setup.testCardReader(devices.get(0), listener);
        assertEquals(Arrays.asList(ResultCode.BLUETOOTH_OFF, ResultCode.LOCATION_PERMISSION_NEEDED), testCodes);
    }

    @Test
    public void releaseResourcesEndsTheTestAndForgetsTheScanner() {
        setup.getAvailableDevices(walkerBt(), listener);
        idle(1);
        setup.testCardReader(devices.get(0), listener);
        // A running reader test holds at least one registered receiver; releaseResources must
        // unregister all, stop the scan and prevent any later test code.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().size() > 0);
        setup.releaseResources();
        assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        assertEquals(ReturnCode.SCANNING_NOT_IN_PROGRESS, setup.stopScan());
        idle(2);
        assertTrue(testCodes.isEmpty());
    }

    @Test
    public void testOfAReaderThatNeverAnswersTimesOutAndReleasesIt() throws InterruptedException {
        // A tester with a 100 ms connection timeout, pointed at an address the test expects never
        // to answer.
        CardReaderTester tester = new CardReaderTester(listener);
        tester.connectionTimeoutMillis = 100;
        tester.testDevice(new Gson().fromJson("{\"deviceType\":\"WALKER_BT\",\"macAddress\":\"00:11:22:AA:BB:02\"}", Device.class), activity);
        // Up to 100 rounds of 50 ms real sleep, each followed by idle(0), which runs due tasks
        // without moving the looper clock.
        for (int i = 0; i < 100 && testCodes.isEmpty(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // Exactly one CONNECTION_TIMEOUT is expected, and the reader's receivers must be gone
        // afterwards.
        assertEquals(Arrays.asList(ResultCode.CONNECTION_TIMEOUT), testCodes);
        assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    }
}
