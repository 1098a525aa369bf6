package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditSaleEmv;

/**
* Class that represents a credit card SaleEmv transaction for US.
*/
public class CreditSaleEmvUs extends CreditSaleEmv{}
