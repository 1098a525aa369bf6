package com.telvofen.transactions;

import java.util.List;

/**
 * Interface to return information needed from this Task and proceed accordingly.
 */
public interface ITransactionController {
    void onRequestAIDs(List<String> aids);
    void onTransactionResult(TransactionResponse response);
    void onTransactionProcessing(TransactionResponse response);
}
