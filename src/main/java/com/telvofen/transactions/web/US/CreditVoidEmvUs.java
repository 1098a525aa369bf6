package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.common.CreditVoidEmv;

/**
 Class that represents a credit card VoidEmv transaction for US. 
 */
public class CreditVoidEmvUs extends CreditVoidEmv {

    public CreditVoidEmvUs() {
        this.country = TransactionEnum.Countries.Us;
        this.currency = TransactionEnum.Currencies.USD;
    }

}
