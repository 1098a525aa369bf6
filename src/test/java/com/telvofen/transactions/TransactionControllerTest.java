/*
 * Runs whole transaction flows through TransactionController, with a PaymentPlatformServer started
 * per test and its URL placed in the NetworkConnection.PLATFORM_URL system property. The callback
 * records each processing status, the hosted pay page URL, any offered application list and the
 * final result; await pumps the main looper until a result arrives and answers application
 * requests along the way. Requests are JSON strings with a header and a payload, built by request
 * and amount. Static state is reset in tearDown: controller resources, the server, the property
 * and BBDeviceController.card.
 */
package com.telvofen.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvofen.device.pinpadcontroller.enums.DeviceEnums;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.settings.Device;
import com.telvofen.settings.ResultCode;
import com.telvofen.settings.ReturnCode;
import com.telvofen.settings.SetupController;
import com.telvofen.transactions.gateway.NetworkConnection;
import com.telvofen.transactions.legacy.DataHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import paymentplatform.PaymentPlatformServer;

/** The SDK's transaction jobs, called as an app calls them, against the stand-in reader and payment platform. */
@RunWith(RobolectricTestRunner.class)
public class TransactionControllerTest {

    /**
     * Header fields the platform accepts; the tests that use them expect approvals.
     */
    private static final String CREDENTIALS = "\"X-GP-Api-Key\":\"apikey-7d41c2\",\"Authorization\":\"AuthToken 9f03be51\"";
    /**
     * A second set of credentials, which the recording access check denies.
     */
    private static final String OTHER_MERCHANT = "\"X-GP-Api-Key\":\"apikey-b85e10\",\"Authorization\":\"AuthToken 2c7a9d04\"";
    /**
     * Asks for a card token; tests read card.token from the payload of such sales.
     */
    private static final String TOKENIZED = "\"transaction\":{\"processing_indicators\":{\"create_token\":true}}";

    private PaymentPlatformServer platform;
    private Activity activity;
    private TransactionController controller;
    /**
     * Statuses in arrival order; sale and other steps clear it so contains checks see only the
     * current transaction.
     */
    private final List<ResultCode> processing = new ArrayList<>();
    private String payPageUrl;
    private List<String> aids;
    /**
     * Keeps the last application list after await has answered it and cleared aids.
     */
    private List<String> offered;
    private TransactionResponse result;
    /**
     * The reader device, built from BBDeviceController's name and address constants.
     */
    private final Device reader = new Gson().fromJson("{\"deviceType\":\"WALKER_BT\",\"name\":\"" + BBDeviceController.READER_NAME
            + "\",\"macAddress\":\"" + BBDeviceController.READER_ADDRESS + "\"}", Device.class);

