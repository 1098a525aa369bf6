/*
 * Stand-in for the payment platform the SDK talks to (the real one can't be had here). One server on 127.0.0.1:
 * request validation and hosted pay page setup (/validate/..., /paypage/setup/...), the XML gateway (/process),
 * the XML-to-JSON conversion of the gateway's replies (/traci/...), the access check for virtual device recording
 * (/x-chargeweb.dll), and the hosted pay page (/paypage/<reference>) with its websocket (/paypage/results).
 * Merchant accounts and cards come from accounts.json beside this file; every answer is computed from the request,
 * those accounts and the transactions this server has processed. The SDK reaches it through the system property
 * telvofen.platform.url (NetworkConnection.PLATFORM_URL) set to url().
 */
package paymentplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class PaymentPlatformServer extends Dispatcher {

    public static final File DATA_FILE = new File("stubs/servers/paymentplatform/accounts.json");

    private static final java.util.logging.Logger SERVER_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());
    private final MockWebServer server = new MockWebServer();
    private final JsonArray merchants;
    private final Map<String, BigDecimal> available = new HashMap<>();  // card number -> funds left
    private final Map<String, JsonObject> platformTokens = new HashMap<>();  // token -> merchant
    private final Map<String, String> aliases = new HashMap<>();  // card token -> card number
    private final List<Transaction> transactions = new ArrayList<>();
    private final Map<String, PayPage> payPages = new HashMap<>();
    private long lastId = 100000;

    public PaymentPlatformServer() throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(DATA_FILE.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        SERVER_LOG.setLevel(java.util.logging.Level.WARNING);
        merchants = data.getAsJsonArray("merchants");
        for (JsonElement card : data.getAsJsonArray("cards")) {
            available.put(card.getAsJsonObject().get("number").getAsString(), new BigDecimal(card.getAsJsonObject().get("available").getAsString()));
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base url. */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            if (path.startsWith("/validate/") || path.startsWith("/paypage/setup/")) {
                return validate(request);
            } else if (path.equals("/process")) {
                return new MockResponse().setHeader("Content-Type", "text/xml").setBody(process(request.getBody().readUtf8()));
            } else if (path.startsWith("/traci/")) {
                return traci(request);
            } else if (path.equals("/x-chargeweb.dll")) {
                return accessCheck(request);
            } else if (path.equals("/paypage/results")) {
                return payPageSocket(request);
            } else if (path.startsWith("/paypage/")) {
                return payPage(request, path.substring("/paypage/".length()));
            }
            return error(404, "not_found", "No resource " + path);
        } catch (Exception e) {
            return error(400, "invalid_request", String.valueOf(e.getMessage()));
        }
    }

    // ---------------------------------------------------------------- validation and pay page setup

    private synchronized MockResponse validate(RecordedRequest request) {
        JsonObject merchant = merchant(request);
        if (merchant == null) {
            return error(401, "invalid_credentials", "The API key or the authorization is not valid");
        }
        JsonObject payload;
        try {
            payload = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        } catch (Exception e) {
            return error(400, "invalid_json", "The payload is not a JSON object");
        }
        String path = request.getPath();
        boolean payPage = path.startsWith("/paypage/setup/");
        String messageType = payPage ? path.substring(path.lastIndexOf('/') + 1) : path.substring(path.lastIndexOf('/') + 1).replace("_request", "");
        JsonObject payment = payload.getAsJsonObject("payment");
        String amount = payment != null && payment.has("amount") ? payment.get("amount").getAsString() : null;
        if ((payPage || messageType.startsWith("create")) && amount(amount) == null) {
            return error(400, "invalid_amount", "payment.amount must be an amount");
        }
        for (String verb : new String[] {"void", "update", "capture", "return"}) {
            String idName = messageType.replaceFirst("^" + verb, "") + "_id";
            if (messageType.startsWith(verb) && !payload.has(idName)) {
                return error(400, "missing_field", idName + " is required for " + messageType);
            }
        }
        String token = "PT-" + UUID.randomUUID();
        platformTokens.put(token, merchant);
        MockResponse response = new MockResponse().setHeader("X-GP-PlatformToken", token);
        String requestId = request.getHeader("X-GP-Request-Id");
        if (requestId != null) {
            response.setHeader("X-GP-Request-Id", requestId);
        }
        if (!payPage) {
            return response.setResponseCode(200).setBody("{\"status\":\"VALID\",\"message_type\":\"" + messageType + "\"}");
        }
        String reference = "HPP-" + (++lastId);
        payPages.put(reference, new PayPage(token, merchant, amount, path.endsWith("auths") ? "CreditAuthTransaction" : "CreditSaleTransaction", requestId));
        JsonObject body = new JsonObject();
        body.addProperty("pay_page_url", url() + "/paypage/" + reference);
        JsonObject bodyPayment = new JsonObject();
        bodyPayment.addProperty("reference_id", reference);
        bodyPayment.addProperty("amount", amount);
        body.add("payment", bodyPayment);
        return response.setResponseCode(201).setBody(body.toString());
    }

    // ---------------------------------------------------------------- XML gateway

    private String process(String xml) throws Exception {
        Map<String, String> request = parseXml(xml);
        JsonObject merchant;
        synchronized (this) {
            merchant = platformTokens.get(request.get("PlatformToken"));
        }
        StringBuilder out = new StringBuilder("<?xml version='1.0'?><GatewayResponse>");
        for (Map.Entry<String, String> field : process(request, merchant).entrySet()) {
            if (field.getValue() != null) {
                out.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</").append(field.getKey()).append('>');
            }
        }
        return out.append("</GatewayResponse>").toString();
    }

    /** Processes one gateway request (its XML elements by name) and returns the reply's elements. */
    private synchronized Map<String, String> process(Map<String, String> request, JsonObject merchant) {
        Map<String, String> reply = new LinkedHashMap<>();
        String type = request.get("TransactionType");
        reply.put("TransactionType", type);
        if (merchant == null) {
            return fail(reply, "801", "Invalid platform token");
        }
        String merchantKey = merchant.get("api_key").getAsString();
        if ("CreditSaleTransaction".equals(type) || "CreditAuthTransaction".equals(type)) {
            return purchase(request, reply, merchantKey, type);
        }
        String ref = request.get("RefTransactionType");
        Transaction target;
        switch (String.valueOf(type)) {
            case "CreditVoidTransaction":
                target = find(request, merchantKey, ref);
                if (target == null) return fail(reply, "817", "Transaction not found");
                if (target.voided) return fail(reply, "818", "Transaction already voided");
                target.voided = true;
                if (target.card != null) {
                    boolean isReturn = target.type.equals("CreditReturnTransaction");
                    available.put(target.card, available.get(target.card).add(isReturn ? target.amount.negate() : target.amount.subtract(target.returned)));
                    if (isReturn) target.parent.returned = target.parent.returned.subtract(target.amount);
                }
                return approve(request, reply, target, target.amount);
            case "CreditUpdateTransaction":
                target = find(request, merchantKey, ref);
                if (target == null) return fail(reply, "817", "Transaction not found");
                if (target.voided) return fail(reply, "819", "Transaction is voided");
                BigDecimal amount = amount(request.get("Amount"));
                if (amount != null) {
                    target.amount = amount;
                }
                return approve(request, reply, target, target.amount);
            case "CreditCaptureTransaction":
                target = find(request, merchantKey, "CreditAuthTransaction");
                if (target == null) return fail(reply, "817", "Authorization not found");
                if (target.voided || target.captured) return fail(reply, "819", "Authorization is voided or captured");
                amount = request.containsKey("Amount") ? amount(request.get("Amount")) : target.amount;
                if (amount == null || amount.compareTo(target.amount) > 0) return fail(reply, "820", "Amount exceeds the authorized amount");
                target.captured = true;
                return approve(request, reply, record("CreditCaptureTransaction", merchantKey, target.card, amount, request, target), amount);
            case "CreditReturnTransaction":
                target = find(request, merchantKey, null);
                if (target == null || !(target.type.equals("CreditSaleTransaction") || target.type.equals("CreditCaptureTransaction"))) {
                    return fail(reply, "817", "Sale or capture not found");
                }
                BigDecimal left = target.amount.subtract(target.returned);
                amount = request.containsKey("Amount") ? amount(request.get("Amount")) : left;
                if (target.voided || amount == null || amount.compareTo(left) > 0) return fail(reply, "821", "Amount exceeds the amount left to return");
                target.returned = target.returned.add(amount);
                if (target.card != null) available.put(target.card, available.get(target.card).add(amount));
                return approve(request, reply, record("CreditReturnTransaction", merchantKey, target.card, amount, request, target), amount);
            default:
                return fail(reply, "802", "Unsupported transaction type " + type);
        }
    }

    private Map<String, String> purchase(Map<String, String> request, Map<String, String> reply, String merchantKey, String type) {
        BigDecimal amount = amount(request.get("Amount"));
        if (amount == null) {
            return fail(reply, "820", "Invalid amount");
        }
        BigDecimal total = amount.add(amount(request.get("GratuityAmount")) != null ? amount(request.get("GratuityAmount")) : BigDecimal.ZERO);
        String card = request.containsKey("Alias") ? aliases.get(request.get("Alias")) : cardNumber(request);
        if (card == null) {
            return fail(reply, request.containsKey("Alias") ? "822" : "823", request.containsKey("Alias") ? "Unknown card token" : "Unreadable card data");
        }
        reply.put("MaskedAcctNum", card.replaceAll("\\d(?=\\d{4})", "X"));
        reply.put("CardBrand", brand(card));
        if (!available.containsKey(card) || available.get(card).compareTo(total) < 0) {
            reply.put("ResponseCode", "005");
            reply.put("ResponseDescription", "Declined");
            reply.put("ProcessorResponse", available.containsKey(card) ? "051 INSUFFICIENT FUNDS" : "014 INVALID CARD NUMBER");
            reply.put("Amount", request.get("Amount"));
            emv(request, reply, "05");
            return reply;
        }
        available.put(card, available.get(card).subtract(total));
        Transaction transaction = record(type, merchantKey, card, total, request, null);
        if ("TRUE".equals(request.get("CreateAlias"))) {
            String alias = "TK" + hash(card + transaction.id).substring(0, 14).toUpperCase();
            aliases.put(alias, card);
            reply.put("Alias", alias);
        }
        return approve(request, reply, transaction, total);
    }

    private Map<String, String> approve(Map<String, String> request, Map<String, String> reply, Transaction transaction, BigDecimal amount) {
        reply.put("ResponseCode", "000");
        reply.put("ResponseDescription", "Approved");
        reply.put("ProcessorResponse", "000 APPROVAL");
        reply.put("TransactionID", transaction.id);
        // The approval code in this stub is the first six hex digits of a SHA-256 digest of the
        // transaction id, so a given id always gets the same code; on a real card network the card
        // issuer assigns the approval code.
        reply.put("ApprovalCode", hash(transaction.id).substring(0, 6).toUpperCase());
        reply.put("Amount", amount.toPlainString());
        reply.put("GratuityAmount", request.get("GratuityAmount"));
        reply.put("InvoiceNumber", request.get("InvoiceNumber"));
        reply.put("OrderId", request.get("OrderID"));
        if (transaction.card != null) {
            reply.put("MaskedAcctNum", transaction.card.replaceAll("\\d(?=\\d{4})", "X"));
            reply.put("CardBrand", brand(transaction.card));
        }
        if ("TRUE".equals(request.get("ReceiptSignatureLine"))) {
            reply.put("SignatureLine", "x______________________");
        }
        emv(request, reply, "00");
        return reply;
    }

    private static Map<String, String> fail(Map<String, String> reply, String code, String description) {
        reply.put("ResponseCode", code);
        reply.put("ResponseDescription", description);
        reply.put("ProcessorResponse", code + " " + description.toUpperCase());
        return reply;
    }

    // EMV requests get the authorization response code and issuer authentication data (ARPC + response code)
    private static void emv(Map<String, String> request, Map<String, String> reply, String responseCode) {
        boolean emv = "TRUE".equals(request.get("EMV"));
        for (String name : request.keySet()) {
            emv |= name.startsWith("EMV") && !name.equals("EMV");
        }
        if (emv) {
            reply.put("EMVResponseCode", responseCode);
            // The issuer authentication data in this stub is the first 16 hex digits of an unkeyed
            // SHA-256 digest of the application cryptogram joined with the response code, followed
            // by the response code's two characters as hex (response code "05" appends "3035").
            // Under EMV, by contrast, the issuer computes the ARPC with a key it shares with the
            // card.
            reply.put("EMVIssuerAuthenticationData", hash(request.get("EMVApplicationCryptogram") + responseCode).substring(0, 16).toUpperCase()
                    + String.format("%02X%02X", (int) responseCode.charAt(0), (int) responseCode.charAt(1)));
        }
    }

    private Transaction record(String type, String merchantKey, String card, BigDecimal amount, Map<String, String> request, Transaction parent) {
        Transaction transaction = new Transaction();
        transaction.id = String.format("%012d", ++lastId);
        transaction.type = type;
        transaction.merchant = merchantKey;
        transaction.card = card;
        transaction.amount = amount;
        transaction.orderId = request.get("OrderID");
        transaction.parent = parent;
        transactions.add(transaction);
        return transaction;
    }

    // The transaction a follow-up names by TransactionID, or else the latest one with its OrderID
    private Transaction find(Map<String, String> request, String merchantKey, String type) {
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Transaction t = transactions.get(i);
            boolean named = request.containsKey("TransactionID") ? t.id.equals(request.get("TransactionID"))
                    : t.orderId != null && t.orderId.equals(request.get("OrderID"));
            if (named && t.merchant.equals(merchantKey) && (type == null || t.type.equals(type))) {
                return t;
            }
        }
        return null;
    }

    // The card number behind the request's card data: the pay page's AcctNum, or the tracks in the reader's
    // DeviceEncryptedData (WALKER|ksn|track1|track2|...; the stand-in reader hex-encodes its tracks)
    private static String cardNumber(Map<String, String> request) {
        if (request.containsKey("AcctNum")) {
            return request.get("AcctNum");
        }
        String[] blocks = String.valueOf(request.get("DeviceEncryptedData")).split("\\|");
        for (int i = 2; i < blocks.length; i++) {
            try {
                Matcher track = Pattern.compile("[;%]B?(\\d{12,19})[=^]").matcher(new String(new BigInteger(blocks[i], 16).toByteArray(), StandardCharsets.US_ASCII));
                if (track.find()) {
                    return track.group(1);
                }
            } catch (NumberFormatException e) {
                // not a track
            }
        }
        return null;
    }

    private static String brand(String card) {
        if (card.startsWith("34") || card.startsWith("37")) return "AMEX";
        if (card.startsWith("4")) return "VISA";
        if (card.startsWith("5")) return "MASTERCARD";
        return card.startsWith("6") ? "DISCOVER" : "OTHER";
    }

    // ---------------------------------------------------------------- TRACI conversion

    private MockResponse traci(RecordedRequest request) throws Exception {
        if (merchant(request) == null) {
            return error(401, "invalid_credentials", "The API key or the authorization is not valid");
        }
        Map<String, String> reply;
        try {
            reply = parseXml(request.getBody().readUtf8());
        } catch (Exception e) {
            return error(400, "invalid_xml", "The gateway response is not XML");
        }
        String path = request.getPath();
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(traciJson(reply, path.substring(path.lastIndexOf('/') + 1), request.getHeader("X-GP-Request-Id")).toString());
    }

    /** The gateway reply as the TRACI JSON of transaction type t (createSale, voidAuth, returnCapture, ...). */
    private static JsonObject traciJson(Map<String, String> reply, String t, String requestId) {
        String code = String.valueOf(reply.get("ResponseCode"));
        boolean approved = code.equals("000");
        JsonObject header = new JsonObject();
        put(header, "X-GP-Request-Id", requestId);
        header.addProperty("Status-Code", approved ? "200" : code.equals("005") ? "470" : "472");
        put(header, "Status-Message", reply.get("ResponseDescription"));

        JsonObject payload = new JsonObject();
        payload.addProperty("status", approved ? "APPROVED" : "DECLINED");
        String idName = t.startsWith("capture") ? "capture_id" : t.startsWith("return") ? "return_id"
                : t.replaceAll("^[a-z]+", "").toLowerCase() + "_id";
        put(payload, idName, reply.get("TransactionID"));
        put(payload, "processor_response", reply.get("ProcessorResponse"));
        put(payload, "approval_code", reply.get("ApprovalCode"));
        if (!approved && !code.equals("005")) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            put(error, "message", reply.get("ResponseDescription"));
            payload.add("error", error);
        }
        JsonObject card = new JsonObject();
        put(card, "masked_card_number", reply.get("MaskedAcctNum"));
        put(card, "type", reply.get("CardBrand"));
        put(card, "token", reply.get("Alias"));
        add(payload, "card", card);
        JsonObject payment = new JsonObject();
        put(payment, "amount", reply.get("Amount"));
        put(payment, "gratuity_amount", reply.get("GratuityAmount"));
        put(payment, "invoice_number", reply.get("InvoiceNumber"));
        put(payment, "reference_id", reply.get("OrderId"));
        add(payload, "payment", payment);
        JsonObject emv = new JsonObject();
        put(emv, "response_code", reply.get("EMVResponseCode"));
        put(emv, "issuer_authentication_data", reply.get("EMVIssuerAuthenticationData"));
        if (emv.size() > 0) {
            JsonObject transaction = new JsonObject();
            transaction.add("emv", emv);
            payload.add("transaction", transaction);
        }
        if (reply.get("SignatureLine") != null) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("signature_line", reply.get("SignatureLine"));
            JsonObject receipt = new JsonObject();
            receipt.add("attributes", attributes);
            payload.add("receipt", receipt);
        }
        JsonObject result = new JsonObject();
        result.add("header", header);
        result.add("payload", payload);
        return result;
    }

    // ---------------------------------------------------------------- virtual device recording access check

    private MockResponse accessCheck(RecordedRequest request) throws Exception {
        JsonObject merchant = merchant(request);
        if (merchant == null) {
            return xmlStatus(401, "801", "Invalid credentials");
        }
        if (!"PublicKeyRetrievalTransaction".equals(parseXml(request.getBody().readUtf8()).get("TransactionType"))) {
            return xmlStatus(400, "802", "Unsupported transaction type");
        }
        if (!merchant.has("virtual_device_recording") || !merchant.get("virtual_device_recording").getAsBoolean()) {
            return xmlStatus(403, "803", "Virtual device recording is not enabled for this merchant");
        }
        return xmlStatus(200, "000", "Approved");
    }

    private static MockResponse xmlStatus(int status, String code, String description) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/xml")
                .setBody("<?xml version='1.0'?><GatewayResponse><ResponseCode>" + code + "</ResponseCode><ResponseDescription>"
                        + description + "</ResponseDescription></GatewayResponse>");
    }

    // ---------------------------------------------------------------- hosted pay page and its websocket

    private MockResponse payPage(RecordedRequest request, String reference) throws Exception {
        PayPage page;
        synchronized (this) {
            page = payPages.get(reference);
        }
        if (page == null) {
            return html(404, "Unknown pay page");
        }
        if (request.getMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : request.getBody().readUtf8().split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            Map<String, String> gatewayRequest = new HashMap<>();
            gatewayRequest.put("TransactionType", page.type);
            gatewayRequest.put("Amount", page.amount);
            gatewayRequest.put("AcctNum", form.get("card_number"));
            gatewayRequest.put("OrderID", reference);
            gatewayRequest.put("CreateAlias", "TRUE");
            synchronized (page) {
                if (page.result != null) {
                    return html(409, "This pay page has already been paid");
                }
                Map<String, String> reply = process(gatewayRequest, page.merchant);
                page.result = traciJson(reply, page.type.equals("CreditAuthTransaction") ? "createAuth" : "createSale", page.requestId).toString();
                page.push();
                return html(200, reply.get("ResponseDescription"));
            }
        }
        return html(200, "<form method='post'><p>" + page.merchant.get("name").getAsString() + ": " + page.amount
                + "</p><input name='card_number'><input type='submit' value='Pay'></form>");
    }

    private MockResponse payPageSocket(RecordedRequest request) {
        final PayPage page;
        synchronized (this) {
            page = payPages.get(String.valueOf(request.getHeader("X-GP-Reference-Id")));
        }
        if (page == null || !page.token.equals(request.getHeader("X-GP-PlatformToken"))) {
            return error(401, "invalid_token", "No pay page for this reference and token");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (page) {
                    page.socket = webSocket;
                    page.push();
                }
            }
        });
    }

    private static MockResponse html(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html")
                .setBody("<html><body>" + body + "</body></html>");
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject merchant(RecordedRequest request) {
        for (JsonElement element : merchants) {
            JsonObject merchant = element.getAsJsonObject();
            String authorization = String.valueOf(request.getHeader("Authorization"));
            if (merchant.get("api_key").getAsString().equals(request.getHeader("X-GP-Api-Key"))
                    && (merchant.get("authorization").getAsString().equals(authorization) || authorization.equals(basic(merchant)))) {
                return merchant;
            }
        }
        return null;
    }

    /** An app's credentials: Basic authorization of the account's merchant id and terminal id (its auth key is the api key). */
    private static String basic(JsonObject merchant) {
        return !merchant.has("merchant_id") ? null : "Basic " + java.util.Base64.getEncoder().encodeToString(
                (merchant.get("merchant_id").getAsString() + ":" + merchant.get("terminal_id").getAsString()).getBytes(StandardCharsets.UTF_8));
    }

    private static MockResponse error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("info", "");
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static BigDecimal amount(String text) {
        try {
            BigDecimal amount = new BigDecimal(text.trim());
            return amount.signum() < 0 ? null : amount;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseXml(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Map<String, String> fields = new LinkedHashMap<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                fields.put(n.getNodeName(), n.getTextContent());
            }
        }
        return fields;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JsonObject object, String name, String value) {
        if (value != null) {
            object.addProperty(name, value);
        }
    }

    private static void add(JsonObject object, String name, JsonObject value) {
        if (value.size() > 0) {
            object.add(name, value);
        }
    }

    private static class Transaction {
        String id;
        String type;
        String merchant;
        String card;
        String orderId;
        BigDecimal amount;
        BigDecimal returned = BigDecimal.ZERO;
        boolean voided;
        boolean captured;
        Transaction parent;
    }

    private static class PayPage {
        final String token;
        final JsonObject merchant;
        final String amount;
        final String type;
        final String requestId;
        String result;
        WebSocket socket;

        PayPage(String token, JsonObject merchant, String amount, String type, String requestId) {
            this.token = token;
            this.merchant = merchant;
            this.amount = amount;
            this.type = type;
            this.requestId = requestId;
        }

        // Sends the finished transaction once both it and the websocket are there
        void push() {
            if (result != null && socket != null) {
                socket.send(result);
                socket.close(1000, "done");
                socket = null;
            }
        }
    }
}
