/*
 * Stand-in for the card-reader maker's BBDeviceController (the maker's SDK can't be had here). It is one simulated
 * Walker BT reader, not a driver: a scan through Android's BluetoothAdapter finds it, connectBT connects to it, and a
 * card read presents the card that BBDeviceController.card names (or -Dbbdevice.card=SWIPE|CHIP|DECLINED_CHIP):
 * a magstripe card, a chip card with two applications, or a chip card that declines the transaction.
 * Tracks are hex-encoded, not encrypted (the stand-in holds no keys). Every callback arrives on the main thread.
 * Only the members WalkerBt, BbposUtil, Bbpos and the BluetoothManager callback files use, and card, SimulatedCard,
 * READER_NAME and READER_ADDRESS, which are there for the run command and the tests.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class BBDeviceController {

    public enum ConnectionMode { NONE, BLUETOOTH }
    enum ConnectionModeInternal { NONE, BLUETOOTH }
    public enum CheckCardMode { SWIPE, INSERT, SWIPE_OR_INSERT, TAP, SWIPE_OR_INSERT_OR_TAP }
    public enum TransactionType { INQUIRY, SERVICES }
    public enum CurrencyCharacter { U, S, D }
    public enum CheckCardResult { NO_CARD, INSERTED_CARD, SWIPED_CARD }
    public enum TransactionResult { APPROVED, DECLINED }
    public enum Error { FAIL_TO_START_BT }

    /** The cards the simulated reader can present: PAN, service code, cardholder name, applications (label:AID). */
    public enum SimulatedCard {
        SWIPE("4111111111111111", "101", "SWIPE/CARD"),
        CHIP("4761739001010119", "201", "CHIP/CARD", "VISA CREDIT:A0000000031010", "US DEBIT:A0000000980840"),
        DECLINED_CHIP("4000000000000002", "201", "DECLINED/CARD", "VISA CREDIT:A0000000031010");

        final String pan, serviceCode, name;
        final String[] applications;

        SimulatedCard(String pan, String serviceCode, String name, String... applications) {
            this.pan = pan;
            this.serviceCode = serviceCode;
            this.name = name;
            this.applications = applications;
        }
    }

    /** The card the next card read presents. */
    public static SimulatedCard card = SimulatedCard.valueOf(System.getProperty("bbdevice.card", "SWIPE").toUpperCase());
    public static final String READER_NAME = "CHB2000001";
    public static final String READER_ADDRESS = "00:11:22:AA:BB:01";
    /** Time a cardholder takes to present the card once the reader waits for it. */
    static final long CARD_PRESENT_MILLIS = 1000;

    interface RawDataHandler { void handleDisconnect(); }
    static boolean rawDataMode;
    static RawDataHandler rawDataHandler;

    public interface BBDeviceControllerListener {
        void onBTConnected(BluetoothDevice device);
        void onBTDisconnected();
        void onBTScanResults(List<BluetoothDevice> devices);
        void onBTScanTimeout();
        void onBTScanStopped();
        void onWaitingForCard(CheckCardMode mode);
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> cardData);
        void onCheckCardCancelled();
        void onRequestSelectApplication(ArrayList<String> applications);
        void onRequestFinalConfirm();
        void onRequestOnlineProcess(Hashtable<String, String> emvData);
        void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> emvData);
        void onError(Error error, String message);
    }

    private static int ksnCounter;
    private static int transactionCounter;

    private final BBDeviceControllerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionModeInternal mode = ConnectionModeInternal.NONE;
    private boolean scanning;
    private Runnable scanTimeout;
    private Runnable pendingCard;
    private SimulatedCard insertedCard;
    private String[] application;
    private Hashtable<String, Object> emvParams;
    private Hashtable<String, String> emvData;

    public BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    public ConnectionMode getConnectionMode() {
        return ConnectionMode.valueOf(mode.name());
    }

    void setConnectionMode(ConnectionModeInternal mode) {
        this.mode = mode;
    }

    /** Connects to the simulated reader; any other device never answers, like a reader out of range. */
    public void connectBT(final BluetoothDevice device) {
        if (device != null && READER_ADDRESS.equals(device.getAddress())) {
            mode = ConnectionModeInternal.BLUETOOTH;
            post(() -> listener.onBTConnected(device));
        }
    }

    public void disconnectBT() {
        if (mode == ConnectionModeInternal.BLUETOOTH) {
            handleDisconnected();
        }
    }

    void handleDisconnected() {
        mode = ConnectionModeInternal.NONE;
        cancelPendingCard();
        insertedCard = null;
        post(listener::onBTDisconnected);
    }

    void onError(final Error error, final String message) {
        post(() -> listener.onError(error, message));
    }

    public void startBTScan(String[] nameFilters, int timeoutSeconds) {
        final List<BluetoothDevice> found = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (String filter : nameFilters) {
                if (READER_NAME.startsWith(filter)) {
                    // This stub does no Bluetooth discovery. It reports one fixed device at once
                    // whenever a name filter is a prefix of READER_NAME, unlike the maker's SDK,
                    // which reports readers it actually finds nearby.
                    found.add(adapter.getRemoteDevice(READER_ADDRESS));
                    break;
                }
            }
        }
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
        }
        scanning = true;
        post(() -> listener.onBTScanResults(found));
        scanTimeout = () -> {
            scanning = false;
            listener.onBTScanTimeout();
        };
        handler.postDelayed(scanTimeout, timeoutSeconds * 1000L);
    }

    public void stopBTScan() {
        if (scanning) {
            scanning = false;
            handler.removeCallbacks(scanTimeout);
            post(listener::onBTScanStopped);
        }
    }

    /** Waits for a card (keys checkCardMode, checkCardTimeout) and reports what the cardholder presents. */
    public void checkCard(Hashtable<String, Object> params) {
        final CheckCardMode cardMode = (CheckCardMode) params.get("checkCardMode");
        final boolean insert = cardMode != CheckCardMode.SWIPE && cardMode != CheckCardMode.TAP;
        final boolean swipe = cardMode != CheckCardMode.INSERT && cardMode != CheckCardMode.TAP;
        final SimulatedCard presented = card;
        cancelPendingCard();
        post(() -> listener.onWaitingForCard(cardMode));
        if (insert && presented.applications.length > 0) {
            presentCard(() -> {
                insertedCard = presented;
                listener.onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, null);
            }, CARD_PRESENT_MILLIS);
        } else if (swipe) {
            presentCard(() -> listener.onReturnCheckCardResult(CheckCardResult.SWIPED_CARD, swipeData(presented)),
                    CARD_PRESENT_MILLIS);
        } else {
            presentCard(() -> listener.onReturnCheckCardResult(CheckCardResult.NO_CARD, null),
                    Long.parseLong((String) params.get("checkCardTimeout")) * 1000L);
        }
    }

    private void presentCard(final Runnable presentation, long delayMillis) {
        pendingCard = () -> {
            pendingCard = null;
            presentation.run();
        };
        handler.postDelayed(pendingCard, delayMillis);
    }

    private void cancelPendingCard() {
        if (pendingCard != null) {
            handler.removeCallbacks(pendingCard);
            pendingCard = null;
        }
    }

    public void cancelCheckCard() {
        if (pendingCard != null) {
            cancelPendingCard();
            post(listener::onCheckCardCancelled);
        }
    }

    /** Runs EMV on the inserted chip card: application choice, final confirm, then the online request. */
    public void startEmv(Hashtable<String, Object> params) {
        emvParams = params;
        if (insertedCard == null) {
            post(() -> listener.onReturnCheckCardResult(CheckCardResult.NO_CARD, null));
        } else if (insertedCard.applications.length > 1) {
            final ArrayList<String> labels = new ArrayList<>();
            for (String app : insertedCard.applications) {
                labels.add(app.split(":")[0]);
            }
            post(() -> listener.onRequestSelectApplication(labels));
        } else {
            selectApplication(0);
        }
    }

    public void selectApplication(int index) {
        if (insertedCard != null && index >= 0 && index < insertedCard.applications.length) {
            application = insertedCard.applications[index].split(":");
            post(listener::onRequestFinalConfirm);
        }
    }

    public void sendFinalConfirmResult() {
        if (insertedCard != null && application != null) {
            emvData = firstGeneration(insertedCard);
            final Hashtable<String, String> request = new Hashtable<>(emvData);
            post(() -> listener.onRequestOnlineProcess(request));
        }
    }

    /** Takes the issuer's answer (TLV of 8A, 91, 71, 72); the card approves only on 8A "00" unless it always declines. */
    public void sendOnlineProcessResult(String tlv) {
        if (emvData == null) {
            return;
        }
        Hashtable<String, String> online = parseTlv(tlv);
        String responseCode = online.get("8A");
        boolean approved = insertedCard != SimulatedCard.DECLINED_CHIP && "3030".equalsIgnoreCase(responseCode);
        final Hashtable<String, String> result = new Hashtable<>(emvData);
        if (responseCode != null) {
            result.put("8A", responseCode.toUpperCase());
        }
        result.put("9F27", approved ? "40" : "00");
        result.put("9F26", cryptogram(result.get("9F26") + responseCode));
        result.put("9B", "E800");
        final TransactionResult outcome = approved ? TransactionResult.APPROVED : TransactionResult.DECLINED;
        emvData = null;
        post(() -> listener.onReturnTransactionResult(outcome, result));
    }

    /** Stops whatever the reader is doing and disconnects. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        pendingCard = null;
        scanning = false;
        disconnectBT();
    }

    private static Hashtable<String, String> swipeData(SimulatedCard c) {
        String expiry = "3012";
        String track1 = "%B" + c.pan + "^" + c.name + "^" + expiry + c.serviceCode + "0000000000?";
        String track2 = ";" + c.pan + "=" + expiry + c.serviceCode + "0000000000?";
        Hashtable<String, String> data = new Hashtable<>();
        data.put("formatID", "38");
        data.put("maskedPAN", mask(c.pan));
        data.put("expiryDate", expiry);
        data.put("cardholderName", c.name);
        data.put("serviceCode", c.serviceCode);
        data.put("ksn", nextKsn());
        data.put("track1Length", String.valueOf(track1.length()));
        data.put("track2Length", String.valueOf(track2.length()));
        // In this stub, the track data is plain text turned into hex, even though the keys are
        // named encTrack1 and encTrack2. The maker's reader sends encrypted tracks.
        data.put("encTrack1", HexUtils.toHexString(track1.getBytes()));
        data.put("encTrack2", HexUtils.toHexString(track2.getBytes()));
        return data;
    }

    private Hashtable<String, String> firstGeneration(SimulatedCard c) {
        String amount = String.valueOf(emvParams.get("amount"));
        String time = String.valueOf(emvParams.get("terminalTime"));
        String unpredictable = String.format("%08X", new Random().nextInt());
        String atc = String.format("%04X", ++transactionCounter);
        Hashtable<String, String> data = new Hashtable<>();
        data.put("maskedPAN", mask(c.pan));
        data.put("track2EqKsn", nextKsn());
        data.put("encTrack2Eq", HexUtils.toHexString((";" + c.pan + "=3012" + c.serviceCode + "0000000000?").getBytes()));
        // In this stub, 9F26 is a truncated SHA-256 of the PAN, amount, ATC and unpredictable
        // number. A real chip card computes its application cryptogram with its own key.
        data.put("9F26", cryptogram(c.pan + amount + atc + unpredictable));
        data.put("9F27", "80");
        data.put("82", "1800");
        data.put("9F36", atc);
        data.put("95", "0000008000");
        data.put("9A", time.length() >= 6 ? time.substring(0, 6) : time);
        data.put("9C", emvParams.get("transactionType") == TransactionType.INQUIRY ? "31" : "00");
        data.put("9F37", unpredictable);
        data.put("5F2A", "0" + emvParams.get("currencyCode"));
        data.put("9F1A", "0840");
        data.put("84", application[1]);
        data.put("50", HexUtils.toHexString(application[0].getBytes()));
        data.put("5F20", HexUtils.toHexString(c.name.getBytes()));
        data.put("5F34", "01");
        data.put("9F09", "0096");
        data.put("9F10", "06010A03A00000");
        data.put("9F33", "E0F8C8");
        data.put("9F34", "1E0300");
        data.put("9F35", "22");
        return data;
    }

    private static String mask(String pan) {
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('X');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static synchronized String nextKsn() {
        return String.format("FFFF9876543210E%05X", ++ksnCounter);
    }

    private static String cryptogram(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
            return HexUtils.toHexString(java.util.Arrays.copyOf(hash, 8));
        } catch (Exception e) {
            return "0000000000000000";
        }
    }

    private static Hashtable<String, String> parseTlv(String tlv) {
        Hashtable<String, String> values = new Hashtable<>();
        int i = 0;
        while (tlv != null && i + 4 <= tlv.length()) {
            int tagEnd = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? i + 4 : i + 2;
            String tag = tlv.substring(i, tagEnd).toUpperCase();
            int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
            int valueStart = tagEnd + 2;
            if (length > 0x80) {
                valueStart = tagEnd + 2 + (length - 0x80) * 2;
                length = Integer.parseInt(tlv.substring(tagEnd + 2, valueStart), 16);
            }
            i = Math.min(valueStart + length * 2, tlv.length());
            values.put(tag, tlv.substring(valueStart, i));
        }
        return values;
    }
}
