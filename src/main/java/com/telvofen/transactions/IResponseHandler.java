package com.telvofen.transactions;

import com.telvofen.transactions.traci.TraciResult;

import java.util.List;

/**
 * Interface to return the responses from the payment gateway. Message format according to the TRACI
 * specification.
 */
public interface IResponseHandler {
    void onFinalResponseReceived(List<TraciResult> responses);
}
