package com.telvofen.transactions.gateway;

public class GatewayRequest {

    public interface GatewayResponse {
        void onGatewayResponse(final String response);
    }

    /***
     * Send a http post request to the payment gateway
     *
     * @param responseListener Indicates the listener that receives the response of the request.
     * @param environment Indicates the environment which the request will connect to.
     */
    public static void sendRequestToGateway(final GatewayResponse responseListener,
                                            final String environment) {
        new GatewayRequestTask(responseListener).execute(environment);
    }
}
