/*
 * Robolectric tests that drive PinPadHandler through its IDevice listener and check the exact
 * order of the callbacks it produces. The listener turns each response code or application list
 * into a string in calls and keeps each card read in cards, and await idles the main looper until
 * calls reaches a given size. Each test connects through a Device parsed from JSON, then calls
 * startInteraction, startEmv and the later EMV steps on the selected PinPadDevice, waiting for a
 * known running count of callbacks after each step. The virtual-device tests depend on the
 * recording file that setUp deletes. The reader test changes the static BBDeviceController.card,
 * which tearDown puts back to SWIPE.
 */
package com.telvofen.device.pinpadcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.google.gson.Gson;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums.ResponseCodes;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.DeviceParameters;
import com.telvofen.device.pinpadcontroller.model.EmvCardData;
import com.telvofen.settings.Device;
import com.telvofen.transactions.EGWTransactionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinPadHandlerTest {
    /**
     * Shared by all callbacks: await counts its size, so it is the running total checked after
     * every step, and the final assertions compare the whole list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Grows only in onCardDataRead, so cards.get(0) is the first card read of the test and
     * cards.get(1) the second.
     */
    private final List<CardData> cards = new ArrayList<>();
    private Activity activity;
    private File file;

    /**
     * Only the first three callbacks record anything; PIN, transaction type and Bluetooth scan
     * events add nothing to calls, so they never count toward await.
     */
    private final IDevice listener = new IDevice() {
        @Override
        public void onDeviceResponse(ResponseCodes code) {
            calls.add(code.toString());
        }

        @Override
        public void requestSelectApplication(List<String> applications) {
            // List.toString gives brackets and comma-space separators, which is why the expected
            // entry reads "[VISA CREDIT, US DEBIT]".
            calls.add(applications.toString());
        }

        @Override
        public void onCardDataRead(ResponseCodes code, CardData cardData) {
            calls.add(code.toString());
            // Adds to both lists, so one card read counts as one callback in calls and keeps its
            // data in cards.
            cards.add(cardData);
        }

        @Override public void onPinRequestCallback(String pinBlock) { }
        @Override public void onTransactionTypeSelected(EGWTransactionType transactionType) { }
        @Override public void onBTScanResults(List<BluetoothDevice> devices, boolean restart) { }
        @Override public void onBTScanTimeout() { }
        @Override public void onBTScanStopped() { }
    };

    @Before
    public void setUp() {
        // A fully set-up Activity gives PinPadHandler a live context for each test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth is switched on in the shadow adapter before any connection is attempted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The recording lives in the EdgeLinkMobile folder of external storage; mkdirs lets the
        // FileWriter in the playback test create the file there.
        File dir = new File(Environment.getExternalStorageDirectory(), "EdgeLinkMobile");
        dir.mkdirs();
        file = new File(dir, "DeviceResponses.xml");
        // Deleting the file first means a test without its own recording starts with none, which
        // virtualDeviceWithoutARecordingDoesNothing relies on.
        file.delete();
    }

    @After
    public void tearDown() {
        // card is a static field, so a CHIP left by one test would change the card presented in
        // the next.
        BBDeviceController.card = BBDeviceController.SimulatedCard.SWIPE;
    }

    private PinPadHandler connect(String deviceType, String macAddress) {
        // deviceType is inserted without quotes and macAddress with them, e.g.
        // {"deviceType":VIRTUAL_DEVICE,"macAddress":"virtual"}; Gson's default lenient reading
        // takes the bare enum name.
        Device device = new Gson().fromJson("{\"deviceType\":" + deviceType + ",\"macAddress\":\"" + macAddress + "\"}", Device.class);
        PinPadHandler handler = new PinPadHandler(activity, listener, device);
        // Returns right after starting the connection; its callbacks are counted by the following
        // await.
        handler.initiateConnection(false);
        return handler;
    }

    // Runs the main looper until the given number of callbacks arrived (the virtual device dispatches from a background task).
    private void await(int count) throws InterruptedException {
        // A 15-second wall-clock limit; the loop also stops as soon as count is reached, and the
        // assertion then fails on too few or too many callbacks. With await(0) the loop never
        // runs, so it only checks that nothing has arrived yet.
        long end = System.currentTimeMillis() + 15000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            // idleFor moves the paused looper clock forward by 200 ms and runs what is due; the
            // short real sleep gives the background thread time to post before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertEquals(count, calls.size());
    }

    /**
     * Every interaction uses the same amount, "10.00"; only the read mode varies.
     */
    private static DeviceParameters parameters(DeviceEnums.CardReadMode mode) {
        DeviceParameters parameters = new DeviceParameters();
        parameters.cardReadMode = mode;
        parameters.amount = "10.00";
        return parameters;
    }

    @Test
    public void virtualDevicePlaysBackTheRecordingFileInOrder() throws Exception {
        // One callback entry: its sequence number, its type and its type-specific body, e.g.
        // format(callBack, 2, "ONDEVICERESPONSE", "<ResponseCode>EMV</ResponseCode>").
        String callBack = "<CallBack Sequence=\"%d\"><CallBackType>%s</CallBackType>%s</CallBack>";
        try (FileWriter writer = new FileWriter(file)) {
            // One Response per device method: supportsFeature is marked Sequence="All" and carries
            // a feature list, while connect, startInteraction and startEmv list their callbacks
            // numbered from 1.
            writer.write("<DeviceResponses><Response MethodName=\"supportsFeature\" Sequence=\"All\"><MethodSpecificData>"
                    + "<FeatureList><Feature FeatureName=\"EMV\" Support=\"True\"/><Feature FeatureName=\"Tap\" Support=\"False\"/>"
                    + "</FeatureList></MethodSpecificData></Response>"
                    + "<Response MethodName=\"connect\"><MethodSpecificData>"
                    + String.format(callBack, 1, "ONDEVICERESPONSE", "<ResponseCode>BT_DEVICE_CONNECTED</ResponseCode>")
                    + "</MethodSpecificData></Response><Response MethodName=\"startInteraction\"><MethodSpecificData>"
                    + String.format(callBack, 1, "ONDEVICERESPONSE", "<ResponseCode>SWIPE_INSERT</ResponseCode>")
                    + String.format(callBack, 2, "ONDEVICERESPONSE", "<ResponseCode>EMV</ResponseCode>")
                    + "</MethodSpecificData></Response><Response MethodName=\"startEmv\"><MethodSpecificData>"
                    + String.format(callBack, 1, "REQUESTSELECTAPPLICATION", "<ListApplications>VISA CREDIT, US DEBIT</ListApplications>")
                    + "</MethodSpecificData></Response></DeviceResponses>");
        }
        // await(1) waits for the single recorded connect callback.
        PinPadDevice device = connect("VIRTUAL_DEVICE", "virtual").getSelectedDevice();
        await(1);
        assertTrue(device.supportsFeature(DeviceEnums.Features.EMV));
        assertFalse(device.supportsFeature(DeviceEnums.Features.Tap));
        // Insert is absent from the recorded feature list and is expected to read as unsupported,
        // just like Tap which is listed as False.
        assertFalse(device.supportsFeature(DeviceEnums.Features.Insert));
        // The expected callbacks are the two recorded for startInteraction; the NONE mode plays no
        // part in them.
        device.startInteraction(parameters(DeviceEnums.CardReadMode.NONE));
        // 1 connect callback plus 2 from startInteraction makes 3; startEmv's application list
        // brings the total to 4.
        await(3);
        device.startEmv(parameters(DeviceEnums.CardReadMode.INSERT));
        await(4);
        // The recorded comma-separated string arrives as a two-element list.
        assertEquals(Arrays.asList("BT_DEVICE_CONNECTED", "SWIPE_INSERT", "EMV", "[VISA CREDIT, US DEBIT]"), calls);
    }

    @Test
    public void virtualDeviceWithoutARecordingDoesNothing() throws Exception {
        PinPadDevice device = connect("VIRTUAL_DEVICE", "virtual").getSelectedDevice();
        await(0);
        // Without a recording no feature list exists, so EMV reads as unsupported.
        assertFalse(device.supportsFeature(DeviceEnums.Features.EMV));
    }

    @Test
    public void readerRunsEmvWithApplicationChoiceAndKeepsTheResponseCode() throws Exception {
        // Set before connecting so the reader presents a chip card from the start.
        BBDeviceController.card = BBDeviceController.SimulatedCard.CHIP;
        // Uses BBDeviceController.READER_ADDRESS, the address SetupControllerTest expects its scan
        // to find.
        PinPadDevice reader = connect("WALKER_BT", BBDeviceController.READER_ADDRESS).getSelectedDevice();
        await(1);
        reader.startInteraction(parameters(DeviceEnums.CardReadMode.SWIPE_OR_INSERT));
        await(3);
        reader.startEmv(parameters(DeviceEnums.CardReadMode.INSERT));
        await(4);
        // Choosing an application is followed by a FINAL_CARD_CONFIRM callback, and the
        // confirmation by an EMV callback that carries the first card data.
        reader.setSelectedApplication(1);
        await(5);
        reader.sendFinalConfirmResult();
        await(6);
        // cards.get(0) is the card data read after the final confirmation.
        assertEquals("A0000000980840", ((EmvCardData) cards.get(0)).emvDedicatedFileName);
        // The response code passed here must reach the second card read's
        // emvAuthorizationResponseCode in the form asserted below, after EMV and EMV_FINISH.
        reader.completeDeviceInteraction("00", null, null, null);
        await(7);
        assertEquals(Arrays.asList("BT_DEVICE_CONNECTED", "SWIPE_INSERT", "EMV", "[VISA CREDIT, US DEBIT]",
                "FINAL_CARD_CONFIRM", "EMV", "EMV_FINISH"), calls);
        assertEquals("3030", ((EmvCardData) cards.get(1)).emvAuthorizationResponseCode);
    }
}
