/*
 * Single-method callback that receives a gateway APIResponse for a validating request.
 */
package com.telvofen.device.pinpadcontroller.virtualdevice;

import com.telvofen.transactions.gateway.APIResponse;

public interface IEnvironmentValidation {
    void onValidatingRequest(APIResponse gatewayResponse);
}