    private final ITransactionController callback = new ITransactionController() {
        @Override
        public void onRequestAIDs(List<String> list) {
            aids = list;
        }

        @Override
        public void onTransactionResult(TransactionResponse response) {
            result = response;
        }

        @Override
        public void onTransactionProcessing(TransactionResponse response) {
            processing.add(response.getStatus());
            // This status carries the page URL as its data, which payPage polls for.
            if (response.getStatus() == ResultCode.HOSTED_PAY_PAGE_URL) {
                payPageUrl = (String) response.getData();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        platform = new PaymentPlatformServer();
        // start returns the server URL, set as a property before the controller sends anything and
        // cleared in tearDown.
        System.setProperty(NetworkConnection.PLATFORM_URL, platform.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = TransactionController.getInstance();
        // Registration must succeed before any job; errorsReachTheApp shows that without it
        // createSale returns CALLBACK_NOT_REGISTERED.
        assertEquals(ReturnCode.SUCCESS, controller.registerCallback(activity, callback));
    }

    @After
    public void tearDown() throws Exception {
        controller.releaseResources();
        platform.stop();
        System.clearProperty(NetworkConnection.PLATFORM_URL);
        BBDeviceController.card = BBDeviceController.SimulatedCard.SWIPE;
    }

    private static String request(String header, String payload) {
        // Example: request(CREDENTIALS, amount("5.00", "")) gives
        // {"header":{...credentials...,"X-GP-Environment":"qa"},"payload":{"payment":{"amount":"5.00"}}}.
        return "{\"header\":{" + header + ",\"X-GP-Environment\":\"qa\"},\"payload\":" + payload + "}";
    }

    private static String amount(String amount, String more) {
        // more must start with a comma to add siblings of payment, e.g. "," + TOKENIZED.
        return "{\"payment\":{\"amount\":\"" + amount + "\"}" + more + "}";
    }

    private static JsonObject payloadOf(TransactionResponse response) {
        // The response data is a JSON string whose payload object holds the platform's answer.
        return JsonParser.parseString((String) response.getData()).getAsJsonObject().getAsJsonObject("payload");
    }

    /** Runs the main looper (and its clock) until the transaction has a result. */
    private TransactionResponse await() throws InterruptedException {
        // Up to 1500 rounds of 50 ms looper time plus 10 ms real sleep, about 75 seconds of looper
        // time.
        for (int i = 0; i < 1500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (aids != null) {
                offered = aids;
                // Answers the request from the looper thread by choosing the last application;
                // clearing aids afterwards makes each request answered once.
                assertEquals(ReturnCode.SUCCESS, controller.selectApplication(aids.size() - 1));
                aids = null;
            }
            Thread.sleep(10);
        }
        assertNotNull("no transaction result", result);
        TransactionResponse response = result;
        // Clearing the slot makes the next await wait for a new result.
        result = null;
        return response;
    }

    /** Runs the main looper in small steps until the transaction reports the code. */
    private void processUntil(ResultCode code) throws InterruptedException {
        // Does not assert: after 500 rounds it returns even if the code never appeared.
        for (int i = 0; i < 500 && !processing.contains(code); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private TransactionResponse sale(BBDeviceController.SimulatedCard card, String payload) throws InterruptedException {
        // Set before createSale so the reader presents this card; clearing processing limits later
        // contains checks to this sale.
        BBDeviceController.card = card;
        processing.clear();
        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(CREDENTIALS, payload), reader));
        return await();
    }

    @Test
    public void swipeSaleAndAuthAreApproved() throws Exception {
        TransactionResponse sale = sale(BBDeviceController.SimulatedCard.SWIPE,
                amount("12.50", "," + TOKENIZED + ",\"shipping\":{\"date\":\"2024-05-17\"}"));
        assertEquals(ResultCode.APPROVED, sale.getStatus());
        // READY_TO_INSERT_SWIPE shows the reader was asked for a card before the approval.
        assertTrue(processing.contains(ResultCode.READY_TO_INSERT_SWIPE));
        assertEquals("XXXXXXXXXXXX1111", payloadOf(sale).getAsJsonObject("card").get("masked_card_number").getAsString());
        // the request did not allow a partial approval; the shipping date goes as MMddyy
        assertTrue(DataHandler.getTransactionXml().contains("<EnablePartialApprovals>FALSE</EnablePartialApprovals>"));
        assertTrue(DataHandler.getTransactionXml().contains("<ShippingDate>051724</ShippingDate>"));

        processing.clear();
        assertEquals(ReturnCode.SUCCESS, controller.createAuth(request(CREDENTIALS,
                "{\"payment\":{\"amount\":\"20.00\",\"invoice_number\":\"Table 7 & 8\"}}"), reader));
        TransactionResponse auth = await();
        assertEquals(ResultCode.APPROVED, auth.getStatus());
        assertTrue(processing.contains(ResultCode.READY_TO_INSERT_SWIPE));
        assertTrue(payloadOf(auth).has("auth_id"));
        // The invoice number containing an ampersand must come back unchanged in the platform's
        // payload.
        assertEquals("Table 7 & 8", payloadOf(auth).getAsJsonObject("payment").get("invoice_number").getAsString());
    }

    @Test
    public void chipSaleChoosesAnApplicationAndEndsWithTheSecondGeneration() throws Exception {
        TransactionResponse sale = sale(BBDeviceController.SimulatedCard.CHIP,
                "{\"payment\":{\"amount\":\"30.00\"}," + TOKENIZED + ",\"receipt\":{\"signature_line\":true}}");
        // signature_line true in the receipt turns the approval into APPROVED_SIGNATURE_REQUIRED.
        assertEquals(ResultCode.APPROVED_SIGNATURE_REQUIRED, sale.getStatus());
        // await answered with index 1, the last of the two applications offered.
        assertEquals(2, offered.size());
        JsonObject payload = payloadOf(sale);
        assertEquals("00", payload.getAsJsonObject("transaction").getAsJsonObject("emv").get("response_code").getAsString());
        // the token of the first generation's answer is carried into the second's
        assertTrue(payload.getAsJsonObject("card").get("token").getAsString().startsWith("TK"));
    }

    @Test
    public void declinedCardsEndDeclined() throws Exception {
        // swipe over the card's funds, chip over its funds (issuer declines), and the chip card that declines itself
        assertEquals(ResultCode.DECLINED, sale(BBDeviceController.SimulatedCard.SWIPE, amount("6000.00", "")).getStatus());
        assertEquals(ResultCode.DECLINED, sale(BBDeviceController.SimulatedCard.CHIP, amount("3500.00", "")).getStatus());
        TransactionResponse declined = sale(BBDeviceController.SimulatedCard.DECLINED_CHIP, amount("10.00", ""));
        assertEquals(ResultCode.DECLINED, declined.getStatus());
        // the card declined after the issuer approved: the sale was reversed, so it can't be voided again
        assertEquals(ReturnCode.SUCCESS, controller.voidSale(request(CREDENTIALS,
                "{\"sale_id\":\"" + payloadOf(declined).get("sale_id").getAsString() + "\"}")));
        // The void comes back as its own result, carrying the error code asserted.
        assertEquals("818", payloadOf(await()).getAsJsonObject("error").get("code").getAsString());
    }

    @Test
    public void cancelWhileWaitingForACard() throws Exception {
        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(CREDENTIALS, amount("5.00", "")), reader));
        // Cancels only once the reader is waiting for a card.
        processUntil(ResultCode.READY_TO_INSERT_SWIPE);
        assertEquals(ReturnCode.SUCCESS, controller.cancelTransaction());
        assertEquals(ResultCode.CANCELLED, await().getStatus());

        // a reader that waits for a swipe only
        processing.clear();
        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(CREDENTIALS, amount("5.00", "")), reader));
        processUntil(ResultCode.READY_TO_INSERT_SWIPE);
        // The controller receives the device response directly, as the handler would report a
        // swipe, before the cancel.
        controller.onDeviceResponse(DeviceEnums.ResponseCodes.SWIPE);
        assertEquals(ReturnCode.SUCCESS, controller.cancelTransaction());
        assertEquals(ResultCode.CANCELLED, await().getStatus());
    }

    @Test
    public void cancelWhileConnectingToTheReader() throws Exception {
        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(CREDENTIALS, amount("5.00", "")), reader));
        // Stops as soon as CONNECTING is reported, before the reader has finished connecting.
        processUntil(ResultCode.CONNECTING);
        assertEquals(ReturnCode.SUCCESS, controller.cancelTransaction());
        // the reader connects after the cancel: no card is asked for
        assertEquals(ResultCode.CANCELLED, await().getStatus());
        assertFalse(processing.contains(ResultCode.READY_TO_INSERT_SWIPE));
    }

    @Test
    public void cardlessCallsOnApprovedTransactions() throws Exception {
        String token = payloadOf(sale(BBDeviceController.SimulatedCard.SWIPE, amount("40.00", "," + TOKENIZED)))
                .getAsJsonObject("card").get("token").getAsString();

        // A null reader works here because the card comes from the token of the earlier sale.
        assertEquals(ReturnCode.SUCCESS, controller.createAuth(request(CREDENTIALS, amount("25.00", ",\"card\":{\"token\":\"" + token + "\"}")), null));
        TransactionResponse auth = await();
        assertEquals(ResultCode.APPROVED, auth.getStatus());
        String authId = payloadOf(auth).get("auth_id").getAsString();
        // Captures the whole 25.00 of the auth just approved, identified by its auth_id.
        controller.captureAuth(request(CREDENTIALS, "{\"auth_id\":\"" + authId + "\",\"payment\":{\"amount\":\"25.00\"}}"));
        TransactionResponse capture = await();
        assertEquals(ResultCode.APPROVED, capture.getStatus());
        assertTrue(payloadOf(capture).has("capture_id"));

        controller.createSale(request(CREDENTIALS, amount("18.00", ",\"card\":{\"token\":\"" + token + "\"}")), null);
        String saleId = payloadOf(await()).get("sale_id").getAsString();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a device language that writes decimals with a comma
        try {
            controller.updateSale(request(CREDENTIALS, "{\"sale_id\":\"" + saleId + "\",\"payment\":{\"amount\":\"20.00\"}}"));
            // The amount must come back with a dot under the German default locale.
            assertEquals("20.00", payloadOf(await()).getAsJsonObject("payment").get("amount").getAsString());
        } finally {
            Locale.setDefault(locale);
        }
        controller.returnSale(request(CREDENTIALS, "{\"sale_id\":\"" + saleId + "\",\"payment\":{\"amount\":\"5.00\"}}"));
        TransactionResponse returned = await();
        assertEquals(ResultCode.APPROVED, returned.getStatus());
        assertTrue(payloadOf(returned).has("return_id"));
        // After the update to 20.00, the 5.00 already returned leaves 15.00, less than the 16.00
        // asked, and the test expects DECLINED.
        controller.returnSale(request(CREDENTIALS, "{\"sale_id\":\"" + saleId + "\",\"payment\":{\"amount\":\"16.00\"}}"));
        assertEquals(ResultCode.DECLINED, await().getStatus());
        controller.voidSale(request(CREDENTIALS, "{\"sale_id\":\"" + saleId + "\"}"));
        assertEquals(ResultCode.APPROVED, await().getStatus());

        // a card sale without a reader, after the reader's sale
        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(CREDENTIALS, amount("3.00", "")), null));
        // createSale still returns SUCCESS; without a token or a reader the refusal arrives as the
        // result DEVICE_REQUIRED.
        assertEquals(ResultCode.DEVICE_REQUIRED, await().getStatus());
    }

    private String payPage(String amount) throws InterruptedException {
        payPageUrl = null;
        assertEquals(ReturnCode.SUCCESS, controller.createSale("{\"header\":{" + CREDENTIALS
                + ",\"X-GP-Environment\":\"qa\",\"X-GP-HostedPayPage\":true},\"payload\":" + amount(amount, "") + "}", null));
        for (int i = 0; i < 500 && payPageUrl == null; i++) {
            // idle runs due tasks without moving the clock; up to 500 rounds of 10 ms real sleep
            // give the platform time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(payPageUrl);
        return payPageUrl;
    }

    @Test
    public void hostedPayPageEndsWithTheTransactionMadeOnThePage() throws Exception {
        // the cardholder pays on the page
        new OkHttpClient().newCall(new Request.Builder().url(payPage("42.00")).post(RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded"), "card_number=5454545454545454")).build()).execute().close();
        TransactionResponse paid = await();
        assertEquals(ResultCode.APPROVED, paid.getStatus());
        assertEquals("42.00", payloadOf(paid).getAsJsonObject("payment").get("amount").getAsString());

        // the platform goes away while the page is open
        payPage("15.00");
        // Stopping the server while the page is open ends the sale DECLINED, with 503 in its data.
        platform.stop();
        TransactionResponse lost = await();
        assertEquals(ResultCode.DECLINED, lost.getStatus());
        assertTrue(((String) lost.getData()).contains("\"Status-Code\":\"503\""));
    }

    @Test
    public void virtualDeviceRecordsAfterTheAccessCheckAndPlaysBack() throws Exception {
        File recording = new File(Environment.getExternalStorageDirectory(), "EdgeLinkMobile/DeviceResponses.xml");
        recording.delete();
        recording.getParentFile().delete(); // a fresh install: no recorder folder yet
        // Marks the request for recording; the playback request below uses the playback value
        // instead.
        String recorded = ",\"X-GP-Source-App-Name\":\"oe_virtual_device_record\"";

        // a request without a payload is refused
        controller.createSale("{\"header\":{" + CREDENTIALS + recorded + "}}", reader);
        assertEquals(ResultCode.CANCELLED, await().getStatus());

        // OTHER_MERCHANT is denied: the result is CANCELLED with "denied" in its data, and no
        // recording file is created, so the check comes before recording starts.
        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(OTHER_MERCHANT + recorded, amount("9.00", "")), reader));
        TransactionResponse refused = await();
        assertEquals(ResultCode.CANCELLED, refused.getStatus());
        assertTrue(((String) refused.getData()).contains("denied"));
        assertFalse(recording.exists());

        controller.createSale(request(CREDENTIALS + recorded, amount("9.00", "")), reader);
        // With the accepted credentials the sale is approved and the recording file now exists.
        assertEquals(ResultCode.APPROVED, await().getStatus());
        assertTrue(recording.exists());

        assertEquals(ReturnCode.SUCCESS, controller.createSale(request(CREDENTIALS
                + ",\"X-GP-Source-App-Name\":\"oe_virtual_device_playback\"", amount("9.00", "")), null));
        TransactionResponse replayed = await();
        assertEquals(ResultCode.APPROVED, replayed.getStatus());
        assertEquals("XXXXXXXXXXXX1111", payloadOf(replayed).getAsJsonObject("card").get("masked_card_number").getAsString());
    }

    @Test
    public void errorsReachTheApp() throws Exception {
        // An empty request is refused on the spot with INVALID_REQUEST, before any callback.
        assertEquals(ReturnCode.INVALID_REQUEST, controller.createSale("", reader));

        // A wrong auth token ends with INVALID_REQUEST, carrying the 401 status and
        // invalid_credentials in the data.
        controller.createSale(request("\"X-GP-Api-Key\":\"apikey-7d41c2\",\"Authorization\":\"AuthToken wrong\"", amount("1.00", "")), reader);
        TransactionResponse refused = await();
        assertEquals(ResultCode.INVALID_REQUEST, refused.getStatus());
        assertTrue(((String) refused.getData()).contains("\"Status-Code\":\"401\""));
        assertTrue(((String) refused.getData()).contains("invalid_credentials"));

        // the platform stops answering once the request is validated
        controller.voidSale(request(CREDENTIALS, "{\"sale_id\":\"000000100001\"}"));
        // Spins until the controller has posted work to the main looper, then stops the server so
        // the request finds nothing to answer it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        platform.stop();
        assertEquals(ResultCode.SERVER_UNREACHABLE, await().getStatus());

        controller.releaseResources();
        // After release, getInstance gives a controller without a callback, so jobs are refused;
        // tearDown releases it again.
        controller = TransactionController.getInstance();
        assertEquals(ReturnCode.CALLBACK_NOT_REGISTERED, controller.createSale(request(CREDENTIALS, amount("1.00", "")), reader));
    }

    @Test
    public void validationAnswersThatAreNotJsonReachTheApp() throws Exception {
        // Queued answers are served in order, one per request: a 502 HTML page, a 500 without a
        // body, then an empty 201.
        MockWebServer proxy = new MockWebServer();
        proxy.enqueue(new MockResponse().setResponseCode(502).setHeader("Content-Type", "text/html")
                .setBody("<html><body>Bad Gateway</body></html>"));
        proxy.enqueue(new MockResponse().setResponseCode(500));
        proxy.enqueue(new MockResponse().setResponseCode(201));
        proxy.start(InetAddress.getByName("127.0.0.1"), 0);
        // Points the controller at the queue instead of the platform; tearDown clears the
        // property.
        System.setProperty(NetworkConnection.PLATFORM_URL, "http://127.0.0.1:" + proxy.getPort());
        try {
            // an error page, then an error without a body
            controller.createSale(request(CREDENTIALS, amount("1.00", "")), reader);
            TransactionResponse errorPage = await();
            assertEquals(ResultCode.INVALID_REQUEST, errorPage.getStatus());
            // The error page is not JSON, but its status still reaches the app inside the data.
            assertTrue(((String) errorPage.getData()).contains("\"Status-Code\":\"502\""));

            controller.createSale(request(CREDENTIALS, amount("1.00", "")), reader);
            assertTrue(((String) await().getData()).contains("\"Status-Code\":\"500\""));

            // a pay page set up with an empty answer
            controller.createSale("{\"header\":{" + CREDENTIALS + ",\"X-GP-HostedPayPage\":true},\"payload\":" + amount("1.00", "") + "}", null);
            assertEquals(ResultCode.INVALID_REQUEST, await().getStatus());
        } finally {
            proxy.shutdown();
        }
    }

    @Test
    public void loggerWritesTheMaskedLogFile() throws Exception {
        // The write permission and Info level let the logger write its file during the sale.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SetupController.getInstance(activity);
        Logger.setLogLevel(LogLevel.Info, activity);
        try {
            String token = payloadOf(sale(BBDeviceController.SimulatedCard.SWIPE, amount("7.00", "," + TOKENIZED)))
                    .getAsJsonObject("card").get("token").getAsString();
            // Masks every character, e.g. a 7-character token becomes "<Alias>XXXXXXX</Alias>".
            String maskedToken = "<Alias>" + token.replaceAll(".", "X") + "</Alias>";
            // Exactly one log file whose name starts with MobileAndroid_ is expected in the app's
            // files folder.
            File[] logs = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("MobileAndroid_"));
            assertEquals(1, logs.length);
            String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            assertTrue(log.contains(" Info :: Class Name: TransactionController - CREATE_SALE"));
            // The API key header value is logged as a fixed XXXXX, and the key itself never
            // appears.
            assertTrue(log.contains("\"X-GP-Api-Key\":\"XXXXX\""));
            assertFalse(log.contains("apikey-7d41c2"));
            assertTrue(log.contains(maskedToken));
            assertFalse(log.contains("<Alias>" + token));
        } finally {
            // Turned off again with no activity, so later tests do not write to the log.
            Logger.setLogLevel(LogLevel.None, null);
        }
    }
}
