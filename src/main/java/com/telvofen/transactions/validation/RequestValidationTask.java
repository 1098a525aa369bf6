/*
 * Runs one request check or hosted pay-page setup off the main thread and hands the outcome to an
 * IRequestValidation listener. The constructor splits the raw request JSON by plain text into a
 * header part, parsed by ValidationRequestHeaderModel, and a payload part. doInBackground turns
 * the header fields into HTTP headers, picks the endpoint and posts the payload through
 * NetworkConnection. It then folds the reply into a ValidationResult via parseResponse, which
 * onPostExecute logs and forwards on the main thread.
 */
package com.telvofen.transactions.validation;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;
import com.telvofen.transactions.TransactionType;
import com.telvofen.transactions.gateway.APIResponse;
import com.telvofen.transactions.gateway.NetworkConnection;
import com.telvofen.transactions.jsonresponse.PayPageResponse;
import com.telvofen.transactions.jsonresponse.ResponseError;
import com.telvofen.transactions.jsonresponse.ResponseHeader;
import com.telvofen.transactions.jsonresponse.ResponsePayload;
import com.telvofen.transactions.web.TransactionEnum;

import java.util.HashMap;

public class RequestValidationTask extends AsyncTask<TransactionType, Void, ValidationResult> {
    /**
     * Nine characters with its quotes. Added to the index of payload, it lands just past the colon
     * after the key.
     */
    private final String payloadKey = "\"payload\"";
    private String requestBody;
    private String headerJson;
    private ValidationRequestHeaderModel headerModel;
    private IRequestValidation listener;

    public RequestValidationTask(String requestBody, IRequestValidation listener) {
        this.listener = listener;
        this.requestBody = requestBody;
        // Both names are checked only as substrings. Otherwise headerModel stays null, and
        // doInBackground returns an empty ValidationResult with no network call.
        if (this.requestBody != null && this.requestBody.contains("header") && this.requestBody.contains("payload")){

            this.requestBody = this.requestBody.replaceAll("[\\t\\n\\r]", "");
            // Removes whitespace only outside strings, since the lookahead needs an even number of
            // quotes after it. {"header": {"a": "b c"}, "payload": {}} becomes {"header":{"a":"b
            // c"},"payload":{}}.
            this.requestBody = this.requestBody.replaceAll("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)", "");
            // Cuts off the comma and quote before payload and closes the object, giving
            // {"header":{"a":"b c"}} for the example. This needs header first, and the first
            // "payload" in the text must be the key.
            headerJson = this.requestBody.substring(0,
                    this.requestBody.indexOf("payload")-2);
            headerJson = headerJson+"}";
            headerModel = new ValidationRequestHeaderModel(headerJson);
        }
    }

    @Override
    protected ValidationResult doInBackground(TransactionType... params) {

        HashMap<String, String> header = new HashMap<>();
        String payloadJson;
        if (headerModel != null && headerModel.getHeader() != null){
            header.put("Authorization", headerModel.getHeader().authorization);
            header.put("Content-Type", "application/json");
            header.put("X-GP-Api-Key", headerModel.getHeader().apiKey);
            header.put("X-GP-Source-App-Name", "mobile_sdk");
            header.put("X-GP-Source-App-Version", "1.1");
            header.put("X-GP-Request-Id", headerModel.getHeader().requestId);
            // The async-response header goes only with hosted pay pages, while X-GP-HostedPayPage
            // is sent in both cases as "true" or "false".
            if(headerModel.getHeader().hostedPayPage) {
                header.put("X-GP-Async-Response", "true");
            }
            header.put("X-GP-Version", "2018-11-14");
            Logger.logEvent(RequestValidationTask.class.getSimpleName(),"Request validation invoked", LogLevel.Info);
            header.put("X-GP-Source-Spec-Version", "2018-11-21");
            header.put("X-GP-Environment", headerModel.getHeader().environment);
            header.put("X-GP-HostedPayPage", String.valueOf(headerModel.getHeader().hostedPayPage));
            // skip past the payload key, its closing quote and the colon
            int index = requestBody.indexOf("payload") + payloadKey.length();
            // In ,"payload":{"x":1}} the index lands on the opening brace, and dropping the last
            // character removes the outer brace, giving {"x":1}. This assumes payload is the last
            // member.
            payloadJson = requestBody.substring(index, requestBody.length() -1);
            APIResponse apiResponse = NetworkConnection.processRequest(buildRequestUrl(headerModel.getHeader().environment,
                    params[0], headerModel.getHeader().hostedPayPage), header, payloadJson);
            return parseResponse(apiResponse, headerModel.getHeader().requestId);
        }

        return new ValidationResult();
    }


    @Override
    protected void onPostExecute(ValidationResult validationResponse) {
        // Within this class the message is set only in parseResponse, which runs only when
        // headerModel and its header exist.
        if (validationResponse.getMessage() != null){
            if(headerModel.getHeader().hostedPayPage) {
                Logger.logEvent(RequestValidationTask.class.getSimpleName(), "PayPage response received", LogLevel.Info);
            }
            else{
                Logger.logEvent(RequestValidationTask.class.getSimpleName(), "Validation response received", LogLevel.Info);
            }
        }
        if (listener != null){
            listener.onValidatingRequest(validationResponse);
        }
    }

