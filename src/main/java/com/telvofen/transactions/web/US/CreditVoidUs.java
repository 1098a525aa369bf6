package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.common.CreditVoid;

/**
 * Class that represents a credit card Void transaction for US. 
 */
public class CreditVoidUs extends CreditVoid {

    /**
     * Constructor
     */
    public CreditVoidUs() {
        this.country = TransactionEnum.Countries.Us;
        this.currency = TransactionEnum.Currencies.USD;
    }

}
