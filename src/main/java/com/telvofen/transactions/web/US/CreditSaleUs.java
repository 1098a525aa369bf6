package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.TransactionEnum;
import com.telvofen.transactions.web.common.CreditSale;

/**
 * Class that represents a credit card Sale transaction for US.
 */
public class CreditSaleUs extends CreditSale {

    public CreditSaleUs(){
        this.country = TransactionEnum.Countries.Us;
        this.currency = TransactionEnum.Currencies.USD;
    }

}
