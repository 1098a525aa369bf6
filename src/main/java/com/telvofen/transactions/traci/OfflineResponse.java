/*
 * Builds the JSON string returned for a transaction that never reached the gateway. The header
 * carries the request id and status 500 "Server Unreachable". The payload is the default error
 * JSON extended with the amount and order id and, when card data was read, the masked card number.
 */
package com.telvofen.transactions.traci;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvofen.device.pinpadcontroller.model.CardData;
import com.telvofen.transactions.legacy.LegacyTransactionRequestModel;
import com.telvofen.transactions.utils.EmvUtils;
import com.telvofen.transactions.web.TransactionEnum;

/**
 * The TRACI shaped result of a transaction whose gateway could not be reached (Status-Code 500).
 */
public class OfflineResponse {

    public String getResponse(LegacyTransactionRequestModel params, CardData cardData) {
        JsonObject header = new JsonObject();
        header.addProperty("X-GP-Request-Id", params.xGpRequestId);
        header.addProperty("Status-Code", "500");
        header.addProperty("Status-Message", "Server Unreachable");

        // DefaultError.errorMessage must parse as a JSON object, otherwise getAsJsonObject throws.
        JsonObject payload = JsonParser.parseString(TransactionEnum.DefaultError.errorMessage).getAsJsonObject();
        JsonObject payment = new JsonObject();
        payment.addProperty("amount", params.amount);
        payment.addProperty("reference_id", params.orderId);
        payload.add("payment", payment);
        // Without card data, the payload has no card member at all.
        if (cardData != null) {
            JsonObject card = new JsonObject();
            card.addProperty("masked_card_number", EmvUtils.getMaskedAccNum(cardData.getMaskedPAN()));
            payload.add("card", card);
        }

        JsonObject response = new JsonObject();
        response.add("header", header);
        response.add("payload", payload);
        return response.toString();
    }
}
