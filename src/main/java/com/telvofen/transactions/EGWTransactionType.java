/*
 * Enumerates six credit transaction kinds: sale, auth, update, void, return and online capture.
 */
package com.telvofen.transactions;

public enum EGWTransactionType {
    CreditSaleTransaction,
    CreditAuthTransaction,
    CreditUpdateTransaction,
    CreditVoidTransaction,
    CreditReturnTransaction,
    CreditOnlineCaptureTransaction
}
