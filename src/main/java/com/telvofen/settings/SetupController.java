package com.telvofen.settings;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class SetupController.
 * <br>Setup detection for card readers
 * <br>Provides information on SDK implementation and availability for the card reader dongle
 */
public class SetupController {
    private static final String TAG = SetupController.class.getSimpleName();

    /**
     * These are static, shared by every caller, and cleared by releaseResources.
     */
    private static Context context;
    private static SetupController instance = null;
    /**
     * The listener receiving setup callbacks.
     */
    private static ISetupController listener;
    /**
     * The scanner
     */
    private static DeviceTestController scanner;

    /**
     * Private constructor for the singleton.
     */
    private SetupController() {
    }

    /**
     * Gets the single instance of Setup.
     *
     * @param context reference to the current app
     * @return single instance of Setup, or null if the context is null
     */
    public static synchronized SetupController getInstance(final Context context) {
        // mkdir creates only the last directory level. Its result is ignored.
        if (context != null && PermissionsHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/EdgeLinkMobileSdk/");
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
        }

        // Logged before the null check, so calls with a null context are logged too.
        Logger.logEvent(TAG, "getInstance()", LogLevel.Info);

        if (context == null) {
            return null;
        }

        // Each non-null call replaces the stored context that scans and tests use.
        SetupController.context = context;

        if (instance == null) {
            instance = new SetupController();
        }
        return instance;
    }

    /**
     * Get a list containing all the supported card readers
     *
     * @return list of cardreader objects
     */
    public List<CardReader> getSupportedCardReaders() {
        Logger.logEvent(TAG, "getSupportedCardReaders()", LogLevel.Info);

        // A new list holding one reader is built on every call.
        CardReader cardReaderBT = new CardReader("Walker BT", DeviceType.WALKER_BT, CardReader.ConnectivityMode.Bluetooth);

        List<CardReader> supportedReaders = new ArrayList<CardReader>();
        supportedReaders.add(cardReaderBT);

        return supportedReaders;
    }

    /**
     * Sends request to search for the card reader devices and will callback using <b>ISetupController</b> defined function.
     *
     * @param reader   selected card reader
     * @param listener instance implementing <b>ISetupController</b> that will be used to send information back
     * @return ReturnCode - return type for the results
     */
    public ReturnCode getAvailableDevices(CardReader reader, ISetupController listener) {
        Logger.logEvent(TAG, "getAvailableDevices()", LogLevel.Info);

        if (listener == null || reader == null) {
            return ReturnCode.INVALID_PARAMS;
        }

        // Rejected calls return before the listener is stored, so the previous listener stays.
        if (reader.getDeviceType() == DeviceType.None) {
            return ReturnCode.CARDREADER_NOT_SUPPORTED;
        }

        SetupController.listener = listener;

        // The scanner is created once and reused. setController rebinds it to the newest listener,
        // because the constructor's listener only applies on first creation.
        if (scanner == null) {
            scanner = new CardReaderTester(SetupController.listener);
        }
        scanner.setController(SetupController.listener);

        // Uses the context stored by getInstance. After releaseResources it is null until
        // getInstance is called again.
        scanner.scanDevices(reader, context);
        return ReturnCode.SUCCESS;
    }

    public ReturnCode testCardReader(Device device, ISetupController listener) {
        Logger.logEvent(TAG, "testCardReader()", LogLevel.Info);

        if (listener == null || device == null) {
            return ReturnCode.INVALID_PARAMS;
        }

        SetupController.listener = listener;

        if (scanner == null) {
            scanner = new CardReaderTester(SetupController.listener);
        }
        scanner.setController(SetupController.listener);

        scanner.testDevice(device, context);
        return ReturnCode.SUCCESS;
    }

    /**
     * Stop scan for card reader devices
     *
     * @return ReturnCode - SUCCESS if a scan was stopped, otherwise SCANNING_NOT_IN_PROGRESS
     */
    public ReturnCode stopScan() {
        Logger.logEvent(TAG, "stopScan()", LogLevel.Info);

        boolean isStopped = false;

        if (scanner != null) {
            // With no scanner yet, the result is SCANNING_NOT_IN_PROGRESS.
            isStopped = scanner.stopScan();
        }

        return isStopped ? ReturnCode.SUCCESS : ReturnCode.SCANNING_NOT_IN_PROGRESS;
    }

    /**
     * Release resources.
     */
    public void releaseResources() {
        Logger.logEvent(TAG, "releaseResources()", LogLevel.Info);
        if(scanner != null){
            // Released before the fields are cleared. The next getInstance makes a new instance,
            // and the next scan or test makes a new scanner.
            scanner.release();
        }
        instance = null;
        listener = null;
        context = null;
        scanner = null;
    }
}
