/*
 * Runs a card reader test for the settings screen, in two phases: first scanning for Bluetooth
 * readers, then connecting to a chosen one and waiting for a card read. Each stage is reported to
 * an ISetupController as a ResultCode. scanDevices and stopScan drive a scan through a
 * PinPadDevice obtained from DeviceFactory, and the scan callbacks turn the results into Device
 * objects and forward them. testDevice registers a Bluetooth state receiver, starts a one-shot
 * timeout and connects; onDeviceResponse then starts a card-read interaction and ends the test on
 * a final response. Ending paths release the device, cancel the timer and unregister the receiver.
 */
package com.telvofen.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telvofen.device.pinpadcontroller.DeviceFactory;
import com.telvofen.device.pinpadcontroller.IDevice;
import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.device.pinpadcontroller.model.DeviceParameters;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.EGWTransactionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class CardReaderTester implements IDevice, DeviceTestController {
    private static final String TAG = CardReaderTester.class.getSimpleName();

    /**
     * Static, so it is shared by all instances; it records the receivers added through
     * registerReceiver, and isReceiverRegistered and unregisterReceiver consult only this list,
     * not Android's own state.
     */
    private static List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private BroadcastReceiver btReceiver;
    private IntentFilter btIntentFilter = null;
    private ISetupController controller;
    private Context context;
    private PinPadDevice pinPadDevice;
    private List<Device> scannedDevices;
    /**
     * Copied into every DeviceParameters that getDeviceParameters builds, so each restarted
     * interaction gets the same value.
     */
    private int cardTimeOut = 20;
    /**
     * Parsed with Integer.parseInt on every NO_CARD response, so it must stay a valid integer
     * string or a NumberFormatException is thrown there.
     */
    private String returnTimeoutSeconds = "3";
    Timer timer;
    TimerTask timerTask;
    /**
     * Set from System.nanoTime just before connect, and isReturnMsgInTime measures elapsed time
     * from this point rather than from the latest interaction.
     */
    private long startTime;
    /**
     * Set only by stopScan, so onBTScanStopped reports a stop only when one was asked for;
     * scanning gates stopScan in the same way.
     */
    private boolean scanStopRequested = false;
    private boolean scanning = false;

    /**
     * One delay covers the whole test, connection and card read together, because the timer is not
     * rescheduled on connect; the connected flag only decides which timeout code is reported.
     */
    int connectionTimeoutMillis = 22000;
    private boolean connected = false;


    public CardReaderTester(ISetupController controller) {
        this.controller = controller;
    }

    @Override
    public void setController(ISetupController controller) {
        this.controller = controller;
    }

    @Override
    public void onCardDataRead(DeviceEnums.ResponseCodes responseCode, CardData data) {
        // Any card data ends the test as a success, whatever responseCode says; the device is
        // released before the controller hears the result.
        disconnectDeviceInteractions();
        controller.onTestCardReader(ResultCode.TEST_SUCCESS);
    }

    @Override
    public void requestSelectApplication(List<String> applications) {
        throw new UnsupportedOperationException("this method has not been implemented");
    }

    @Override
    public void onBTScanResults(List<BluetoothDevice> deviceList, boolean bleDevice) {
        // A new list is built on each callback, so scannedDevices holds only the latest deviceList
        // passed in.
        this.scannedDevices = new ArrayList<>();
        // convert scan results to device model objects
        for (BluetoothDevice device : deviceList) {
            // The double-brace initializer creates an anonymous Device subclass and sets its
            // fields in an instance initializer block.
            Device dev = new Device() {{
                name = device.getName();
                macAddress = device.getAddress();
                deviceType = DeviceType.WALKER_BT;
            }};
            scannedDevices.add(dev);
        }

        controller.onScanResult(ResultCode.SCANNING, scannedDevices);
    }

    @Override
    public void onPinRequestCallback(String pin) {
        throw new UnsupportedOperationException("this method has not been implemented");
    }


    @Override
    public void onTransactionTypeSelected(EGWTransactionType transactionType) {
        throw new UnsupportedOperationException("this method has not been implemented");
    }

    @Override
    public void onBTScanTimeout() {
        // A timeout with at least one device counts as a completed scan; with none, SCAN_TIMEOUT
        // is sent with a null list.
        if (scannedDevices != null && scannedDevices.size() > 0)
            controller.onScanResult(ResultCode.SCAN_COMPLETED, scannedDevices);
        else {
            controller.onScanResult(ResultCode.SCAN_TIMEOUT, null);
            // notify: no device(s) found
        }
        scanning = false;
    }

    @Override
    public void onBTScanStopped() {
        // return scanned devices and display list
        if (this.controller != null && scanStopRequested) {
            // Stops not requested through stopScan fall outside this branch, so they are ignored
            // and leave scanning unchanged.
            controller.onScanResult(ResultCode.SCAN_STOPPED, scannedDevices);
            scanStopRequested = false;
            scanning = false;
        }
    }

    @Override
    public void scanDevices(CardReader reader, Context context) {
        // The device object is created before the permission check. If it is null while permission
        // is granted, the controller receives no result at all.
        this.pinPadDevice = DeviceFactory.getDeviceObject(context, this, reader.getDeviceType().toString());
        if (!PermissionsHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            controller.onScanResult(ResultCode.LOCATION_PERMISSION_NEEDED, null);
        } else if (pinPadDevice != null) {
            if (DeviceUtils.isBluetoothEnablingNeeded(pinPadDevice)) {
                controller.onScanResult(ResultCode.BLUETOOTH_OFF, null);
            }
            else {
                // start scan
                pinPadDevice.stopBtScan();
                // Set before listDevices, so a stopScan call made while the listing runs is
                // honoured.
                scanning = true;
                pinPadDevice.listDevices();
            }
        }
    }

    // this method is centric to card reader testing
    @Override
    public void testDevice(Device device, Context context) {
        Logger.logEvent(TAG, "testDevice()", LogLevel.Info);

        // connect to device
        init(context);
        // With a null device or an empty MAC address, nothing beyond init runs: the receiver stays
        // registered and no result is reported.
        if (device != null && !DeviceUtils.isStringNullOrEmpty(device.getMacAddress())) {
            PinPadDevice dev = DeviceFactory.getDeviceObject(this.context, this, device.getDeviceType().toString());
            //  to connect the device the BLUETOOTH & LOCATION permissions should be given by user
            if (!PermissionsHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Logger.logEvent(TAG, "testDevice() - LOCATION_PERMISSION_NEEDED", LogLevel.Info);
                // Disconnecting here also removes the Bluetooth receiver that init has just
                // registered.
                disconnectDeviceInteractions();
                controller.onTestCardReader(ResultCode.LOCATION_PERMISSION_NEEDED);
            } else if (dev != null) {
                // Replacing pinPadDevice makes onDeviceResponse, getDeviceParameters and the
                // teardown methods act on the device being tested.
                pinPadDevice = dev;
                // prompt user with enabling bluetooth when needed
                if (DeviceUtils.isBluetoothEnablingNeeded(pinPadDevice)) {
                    Logger.logEvent(TAG, "testDevice() - BLUETOOTH_OFF", LogLevel.Info);
                    disconnectDeviceInteractions();
                    controller.onTestCardReader(ResultCode.BLUETOOTH_OFF);

                } else {
                    // reset the start time
                    startTime = System.nanoTime();
                    // start timer - measure the connection timeout
                    initiateTimer();

                    // start interaction - try to connect the device
                    dev.connect(device.getMacAddress());

                    // skip to TIMEOUT (handled) or "onDeviceResponse" (see below).
                }

            }
        }
    }

    /**
     * cancelTimer runs first because initiateTimer only builds a task when the fields are null.
     * This way each test gets a fresh 22 s task. connected is reset so the timer reports
     * CONNECTION_TIMEOUT until BT_DEVICE_CONNECTED arrives.
     */
    private void init(Context context) {
        this.context = context;
        // stop timers
        cancelTimer();
        initiateBTReceiver();
        connected = false;
    }

    @Override
    public void release() {
        Logger.logEvent(TAG, "releaseResources()", LogLevel.Info);
        // Unlike disconnectDeviceInteractions, this checks btReceiver for null before
        // unregistering it.
        if (pinPadDevice != null)
            pinPadDevice.releaseResources();
        if (btReceiver != null)
            unregisterReceiver(btReceiver);
        cancelTimer();
    }

    @Override
    public void onDeviceResponse(DeviceEnums.ResponseCodes responseCode) {
        Logger.logEvent(TAG, "onDeviceResponse() - " + responseCode, LogLevel.Info);
        // Response codes not listed below are only logged, and the connection and timer keep
        // running.
        switch (responseCode) {
            case BT_DEVICE_CONNECTED: {
                // This flips the timer's outcome to CARDREAD_TIMEOUT, while the same 22 s task
                // keeps counting from the start of the connect.
                connected = true;
                if (pinPadDevice != null) {
                    pinPadDevice.startInteraction(getDeviceParameters());
                }
                break;
            }
            case BT_CONNECTION_TIMEOUT: {
                disconnectDeviceInteractions();
                controller.onTestCardReader(ResultCode.CONNECTION_TIMEOUT);
                break;
            }
            case NO_CARD: {
                // Example with a limit of 3: a NO_CARD arriving 2.9 s after connect started gives
                // toSeconds 2 < 3, so the interaction restarts. At 3.0 s or later, 3 < 3 is false,
                // so the test ends with CARDREAD_TIMEOUT.
                if (!isReturnMsgInTime()) {
                    disconnectDeviceInteractions();
                    controller.onTestCardReader(ResultCode.CARDREAD_TIMEOUT);
                } else { // continue
                    if (pinPadDevice != null) {
                        pinPadDevice.startInteraction(getDeviceParameters());
                    }
                }
                break;
            }
            case SWIPE: {
                // Prompt codes only update the controller; the session and the timer stay active.
                controller.onTestCardReader(ResultCode.READY_TO_SWIPE);
                break;
            }
            case SWIPE_INSERT: {
                controller.onTestCardReader(ResultCode.READY_TO_INSERT_SWIPE);
                break;
            }
            case SWIPE_INSERT_TAP: {
                controller.onTestCardReader(ResultCode.READY_TO_INSERT_SWIPE_TAP);
                break;
            }
            // terminal received RETURN MSG
            case EMV:
            // Each of these codes shows that the reader answered a card attempt, which is all the
            // test checks, so even a failed read counts as a success.
            case COULDNT_READ_CARD:
            case BAD_SWIPE:
            case USE_ICC:
            case MSR:
                // disconnect and return SUCCESS
                disconnectDeviceInteractions();
                controller.onTestCardReader(ResultCode.TEST_SUCCESS);
                break;
            // The low-battery prompts keep the session open, whereas CRITICAL_LOW_BATTERY below
            // ends it.
            case LOW_BATTERY_SWIPE:
                controller.onTestCardReader(ResultCode.LOW_BATTERY_READY_TO_SWIPE);
                break;
            case LOW_BATTERY_INSERT_SWIPE:
                controller.onTestCardReader(ResultCode.LOW_BATTERY_READY_TO_INSERT_SWIPE);
                break;
            case LOW_BATTERY_INSERT_SWIPE_TAP:
                controller.onTestCardReader(ResultCode.LOW_BATTERY_READY_TO_INSERT_SWIPE_TAP);
                break;
            case CRITICAL_LOW_BATTERY: {
                disconnectDeviceInteractions();
                controller.onTestCardReader(ResultCode.CRITICAL_LOW_BATTERY);
                break;
            }
        }
    }

    /**
     * Calling this again does nothing more to the timer or receiver, because cancelTimer nulls its
     * fields and unregisterReceiver checks the list first.
     */
    private void disconnectDeviceInteractions() {
        Logger.logEvent(TAG, "disconnectDeviceInteractions()", LogLevel.Info);
        if (pinPadDevice != null) {
            pinPadDevice.releaseResources();
        }
        // timers
        cancelTimer();
        // receiver
        unregisterReceiver(btReceiver);
    }

    private DeviceParameters getDeviceParameters() {
        Logger.logEvent(TAG, "getDeviceParameters()", LogLevel.Info);
        DeviceParameters parameters = new DeviceParameters();

        // Swipe, insert and tap together give SWIPE_OR_INSERT_OR_TAP; swipe and insert alone give
        // SWIPE_OR_INSERT. Any other mix, including tap without insert, falls back to SWIPE.
        boolean msrSupported = pinPadDevice.supportsFeature(DeviceEnums.Features.Swipe);
        boolean icSupported = pinPadDevice.supportsFeature(DeviceEnums.Features.Insert);
        boolean nfcSupported = pinPadDevice.supportsFeature(DeviceEnums.Features.Tap);
        if (msrSupported && icSupported && nfcSupported) {
            parameters.cardReadMode = DeviceEnums.CardReadMode.SWIPE_OR_INSERT_OR_TAP;
        } else if (msrSupported && icSupported) {
            parameters.cardReadMode = DeviceEnums.CardReadMode.SWIPE_OR_INSERT;
        } else {
            parameters.cardReadMode = DeviceEnums.CardReadMode.SWIPE;
        }

        parameters.cardTimeOut = cardTimeOut;
        return parameters;
    }

    /**
     * The receiver is created once per instance and reused. It is registered again only after an
     * unregister has removed it from the list.
     */
    private void initiateBTReceiver() {
        Logger.logEvent(TAG, "initiateBTReceiver()", LogLevel.Info);
        if (btReceiver == null) {
            btReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // handle Bluetooth off state.
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        // Only STATE_TURNING_OFF is acted on. The teardown is done inline, and
                        // BLUETOOTH_OFF is reported before the device is released.
                        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                            controller.onTestCardReader(ResultCode.BLUETOOTH_OFF);
                            if (pinPadDevice != null) {
                                pinPadDevice.releaseResources();
                            }
                            cancelTimer();
                            unregisterReceiver(btReceiver);
                        }
                    }

                }
            };
        }

        if (!isReceiverRegistered(btReceiver)) {
            if (btIntentFilter == null) {
                btIntentFilter = new IntentFilter();
                btIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            }
            registerReceiver(btReceiver, btIntentFilter);
        }
    }

    /**
     * The timer thread casts context to Activity, so testDevice must receive an Activity or a
     * ClassCastException is thrown when the timer fires; the result is delivered on the UI thread.
     */
    private void initiateTimer() {
        Logger.logEvent(TAG, "initiateTimer()", LogLevel.Info);
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logEvent(TAG, "Timer()- run", LogLevel.Info);
                            disconnectDeviceInteractions();
                            if (connected) {
                                controller.onTestCardReader(ResultCode.CARDREAD_TIMEOUT);
                            } else {
                                controller.onTestCardReader(ResultCode.CONNECTION_TIMEOUT);
                            }

                        }
                    });
                }
            };
            // This is a one-shot schedule; the task runs once unless cancelTimer removes it first.
            timer.schedule(timerTask, connectionTimeoutMillis);
        }
    }

    private void cancelTimer() {
        Logger.logEvent(TAG, "cancelTimer()", LogLevel.Info);
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so it is nulled and initiateTimer creates a
            // new one.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private boolean isReturnMsgInTime() {
        Logger.logEvent(TAG, "checkOnReturnMsg()", LogLevel.Info);
        long elapsedTime = System.nanoTime() - startTime; // in nano seconds.
        // Integer division truncates, so the check compares whole seconds only.
        return toSeconds(elapsedTime) < Integer.parseInt(returnTimeoutSeconds);
    }

    private long toSeconds(long nanoTime) {
        // One second is 1,000,000,000 nanoseconds; any remainder is dropped.
        return nanoTime / 1000000000;
    }


    /**
     * register the given receiver context with the provided intent filter.
     *
     * @param receiver {@link BroadcastReceiver}
     * @param filter   the desired {@link IntentFilter} for the receiver.
     * @see BroadcastReceiver
     * @see IntentFilter
     */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger.logEvent(TAG, "registerReceiver()", LogLevel.Info);
        Intent intent = null;
        if (registeredReceivers != null) {
            // Uses this.context, so init must already have run; the receiver is added to the list
            // before Android registers it.
            registeredReceivers.add(receiver);
            intent = this.context.registerReceiver(receiver, filter);
            Logger.logEvent(TAG, "registered receiver: " + receiver + "  with filter: " + filter, LogLevel.Info);
            Logger.logEvent(TAG, "receiver Intent: " + intent, LogLevel.Info);
        }
        return intent;
    }

    /**
     * check if the given {@link BroadcastReceiver} is registered to the current context.
     *
     * @param receiver {@link BroadcastReceiver}
     * @return true: if the given receiver is registered, false otherwise.
     */
    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        boolean registered = false;
        if (registeredReceivers != null) {
            // The lookup uses equals, which for these anonymous receivers means the same instance.
            registered = registeredReceivers.contains(receiver);
            Logger.logEvent(TAG, "is receiver " + receiver + " registered? " + registered, LogLevel.Info);
        }
        return registered;
    }

    /**
     * check the given receiver status (registered/unregistered) then unregister it if registered.
     *
     * @param receiver {@link BroadcastReceiver}
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (isReceiverRegistered(receiver)) {
            if (registeredReceivers != null && context != null) {
                // The list entry and the Android registration are removed together, only when a
                // context is present.
                registeredReceivers.remove(receiver);
                this.context.unregisterReceiver(receiver);
            }
            Logger.logEvent(TAG, "unregistered receiver: " + receiver, LogLevel.Info);
        }
    }

    @Override
    public boolean stopScan() {
        boolean scanStopped = false;
        // Returns true only while a scan started by scanDevices is running; the controller then
        // gets SCAN_STOPPED through onBTScanStopped.
        if (this.pinPadDevice != null && scanning) {
            scanStopRequested = true;
            this.pinPadDevice.stopBtScan();
            scanStopped = true;
        }
        return scanStopped;
    }
}
