package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.common.CreditAuth;

/**
* Class that represents a credit card Auth transaction for US.
*/
public class CreditAuthUs extends CreditAuth {

    public CreditAuthUs(){
        this.country = TransactionEnum.Countries.Us;
        this.currency = TransactionEnum.Currencies.USD;
    }

}
