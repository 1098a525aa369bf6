package com.telvofen.transactions.web.common;

import com.telvofen.transactions.web.TransactionEnum;

/**
* Class that represents a credit card Auth transaction.
*/
public class CreditAuth extends CreditCardPurchaseTransaction {
    public CreditAuth() {
        this.tranType = TransactionEnum.XWebTranType.CreditAuthTransaction;
    }

}
