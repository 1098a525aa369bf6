/*
 * Wraps a pin pad device that DeviceFactory builds from the settings' device type, and runs its
 * connection lifecycle for a caller that gets results through an IDevice listener.
 * initiateConnection registers a Bluetooth state receiver, clears the connected flag, posts the
 * connect call 100 ms later and can arm a one-shot timeout. The timeout and the Bluetooth-off
 * broadcast both report through the same listener. releaseResources reverses this by releasing the
 * device, cancelling the timer and unregistering the receiver.
 */
package com.telvofen.device.pinpadcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.telvofen.device.pinpadcontroller.common.PinPadDevice;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.device.pinpadcontroller.utils.DeviceUtils;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.settings.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PinPadHandler {

    private IDevice deviceListener;
    private Device deviceSettings;
    private PinPadDevice pinPadDevice;
    private TimerTask timeoutTask;
    private Timer timeoutTimer;
    /**
     * Delay before the timeout task fires: 122000 ms is 122 seconds, counted from the
     * initiateConnection call.
     */
    private int timeoutMillis = 122000;
    private Context context;
    private BroadcastReceiver bluetoothStateReceiver;
    private static final String logTag = PinPadHandler.class.getSimpleName();
    private IntentFilter bluetoothIntentFilter = null;
    /**
     * Static, so it is shared by every handler; it lets register and unregister stay paired and
     * stops one receiver from being registered twice.
     */
    private static List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    /**
     * This class only clears it; the timeout reads it to choose between NO_CARD and
     * BT_CONNECTION_TIMEOUT.
     */
    public boolean isDeviceConnected = false;

    public PinPadHandler(Context context, IDevice deviceCallback, Device deviceSettings) {

        this.context = context;
        this.deviceSettings = deviceSettings;
        this.deviceListener = deviceCallback;

        // The device is chosen by the string form of the settings' device type, so deviceSettings
        // must not be null here.
        pinPadDevice = DeviceFactory.getDeviceObject(
                this.context,
                deviceListener,
                deviceSettings.getDeviceType().toString());
    }

    public void initiateConnection(boolean startTimeoutTimer) {

        Logger.logEvent(logTag, "initiateConnection", LogLevel.Info);

        // Registering before connecting means Bluetooth turning off during the attempt is
        // reported.
        registerBluetoothStateReceiver();

        isDeviceConnected = false;

        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a Looper thread such as the UI thread; the timer below is armed before connect runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                pinPadDevice.connect(deviceSettings.getMacAddress());

            }
        }, 100);

        if (startTimeoutTimer) {
            startTimeoutTimer();
        }

    }

    public PinPadDevice getSelectedDevice() {
        return pinPadDevice;
    }

    public void sendFinalConfirmation() {
        pinPadDevice.sendFinalConfirmResult();
    }

    public void cancelCheckCard() {
        pinPadDevice.cancelCheckCard();
    }

    public void disconnectDevice() {
        pinPadDevice.disconnect();
    }

    /**
     * Can be called repeatedly, since cancelTimer and unregisterReceiver skip a timer or receiver
     * that is already gone.
     */
    public void releaseResources() {
        if (pinPadDevice != null) {
            pinPadDevice.releaseResources();
        }

        cancelTimer();

        unregisterReceiver(bluetoothStateReceiver);
    }

    private void startTimeoutTimer() {

        // If a task is already set, nothing is rescheduled, so a second call keeps the first
        // countdown; after the task fires it stays set until cancelTimer clears it.
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
        }

        if (timeoutTask == null) {
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // For example, after 122 s with isDeviceConnected true the listener
                            // gets NO_CARD; with it false it gets BT_CONNECTION_TIMEOUT.
                            if (isDeviceConnected && deviceListener != null) {
                                deviceListener.onDeviceResponse(DeviceEnums.ResponseCodes.NO_CARD);
                            } else {
                                if (deviceListener != null) {
                                    deviceListener.onDeviceResponse(DeviceEnums.ResponseCodes.BT_CONNECTION_TIMEOUT);
                                }
                            }
                        }
                    });
                }
            };

            timeoutTimer.schedule(timeoutTask, timeoutMillis);
        }
    }

    public void cancelTimer() {

        if (timeoutTimer != null) {
            // A cancelled Timer cannot schedule again, so it is cleared and startTimeoutTimer
            // builds a new one.
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    private void registerBluetoothStateReceiver() {
        // Created once per handler and reused by later connection attempts.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // A missing extra yields -1, which matches no case; only STATE_TURNING_OFF
                        // is reported, other states are ignored.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        switch (state) {
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                if (deviceListener != null) {
                                    deviceListener.onDeviceResponse(DeviceEnums.ResponseCodes.BLUETOOTH_OFF);
                                }
                                break;
                        }
                    }
                }
            };
        }
        if (!isReceiverRegistered(bluetoothStateReceiver)) {
            if (bluetoothIntentFilter == null) {
                bluetoothIntentFilter = new IntentFilter();
                bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            }
            registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter);
        }
    }

    private Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        Intent intent = null;
        if (registeredReceivers != null) {
            // Returns what Context.registerReceiver returns, or null when nothing was registered.
            registeredReceivers.add(broadcastReceiver);
            intent = context.registerReceiver(broadcastReceiver, intentFilter);
        }
        return intent;
    }

    private boolean isReceiverRegistered(BroadcastReceiver broadcastReceiver) {
        return registeredReceivers != null && registeredReceivers.contains(broadcastReceiver);
    }

    private void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        if (isReceiverRegistered(broadcastReceiver)) {
            if (registeredReceivers != null && context != null) {
                registeredReceivers.remove(broadcastReceiver);
                context.unregisterReceiver(broadcastReceiver);
            }
        }
    }

    /**
     * Location is checked first, so when both location and Bluetooth are off only
     * LOCATION_PERMISSION_OFF is sent; true means the listener was told why connecting cannot go
     * ahead.
     */
    public boolean isPermissionsNotEnabled(PinPadDevice pinPadDevice) {
        if (pinPadDevice != null && pinPadDevice.needPermissions(DeviceEnums.Permissions.LOCATION)
                && DeviceUtils.isLocationEnablingNeeded(context)) {
            Logger.logEvent(logTag, "isPermissionsNotEnabled:LOCATION - Not Enabled", LogLevel.Info);
            if (deviceListener != null) {
                deviceListener.onDeviceResponse(DeviceEnums.ResponseCodes.LOCATION_PERMISSION_OFF);
            }
            return true;
        }
        if (DeviceUtils.isBluetoothEnablingNeeded(pinPadDevice) &&
                pinPadDevice.needPermissions(DeviceEnums.Permissions.BLUETOOTH)) {
            Logger.logEvent(logTag, "isPermissionsNotEnabled:BLUETOOTH - Not Enabled", LogLevel.Info);
            if (deviceListener != null) {
                deviceListener.onDeviceResponse(DeviceEnums.ResponseCodes.BLUETOOTH_OFF);
            }
            return true;
        }

        return false;
    }
}
