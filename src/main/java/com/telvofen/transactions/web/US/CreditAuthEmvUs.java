package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditAuthEmv;

/**
* Class that represents a credit card Auth (Emv) transaction for US.
*/
public class CreditAuthEmvUs extends CreditAuthEmv {}