    private String buildRequestUrl(String environment, TransactionType transactionType, boolean hostedPayPage){
        // Any environment other than dev, qa, pit or cert keeps this base address.
        String urlText = "https://processor.example/";
        if (environment.equals(TransactionEnum.Environment.dev.toString())){
            urlText = "https://dev.processor.example/";
        }else if (environment.equals(TransactionEnum.Environment.qa.toString())){
            urlText = "https://qa.processor.example/";
        }else if (environment.equals(TransactionEnum.Environment.pit.toString())){
            urlText = "https://pit.processor.example/";
        }else if (environment.equals(TransactionEnum.Environment.cert.toString())){
            urlText = "https://cert.processor.example/";
        }

        // The default branch builds the sale URLs for every type not listed. The pay-page flag
        // changes only that branch and CREATE_AUTH, so other types always reach a validate
        // endpoint.
        switch (transactionType){
            default:
               if(!hostedPayPage) {
                   urlText += "validate/sources/mobile_sdk/message_types/createsale_request";
               }else {
                   urlText += "paypage/setup/sales";
               }
                break;
            case CREATE_AUTH:
                if(!hostedPayPage) {
                    urlText += "validate/sources/mobile_sdk/message_types/createauth_request";
                }else {
                    urlText += "paypage/setup/auths";
                }
                break;
            case CAPTURE_AUTH:
                urlText += "validate/sources/mobile_sdk/message_types/captureauth_request";
                break;
            case VOID_SALE:
                urlText += "validate/sources/mobile_sdk/message_types/voidsale_request";
                break;
            case VOID_AUTH:
                urlText += "validate/sources/mobile_sdk/message_types/voidauth_request";
                break;
            case VOID_CAPTURE:
                urlText += "validate/sources/mobile_sdk/message_types/voidcapture_request";
                break;
            case VOID_RETURN:
                urlText += "validate/sources/mobile_sdk/message_types/voidreturn_request";
                break;
            case UPDATE_SALE:
                urlText += "validate/sources/mobile_sdk/message_types/updatesale_request";
                break;
            case UPDATE_AUTH:
                urlText += "validate/sources/mobile_sdk/message_types/updateauth_request";
                break;
            case UPDATE_CAPTURE:
                urlText += "validate/sources/mobile_sdk/message_types/updatecapture_request";
                break;
            case RETURN_SALE:
                urlText += "validate/sources/mobile_sdk/message_types/returnsale_request";
                break;
            case RETURN_CAPTURE:
                urlText += "validate/sources/mobile_sdk/message_types/returncapture_request";
                break;
        }
        return urlText;
    }

    private ValidationResult parseResponse(APIResponse apiResponse, String requestId) {
        ValidationResult result = new ValidationResult();
        // A null reply gives an empty result with no message.
        if (apiResponse != null) {
            if(apiResponse.getHeader() != null){
                // Only the first value of each header is kept. These are read before the status
                // check, so failed results still carry them.
                if(apiResponse.getHeader().containsKey("X-GP-PlatformToken")){
                    result.setPlatformToken(apiResponse.getHeader().get("X-GP-PlatformToken").get(0));
                }
                if(apiResponse.getHeader().containsKey("X-GP-Reference-Id")) {
                    result.setReferenceId(apiResponse.getHeader().get("X-GP-Reference-Id").get(0));
                }
                if(apiResponse.getHeader().containsKey("X-GP-Request-Id")) {
                    result.setRequestId(apiResponse.getHeader().get("X-GP-Request-Id").get(0));
                }
            }
            if (apiResponse.isSuccess()) {
                Logger.logEvent(RequestValidationTask.class.getSimpleName(), String.valueOf(apiResponse.getResponseBody()), LogLevel.Info);
                // A 201 is read as a pay-page setup reply, whose payment reference replaces any
                // X-GP-Reference-Id from the headers. A body Gson cannot parse leaves the URL
                // null, and message still gets the raw body.
                if(apiResponse.getResponseCode() == 201){
                    PayPageResponse payPageResponse = new PayPageResponse();
                    if (apiResponse.getResponseBody() != null && !apiResponse.getResponseBody().isEmpty()) {
                        try {
                            payPageResponse = new Gson().fromJson(apiResponse.getResponseBody(), PayPageResponse.class);
                        } catch (Exception exc) {
                            payPageResponse.payPageUrl = null;
                        }
                    }
                    result.setPayPageURL(payPageResponse.payPageUrl);
                    if(payPageResponse.payment != null) {
                        result.setReferenceId(payPageResponse.payment.referenceId);
                    }
                }
                result.setMessage(apiResponse.getResponseBody());
            } else {
                ResponseError errorResponse = new ResponseError();
                ResponseHeader header = new ResponseHeader();
                header.statusCode = String.valueOf(apiResponse.getResponseCode());
                header.statusMessage = apiResponse.getResponseMessage();
                // The request id echoed by the server wins over the one sent.
                header.requestId = result.getRequestId() != null ? result.getRequestId() : requestId;
                errorResponse.setHeader(header);
                Gson gson = new Gson();
                try {
                    ResponsePayload payload = gson.fromJson(apiResponse.getErrorMessage(), ResponsePayload.class);
                    errorResponse.setPayload(payload);
                } catch (Exception exc) {
                    // an error body that is not JSON (an error page): the status alone goes back
                }

                // Failures reach the listener as JSON text in message, just as success bodies do.
                String errorResponseString = gson.toJson(errorResponse);
                result.setMessage(errorResponseString);
            }

        }

        return result;
    }
}
