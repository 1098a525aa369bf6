package com.telvofen.transactions;

import java.util.List;

/**
 * Interface implemented to get information from the process of read card, emv and sending the
 * information to the payment gateway to be processed.
 */
public interface IEmvProcess {
    void requestSelectApplication (List<String> aids);
    void onProcessResult (ProcessResponses result, String data);
}
