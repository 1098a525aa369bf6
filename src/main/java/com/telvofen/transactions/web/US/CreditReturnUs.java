package com.telvofen.transactions.web.US;

import com.telvofen.transactions.web.common.CreditReturn;

/**
* Class that represents a credit card Return transaction for US.
*/
public class CreditReturnUs extends CreditReturn {}
